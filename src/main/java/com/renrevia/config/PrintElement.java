/*
 * Prints values from the Config of the current execution context. Leading -v and -e flags apply to
 * every remaining argument, each argument is parsed as a Key, and with no arguments the empty key
 * is used. -v adds the source instructions and -e dumps the entry metadata.
 */
package com.renrevia.config;

import com.renrevia.infra.Execution;

/**
 * Itest utility for printing a configuration element.
 * @exclude
 */

public class PrintElement {

    public static void main(String[] args)
        throws Exception {

        // Parse the options

        boolean verbose = false;
        boolean entry = false;
        int start = 0;
        for(start = 0; start < args.length; start++) {

            if (args[start].equals("-v")) {
                verbose = true;
            } else if (args[start].equals("-e")) {
                entry = true;
            } else {
                // The first non-flag argument ends option parsing; start then indexes the first
                // key name, so flags after it are treated as key names.
                break;
            }
        }

        // Process each specified entry if there are any.  Else process the
        // root.

        if (start < args.length) {
            for(int i = start; i < args.length; i++) {
                doWork(args[i], verbose, entry);
            }
        } else {
            doWork("", verbose, entry);
        }
    }

    private static void doWork(String name, boolean verbose, boolean entry)
        throws Exception {

        Key k = new Key(name);
        Config c = Execution.context().config();
        if (verbose) {
            System.out.println(c.getSource().instructions(k));
        }

        if (entry) {

            Entry e = c.getMetadata(k);
            // Passing null starts the dump with no indentation.
            e.dump(null);
        }

        System.out.println("config(\"" + name + "\") = [" + c.get(k) + "]");
    }
}

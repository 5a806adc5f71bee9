package com.renrevia.infra.trnsp.rmi;

import com.renrevia.config.Key;
import com.renrevia.infra.Execution;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

/**
 * Utility class for providing some administrative functions
 * to the rmi transport.
 *<ul>
 * <li>List all deployed rmi transports
 *</ul>
 */
public class RMIAdmin {

    static { new String("$Id: RMIAdmin.java 42649 2012-06-18 16:26:55Z developer@vendor.example $"); }

    /**
     * All members are static, so no instance is needed outside subclasses.
     */
    protected RMIAdmin() {
    }

    /**
     * Main
     */
    public final static void main(String args[]) throws Exception {

        // At least one transport key must follow -list; otherwise usage is printed and the JVM
        // exits with status 1.
        if (args.length < 2) {
            usage();
        } else if (args[0].equals("-list")) {
            // Each remaining argument is a configuration key, handled in turn; a failed lookup
            // does not stop the other keys.
            for (int i = 1; i < args.length; i++) {
                RMITransport t = null;
                try {

                    // Find rmi transport
                    t = (RMITransport) Execution.context().config().get(new Key(args[i]));

                } catch (ClassCastException ex) {
                    System.err.println("No RMI-transport found. Stop!");
                    ex.printStackTrace();
                } catch (Throwable t2) {
                    System.err.println("Unknown Exception");
                    t2.printStackTrace();
                }
                // Reached with t still null after any failed lookup above.
                if (t == null) {
                    System.err.println("Unable to locate rmi transport. Stop!");
                } else {
                    RMIConfiguration conf = (RMIConfiguration) t.getConfiguration();
                    Registry registry = LocateRegistry.getRegistry(conf.host, conf.port);
                    // list contacts the registry at the configured host and port; a
                    // RemoteException here leaves main and skips the remaining keys.
                    String[] rc = registry.list();
                    if (rc == null || rc.length == 0) {
                        System.out.println("No rmi transports are currently deployed.");
                    } else {
                        System.out.println("The following rmi transports are currently deployed:");
                        for (int ix = 0; ix < rc.length; ix++) {
                            System.out.println("\t" + rc[ix]);
                        }
                    }
                }
            }
        } else {
            usage("Bad argument found " + args[0]);
        }
    }

    /**
     * This method is used to print a detailed usage explanation,
     * it will be invoked when no arguments are set or
     * invalid arguments are set.
     *
     * @param msg the msg to display
     */
    public final static void usage(String msg) {
        System.err.println(msg);
        usage();
    }

    /**
     * This method is used to print a detailed usage explanation,
     * it will be invoked when no arguments are set or
     * invalid arguments are set.
     */
    public final static void usage() {
        System.err.println("usage: java " + RMIAdmin.class.getName() + " -list rmi-transport-key [...]");
        System.err.println("where ");
        System.err.println("\t-list        lists all deployed rmi services");
        // Always ends the JVM with status 1, so callers never return from usage.
        System.exit(1);
    }
}

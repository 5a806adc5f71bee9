/*
 * Collects diagnostic files from a directory tree into one zip archive, driven by command-line
 * options. main hands the arguments to processArgs, which fills the instance fields, and then
 * calls bundle. bundle gathers readable files into one list, first logs, then revisions, then
 * config, and passes the list to Zip.zip. Every directory path is built from env and role, and the
 * option flags decide which groups are gathered.
 */
package com.renrevia.util.bundle;

import com.renrevia.util.Zip;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class Bundle {

    /**
     * Starts true, and every -no option sets it to false. In bundle() it only decides whether each
     * group method is called; the group methods still check their own no flags.
     */
    private boolean fullBundle = true;
    private boolean noRevisions = false;
    private boolean noConfig = false;
    private boolean noLogs = false;
    private boolean noBinary = false;
    private boolean noText = false;
    private String iceInstance = "";
    private String instance = "default";
    private String env = null;
    private String role = null;
    private File destJar = null;
    private boolean debug = true;

    /**
     * Adds at most the 10 newest binary logs, then every text log plus a wrapper log named after
     * iceInstance. Each kind is skipped if its own flag is set.
     */
    private void bundleLogs(ArrayList filesToBundle) {
        File logDir = new File(env + File.separator + role + File.separator + "data/log");
        File binaryLogs = new File(logDir, "binary" + File.separator + instance);
        File textLogs = new File(logDir, "text" + File.separator + instance);
        if (!noBinary) {
            if (debug) {
                System.out.println("Checking binary logs: " + binaryLogs);
            }
            File[] files = binaryLogs.listFiles();
            if (files != null) {
                // The sort is newest-first, so the first 10 taken are the newest binary logs.
                sortByModified(files);
                // The count is min(length, 10), so a directory with 4 files adds 4 and one with 25
                // adds the 10 newest.
                addFiles(filesToBundle, files, (files.length < 10) ? files.length : 10);
            }
        }
        if (!noText) {
            File[] files = textLogs.listFiles();
            addFiles(filesToBundle, files);
            // This is a relative path, so it resolves against the working directory, not logDir.
            File wrapperFile = new File("Renrevia-" + iceInstance + ".log");
            addFile(filesToBundle, wrapperFile);
        }
    }

    private void bundleRevisions(ArrayList filesToBundle) {
        File revisionDir = new File(env + File.separator + role + File.separator + "data/revision/default/revision");
        if (!noRevisions) {
            if (debug) {
                System.out.println("Checking revisions: " + revisionDir);
            }
            File[] files = revisionDir.listFiles();
            addFiles(filesToBundle, files);
        }
    }

    /**
     * Adds up to three config files named <int>.xml, ordered from the oldest tracked number to the
     * highest.
     */
    private void bundleConfig(ArrayList filesToBundle) {
        File configDir = new File(env + File.separator + role + File.separator + "data/config/default");
        if (!noConfig) {
            if (debug) {
                System.out.println("Checking config: " + configDir);
            }
            // previousOne and previousTwo only take earlier values of max, so which files they
            // name depends on the order listFiles returns. A listing of 1, 2, 3, 4 ends with
            // previousTwo=2, previousOne=3 and max=4.
            int max = -1, previousOne = -1, previousTwo = -1;
            File[] files = configDir.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                File file = files[i];
                String number = file.getName();
                // The number is the text before the first dot, so both "7.xml" and "7.bak.xml"
                // yield 7. A non-numeric prefix makes Integer.valueOf throw, and the catch below
                // skips that file.
                int index = number.indexOf(".");
                if (index > -1 && number.endsWith(".xml")) {
                    number = number.substring(0, index);
                    try {
                        int value = Integer.valueOf(number).intValue();
                        if (value > max) {
                            if (max > -1) {
                                if (previousOne > -1) {
                                    previousTwo = previousOne;
                                }
                                previousOne = max;
                            }
                            max = value;
                        }
                    } catch (Exception ex) {
                        // Skip files that are not of the format <int>.xml
                    }
                }
            }
            if (previousTwo > -1) {
                File configFile = new File(configDir, previousTwo + ".xml");
                addFile(filesToBundle, configFile);
            }
            if (previousOne > -1) {
                File configFile = new File(configDir, previousOne + ".xml");
                addFile(filesToBundle, configFile);
            }
            if (max > -1) {
                File configFile = new File(configDir, max + ".xml");
                addFile(filesToBundle, configFile);
            }
        }
    }

    /**
     * Sorts in place, newest first by last-modified time.
     */
    private void sortByModified(File[] files) {
        // The comparator compares right to left, which gives descending modification times.
        Arrays.sort(files, new Comparator() {
            public int compare(Object o1, Object o2) {
                File left = (File) o1;
                File right = (File) o2;
                Long leftModified = new Long(left.lastModified());
                Long rightModified = new Long(right.lastModified());
                return rightModified.compareTo(leftModified);
            }
        });
    }

    private void addFiles(ArrayList filesToBundle, File[] files) {
        if (files == null) {
            return;
        }
        addFiles(filesToBundle, files, files.length);
    }

    /**
     * count must not exceed files.length. The callers pass either the full length or min(length,
     * 10).
     */
    private void addFiles(ArrayList filesToBundle, File[] files, int count) {
        if (files == null || files.length == 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            File file = files[i];
            if (debug) {
                System.out.println("Adding file to bundle: " + file);
            }
            addFile(filesToBundle, file);
        }
    }

    /**
     * canRead is false both for missing files and for unreadable ones, so both are reported and
     * left out.
     */
    private void addFile(ArrayList filesToBundle, File file) {
        if (file.canRead()) {
            filesToBundle.add(file);
        } else {
            System.err.println("Skipping non-existent file: " + file.getPath());
        }
    }

    private void bundle() throws Exception {
        ArrayList filesToBundle = new ArrayList();
        // -nologs skips logs entirely. Logs are also skipped when both -nobinary and -notext are
        // given and fullBundle is false.
        if (!noLogs && (fullBundle || !noText || !noBinary)) {
            bundleLogs(filesToBundle);
        }
        // bundleRevisions checks noRevisions again. So -full given after -norevision sets
        // fullBundle back to true, but revisions are still skipped.
        if (fullBundle || !noRevisions) {
            bundleRevisions(filesToBundle);
        }
        if (fullBundle || !noConfig) {
            bundleConfig(filesToBundle);
        }
        // When every group is empty or skipped, no archive is written.
        if (filesToBundle.size() > 0) {
            Zip.zip(destJar, filesToBundle);
            System.out.println("Created bundle file " + destJar);
        } else {
            System.out.println("Nothing to bundle.");
        }
    }

    /**
     * Options are matched without regard to case, and later ones overwrite earlier ones. A value
     * option consumes the next argument through ++i, so if it is the last argument the array index
     * throws.
     */
    private boolean processArgs(String[] args) {
        boolean success = true;
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equalsIgnoreCase("-full")) {
                fullBundle = true;
            } else if (arg.equalsIgnoreCase("-norevision")) {
                fullBundle = false;
                noRevisions = true;
            } else if (arg.equalsIgnoreCase("-noconfig")) {
                fullBundle = false;
                noConfig = true;
            } else if (arg.equalsIgnoreCase("-nologs")) {
                fullBundle = false;
                noLogs = true;
            } else if (arg.equalsIgnoreCase("-nobinary")) {
                fullBundle = false;
                noBinary = true;
            } else if (arg.equalsIgnoreCase("-notext")) {
                fullBundle = false;
                noText = true;
            } else if (arg.equalsIgnoreCase("-ice")) {
                iceInstance = args[++i];
            } else if (arg.equalsIgnoreCase("-instance")) {
                instance = args[++i];
            } else if (arg.equalsIgnoreCase("-env")) {
                env = args[++i];
            } else if (arg.equalsIgnoreCase("-role")) {
                role = args[++i];
            } else if (arg.equalsIgnoreCase("-f")) {
                destJar = new File(args[++i]);
            } else {
                System.err.println("Invalid option parsed: " + arg);
                success = false;
            }
        }
        // Prints the usage text when -f, -env or -role is missing or an unknown option was seen.
        if (destJar == null || env == null || role == null || !success) {
            usage();
        }
        return success;
    }

    private static void usage() {
        System.out.println("");
        System.out.println("Usage: " + new Bundle().getClass() + " [-full] | [-norevision | -noconfig | -nologs | -nobinary | -notext] -ice <iceinstance> -instance <instance> -env <environment> -role <role> -f <jarfile>");
        System.out.println("       -full is the default");
        System.out.println("");
    }

    /**
     * With no arguments, only the usage text is printed. Otherwise bundling runs only if argument
     * parsing reported success.
     */
    public static void main(String[] args) throws Exception {
        if (args == null || args.length == 0) {
            usage();
            return;
        }

        Bundle bundle = new Bundle();
        boolean success = bundle.processArgs(args);
        if (success) {
            bundle.bundle();
        }
    }

}

package com.renrevia.config;

import com.renrevia.infra.Execution;
import com.renrevia.infra.Instance;
import com.renrevia.infra.trnsp.TransportConnectException;
import com.renrevia.infra.trnsp.TransportNoApplicationException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A separate Blaze executable that is invoked from the command line, and which
 * combines the Renrevia installation.xml file with a user-specified configuration
 * and saves it out.  This is used to migrate installations to new versions, but
 * can be used by users who would like to take a base Blaze configuration without
 * the administration pages and create a new one for themselves.
 */

public class ConfigUpgrader {

    private static final String CONFIG_URL_PROPERTY = "com.renrevia.infra.config.url";

    public static void main(String[] args) {
        // A flag and a URL are both required; fewer arguments print usage and exit with status 2.
        if (args.length < 2) {
            exitUsage(  );
        }

        // Any first argument ending in "-merge" is accepted, so both "-merge" and "--merge" work.
        // Other flags do nothing and exit normally.
        if (args[0].endsWith("-merge")) {
            String mergeFileURL = args[1];
            ConfigUpgrader saver = new ConfigUpgrader();

            // If the file exists, turn it into a URL.

            File importFile = new File(mergeFileURL);
            // A local file path is turned into a file: URL; any other argument is passed through
            // and must already parse as a URL.
            if (importFile.isFile()) {
                try {
                    mergeFileURL = importFile.toURI().toURL().toExternalForm();
                } catch (MalformedURLException ex) {
                    System.err.println("Could not form URL from file: " + ex.getMessage());
                }
            }
            saver.mergeConfiguration(mergeFileURL);
        }
    }

    private static void exitUsage() {
        System.err.println("USAGE: ConfigUpgrader -merge <CONFIG URL>");
        System.exit(2);
    }

    private void mergeConfiguration(String configSourceURL) {
        URL mergeURL = null;
        try {
            mergeURL = new URL(configSourceURL);
        } catch (MalformedURLException me) {
            System.err.println("Bad source URL for merge file: " + me);
            System.exit(1);
        }

        // Now that we have a URL, we can set a new property and connect to the
        // configuration.  The order at the end of the property is the order in
        // which configuration is read in, and THEN the next one overlays the
        // configuration, so put the data from the merge file last.  If there is
        // an existing property setting (i.e. it's being performed from a
        // customized packaged build), then append the merge file to it.

        String newProperty =
                System.getProperty(CONFIG_URL_PROPERTY);
        // The property holds a comma-separated list read in order, with later sources overlaying
        // earlier ones, so the merge URL is always appended last.
        if (newProperty != null) {
            newProperty = newProperty + "," + mergeURL;
        } else {
            // Starting from "" leaves a leading comma, for example
            // ",jar:.../installation.xml,file:/x.xml", so whatever reads this list has to tolerate
            // an empty first item.
            newProperty = "";
            URL installXMLURL = getClass().getResource("/base/installation.xml");
            if (installXMLURL != null) {
                newProperty = newProperty + "," + installXMLURL.toString();
            }
            URL installOverrideURL = getClass().getResource("/install_override.xml");
            if (installOverrideURL != null) {
                newProperty = newProperty + "," + installOverrideURL.toString();
            }

            newProperty = newProperty + "," + mergeURL.toString();
        }

        // The property must be set before the configuration is first accessed, since
        // connectToConfiguration reads it.
        System.setProperty(CONFIG_URL_PROPERTY, newProperty);

        try {
            Config configService = null;
            configService = connectToConfiguration();
            // saveConfig returns 0 on success and 1 on any handled failure; a failure gives
            // process exit status 1.
            int status = saveConfig(configService);
            if (status == 0) {
                System.out.println("Configuration merged successfully.");
            } else {
                System.err.println("Error merging configuration!");
                System.exit(1);
            }
        } catch (ConfigException ce) {
            System.err.println("Error with configuration: " + ce.getMessage());
            System.exit(1);
        }
    }

    private int saveConfig(Config config) {

        try {
            // The current application's configuration source is saved back through the execution
            // context. The passed Config is not used here.
            Source configSource = Instance.getInstance().getApplication().config().getSource();
            // Version -1 is passed to the store's save method as the version argument.
            Execution.context().config().save(configSource, -1);
            return 0;
        } catch (ConfigException ex) {
            System.err.println("Error saving configuration: " + ex.getMessage());
            return 1;
        } catch (TransportConnectException ex) {
            System.err.println("Error with instance: " + ex.getMessage());
            return 1;
        } catch (TransportNoApplicationException ex) {
            System.err.println("Error with application: " + ex.getMessage());
            return 1;
        }
    }

    private Config connectToConfiguration()
            throws ConfigException {
        System.out.println("Connecting to configuration service.");
        return Execution.context().config();
    }

}

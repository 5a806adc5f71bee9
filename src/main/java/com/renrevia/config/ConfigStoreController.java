package com.renrevia.config;

import com.renrevia.config.sources.FileConfigStore;
import com.renrevia.infra.ArchExecution;

import java.util.Map;

/**
 * ConfigurationService.Controller used to get the ConfigurationStore
 * indicated by the "config-service" section of a configuration
 *
 */
public class ConfigStoreController
        implements Controller {

    //
    // SCCS Info
    //

    static {
        new String("$Id: ConfigStoreController.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $");
    }

    /**
     This tag in the "config-service" section in the configuration
     indicates this type of repository.
     */
    public final static String FILE_CONFIG_SERVICE_TYPE = "file";

    //
    //------------ public methods ------------
    //


    /**
     Getter method.

     @param value Object um the value of the "config-service" section
     */

    public Object get(Object value)
            throws ConfigControllerException {

        /* Return value */

        ConfigStore rc = null;

        // The "config-service" section must be a Map; any other value fails the cast and surfaces
        // as ClassCastException, since it is thrown before the try.
        Map m = (Map) value;
        String type = (String) m.get("type");
        try {

            // If there is no type tag, then throw an exception

            if (type == null) {
                // Thrown inside the try, so the caller receives it wrapped in a
                // ConfigControllerException along with the original value.
                throw new IncompleteConfigurationException("NO_CONFIG_FILE");
            }
            // Surrounding whitespace in the type tag is ignored, so " file " still matches.
            type = type.trim();
            // This is the file type

            if (type.equals(FILE_CONFIG_SERVICE_TYPE)) {
                // No need for any parameters because the location is relative
                // to the instance

                rc = new FileConfigStore(ArchExecution.context().getInstance().getDataDirectory());
                return rc;
            } else {
                // Every type other than "file" is rejected; this exception is wrapped by the catch
                // below as well.
                throw new BadConfigValueException("UNKNOWN_CONFIG_TYPE", type);
            }

        } catch (Exception e) {
            throw new ConfigControllerException(value, e);
        }

    }

}

package com.renrevia.log;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.infra.BootstrapExecution;
import com.renrevia.infra.Execution;

import java.util.Map;

/**
 * Controller for LogWriterFactory
 */
public class LogWriterFactoryController
    implements Controller
{
    /**
     * The string is built only so the revision marker stays in the class file.
     */
    static
    {
        new String("$Id: LogWriterFactoryController.java 42649 2012-06-18 16:26:55Z dev.one@vendor.example $");
    }

    /**
     * Transform the configuration data into an object compatible with a log
     * writer/record/reader.
     * 
     * @param data
     *            a map with optional "verbosity" and "mode" entries
     */
    @Override
    public Object get(Object data)
        throws ConfigControllerException
    {
        // Stays null when data is null or when nothing differs from startup, so callers must
        // accept a null result.
        LogWriterFactory logdef = null;

        if (data != null) {
            Map map = (Map)data;
            Integer verbosity = (Integer)map.get("verbosity");
            String mode = (String)map.get("mode");

            // If no verbosity is given, severity stays 0 and options may still be set from the
            // mode.
            int severity = 0;
            int options = 0;
            boolean doLogPrint = false;

            // MODULE SENT DOWN A VERBOSITY, SO TRY TO CREATE A LOG FACTORY
            if (verbosity != null) {
                // INCREMENT BY 1
                severity = verbosity.intValue() + 1;

                // GET THE DEFAULT LOGGING VERBOSITY FOR COMPARISON
                int defaultSeverity;
                try {
                    // The running log's severity() is zero-based, so 1 is added to compare it in
                    // the same one-based scale as the configured value.
                    defaultSeverity = Execution.context().log().severity() + 1;
                } 
                catch (Exception ex) {
                    throw new ConfigControllerException("NO_DEFAULT_LOG_VERBOSITY",
                            ex);
                }

                // ONLY LOG A MESSAGE IF BOOT STRAP VALUE IS DIFFERENT FROM
                // STARTUP VALUE
                if (severity != defaultSeverity) {
                    doLogPrint = true;
                }

                // IF THE VALUE OF VERBOSITY IS ILLEGAL, THROW AN ERROR,
                // SO THE LOG STORE CONFIGURATION FAILS.
                if (severity <= 0 || severity > 6) {
                    // The accepted one-based range is 1 to 6, which is verbosity 0 to 5; for
                    // example verbosity 5 gives 6 and passes, verbosity 6 gives 7 and fails.
                    throw new ConfigControllerException("BAD_VALUE",
                            new Object[] { "verbosity", verbosity }, null);
                }

                // Encoding comes after the range check so only valid levels are encoded.
                severity = MessageDefinition.encodeSeverity(severity);
            }

            // MODULE SENT DOWN A VALID MODE, SO TRY TO CREATE A
            // LOG FACTORY WITH THE PROVIDED MODE
            if (mode != null && mode.length() > 0) {
                // "normal" MODE SETS NO OPTIONS
                if (!mode.equals("normal")) {
                    // THIS IS A VERBOSE AND DYNAMIC LOG CHANGE,
                    // SO RECORD THE LOG DEFINITION EVENT
                    if (mode.indexOf("tail") >= 0) {
                        options |= LogWriterFactory.LOG_TAIL;
                    }
                    // "consoleOnly" is tested first because it also contains "console"; with the
                    // order reversed it would set LOG_CONSOLE instead.
                    if (mode.indexOf("consoleOnly") >= 0) {
                        options |= LogWriterFactory.LOG_CONSOLE_ONLY;
                    }
                    else if (mode.indexOf("console") >= 0) {
                        options |= LogWriterFactory.LOG_CONSOLE;
                    }
                    doLogPrint = true;
                }
            }
            
            // Outside bootstrap every call is a live change of log options, so it is always
            // recorded.
            if (!(Execution.context() instanceof BootstrapExecution)) {
                doLogPrint = true; // log anytime switching log options on the
                                   // fly
            }

            // ONLY LOG THIS EVENT IF THE INITIAL LOG DEFINITION BY THE
            // BOOTSTRAP IS DETERMINED TO BE DIFFERENT FROM STARTUP
            if (doLogPrint) {
                // The severity is decoded back for the event text; when no verbosity was given
                // this decodes the 0 default.
                com.renrevia.log.LogEvents
                    .recordSwitchingLogOptions(MessageDefinition
                     .level(MessageDefinition.decodeSeverity(severity)),
                     options);

                try {
                    // A factory is built only when the change is logged, so an unchanged bootstrap
                    // definition yields null.
                    logdef = new LogWriterFactory(severity, options);
                } 
                catch (Exception ex) {
                    throw new ConfigControllerException("BAD_LOG_DEFINITION",
                            new Object[] { data }, ex);
                }
            }
        }

        return logdef;
    }
}

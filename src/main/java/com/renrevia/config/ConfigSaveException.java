/*
 * Wraps a failure to save configuration in a ConfigException, either under a fixed message key
 * with only the cause or under a caller-chosen key with arguments. The main method builds one and
 * prints the summaries and trace from the RenreviaException helpers.
 */
package com.renrevia.config;

import com.renrevia.infra.RenreviaException;

public class ConfigSaveException extends ConfigException {

    private static final long serialVersionUID = 8100;

    public ConfigSaveException(Throwable t) {
        super("CONFIG_SAVE_EXCEPTION", t);
    }

    public ConfigSaveException(String msgKey, Object[] args, Throwable exCause) {
        super(msgKey, args, exCause);
    }

  /**
    * Test driver to make sure exception works.
    *
    * @exclude
  */
    public static void main(String[] args) {

        // Uses the three-argument form so the printed output shows a message key with an argument
        // and a nested cause.
        Exception exception = new ConfigSaveException("UNABLE_TO_SAVE_SYNCH_POINT_IN_USE",
            new Object[] { new Integer(10)}, new RuntimeException("test"));

        System.out.println(RenreviaException.getFirstAndLastStackTrace(exception));
        System.out.println(RenreviaException.getFirstAndLastMessage(exception));
        System.out.println(exception.toString());
        System.out.println(exception.getMessage());
        exception.printStackTrace();

    }

}

package com.renrevia.config;

/**
  * An illegal configuration was detected while validating configuration.
*/


public class ConfigValidationException extends ConfigControllerException {

    private static final long serialVersionUID = 8100;

  /**
    * Construct an Config Validation Exception where the value is known,
    * but the configuration key is not.
    *
    * @param problem A Blaze message key describing the specific problem that occurred
    * @param value An object describing the value that was used at the specified key.
    * @param cause The Exception that occurred, if known.
  */
    public ConfigValidationException(String problem, Object value, Throwable cause) {

        // The value becomes the single message argument, for a message key that takes one
        // parameter.
        super(problem, new Object[] { value }, cause);

    }

  /**
    * Construct an Config Validation Exception where the value and configuration key are unknown, but
    * something was wrong involving the configuration.
    *
    * @param problem A Blaze message key describing the specific problem that occurred
  */
    public ConfigValidationException(String problem) {
        super(problem);
  }

    public ConfigValidationException(String problem, Object[] args, Exception e) {
        super(problem, args, e);
    }

    public ConfigValidationException(Object value) {
        // Passing a null cause means the exception has no chained cause.
        super("CONFIG_VALIDATION_EXCEPTION", new Object[] { value }, null);
    }

    public ConfigValidationException(Object value, Throwable cause) {
        super("CONFIG_VALIDATION_EXCEPTION", new Object[] { value }, cause);
    }

    public ConfigValidationException(Throwable cause) {
        // The empty argument array fits the generic message key when no offending value is known.
        super("CONFIG_VALIDATION_EXCEPTION", new Object[] { }, cause);
    }


}

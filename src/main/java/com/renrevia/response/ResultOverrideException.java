package com.renrevia.response;

import com.renrevia.infra.RenreviaException;

/**
 * Thrown when overriding a result fails. Each constructor passes its arguments unchanged to
 * RenreviaException.
 */
public class ResultOverrideException extends RenreviaException {
  private static final long serialVersionUID = 8100L;

  public ResultOverrideException(Throwable reason) {
    super(reason);
  }

  public ResultOverrideException(String message) {
    super(message);
  }

  /**
   * The helper components fill the substitution variables of the message with the given id.
   */
  public ResultOverrideException(String MESSAGE_ID, Object[] helperComponents) {
    super(MESSAGE_ID, helperComponents);
  }

  public ResultOverrideException(String MESSAGE_ID, Throwable reason) {
    super(MESSAGE_ID, reason);
  }

  public ResultOverrideException(String MESSAGE_ID, Object[] helperComponents, Throwable reason) {
    super(MESSAGE_ID, helperComponents, reason);
  }

  /**
   * Advanced constructor.
   * <p>
   * An exception constructor that allows a target disposition. The target disposition allows the logging behavior to be accelerated or
   * decelerated, and is an override of the default log level assigned to the message definition displayed.
   * 
   * @param MESSAGE_ID The Id of the message to be logged, displayed, etc.
   * @param helperComponents The enumeration of parameter mappings for the substitution variables in the message definition.
   * @param dispositionOffset A relative log severity offset to the default severity of the message id.
   */
  public ResultOverrideException(final String MESSAGE_ID, final Object[] helperComponents, final int dispositionOffset) {
    // The offset moves the logging severity up or down relative to the default severity of the
    // message definition, rather than replacing it.
    super(MESSAGE_ID, helperComponents, dispositionOffset);
  }

  /**
   * Advanced constructor.
   * <p>
   * An exception constructor that allows a target disposition. The target disposition allows the logging behavior to be accelerated or
   * decelerated, and is an override of the default log level assigned to the message definition displayed.
   * 
   * @param MESSAGE_ID The Id of the message to be logged, displayed, etc.
   * @param helperComponents The enumeration of parameter mappings for the substitution variables in the message definition.
   * @param reason The cause of this exception.
   * @param dispositionOffset A relative log severity offset to the default severity of the message id.
   */
  public ResultOverrideException(final String MESSAGE_ID, final Object[] helperComponents, final Throwable reason, final int dispositionOffset) {
    // This combines the cause with the severity offset and leaves the default severity of the
    // message otherwise unchanged.
    super(MESSAGE_ID, helperComponents, reason, dispositionOffset);
  }

}

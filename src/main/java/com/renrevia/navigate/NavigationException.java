package com.renrevia.navigate;

import com.renrevia.infra.RenreviaException;

/**
 * NavigationException is thrown when there's a problem in the navigation module. The error code is given by the
 * key to retrieve the error message.
 */
public class NavigationException extends RenreviaException {
  /**
   * Fixed version id for serialization. Changing it makes streams written with the old value fail
   * to deserialize with InvalidClassException.
   */
  private final static long serialVersionUID = 8100L;

  static {
    new String("$Id: NavigationException.java 42649 2012-06-18 16:26:55Z dev.user@mail.example $");
  }

  /**
   * The errorID is the key used to look up the error message, not the message text itself.
   */
  public NavigationException(String errorID) {
    super(errorID);
  }

  /**
   * Wraps another failure as the cause without its own error key.
   */
  public NavigationException(Throwable throwable) {
    super(throwable);
  }

  /**
   * Error key plus the underlying cause, so the original stack trace stays attached.
   */
  public NavigationException(String errorID, Throwable throwable) {
    super(errorID, throwable);
  }

  /**
   * The params are values for the message looked up by errorID.
   */
  public NavigationException(String errorID, Object[] params) {
    super(errorID, params);
  }

  /**
   * Combines an error key, its message parameters and the underlying cause.
   */
  public NavigationException(String errorID, Object[] params, Throwable throwable) {
    super(errorID, params, throwable);
  }

}

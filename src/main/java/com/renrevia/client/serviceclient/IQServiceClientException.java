package com.renrevia.client.serviceclient;

/**
 * A service client call that failed; the client's error/warning response holds the details.
 */
public class IQServiceClientException extends Exception {
  private static final long serialVersionUID = 1L;

  /**
   * Thrown when a client has no IM URL, has a bad URL or is not logged in, or when a service call
   * fails.
   */
  public IQServiceClientException(String message) {
    super(message);
  }

  public IQServiceClientException(String message, Throwable cause) {
    super(message, cause);
  }
}

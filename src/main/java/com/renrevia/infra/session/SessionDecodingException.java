package com.renrevia.infra.session;

/**
 * Signals a failure to deserialize session data; the cause is nested.
 */
public class SessionDecodingException extends SessionException {
   private static final long serialVersionUID = 8100L;

   public SessionDecodingException(Throwable nested) {
      super("SESSION_DECODING_FAILURE", nested);
   } 
}

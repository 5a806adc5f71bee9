package com.renrevia.infra.session;

/**
 * Signals a failure to serialize a session value; the cause is nested.
 */
public class SessionEncodingException extends SessionException {
   private static final long serialVersionUID = 8100L;

   public SessionEncodingException(Throwable nested) {
      super("SESSION_ENCODING_FAILURE", nested);
   } 
}

/*
 * A session-specific RenreviaException, built from a resource id such as "NO_KEY" with optional
 * parameters, or from a message with a nested cause.
 */
package com.renrevia.infra.session;

import com.renrevia.infra.RenreviaException;

public class SessionException extends RenreviaException {
   private static final long serialVersionUID = 8100L;

   public SessionException(String resourceId) {
      super(resourceId);
   }
   
   public SessionException(String resourceId, Object[] params){
     super(resourceId, params);
   }
   
   public SessionException(String message, Throwable nested) {
     super(message, nested);   
   }
}

/*
 * Exception for the rules engine that adds nothing of its own and passes its id, message arguments
 * and cause straight to the matching HandlerException constructors.
 */
package com.renrevia.analysis;

import com.renrevia.request.HandlerException;

public class RulesEngineException extends HandlerException {

  private static final long serialVersionUID = 8100L;
  
  public RulesEngineException(String id, Throwable t) {
    super(id, t);
  }
  
  public RulesEngineException(String id, Object[] args) {
    super(id, args);
  }
  
  public RulesEngineException(String id, Object[] args, Throwable t) {
    super(id, args, t);
  }
}

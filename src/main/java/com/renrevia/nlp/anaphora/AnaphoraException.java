/*
 * Anaphora failure that hands a message key, optional arguments and optional cause unchanged to
 * RenreviaException.
 */
package com.renrevia.nlp.anaphora;

import com.renrevia.infra.RenreviaException;

@SuppressWarnings("serial")
public class AnaphoraException extends RenreviaException {
  /**
   * The constructors are package-private, so only code in this package can create this exception.
   */
  AnaphoraException(String key){
    super(key);
  }
  AnaphoraException(String key, Object[] args){
    super(key, args);
  }
  AnaphoraException(String key, Throwable cause){
    super(key, cause);
  }
  AnaphoraException(String key, Object[] args, Throwable cause){
    super(key, args, cause);
  }
  
  private static final long serialVersionUID = 8100L;
}

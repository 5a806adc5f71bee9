/*
 * Exception for sentence detection failures, carrying a message id with optional arguments and
 * cause; its constructors are package-private, so only classes in this package create it.
 */
package com.renrevia.nlp.sentdetect;

import com.renrevia.infra.RenreviaException;

public class SentenceDetectorException extends RenreviaException {
	private static final long serialVersionUID = 8100L;
	
  SentenceDetectorException(String id, Object[] args, Throwable t) {
    super(id,args,t);
  }
  
  SentenceDetectorException(String id,Object[] args) {
    super(id, args);
  }
  
  SentenceDetectorException(String id, Throwable t) {
    super(id, t);
  }
  
  SentenceDetectorException(String id) {
    super(id);
  }
}

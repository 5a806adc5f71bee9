/*
 * Wraps whatever the lexer or parser throws while fromString builds a tree, giving callers one
 * checked exception type.
 */
package com.renrevia.util.regex;

import com.renrevia.infra.RenreviaException;

/**
 * Wrapper for multiple underlying exception types
 */
public class BoolRegexException extends RenreviaException {

  static {
    String rev = "$Id: BoolRegexException.java 42649 2012-06-18 16:26:55Z dev.user@vcs.example $";
  }

  private static final long serialVersionUID = 8100L;

  public BoolRegexException(Throwable t) {
    super(t);
  }

}

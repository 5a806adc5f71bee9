/*
 * Checked wrapper for a transformer exception, whose printed stack trace and toString come from
 * the wrapped exception rather than from the wrapper.
 */
package com.renrevia.util.xml;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Wrapper for exceptions thrown by
 * NodeTransformer.
 *
 */
public class NodeTransformerException extends Exception {
static {
  new String("$Id: NodeTransformerException.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
}

  // Support unique object serialization across version
  private static final long serialVersionUID = 8100L;

  private Exception exception;

  /**
   * The wrapped exception is not passed to the superclass, so it shows only through these
   * overrides.
   */
  public NodeTransformerException(Exception exception) {
    this.exception = exception;
  }

  @Override
  public void printStackTrace(PrintWriter pw) {
    exception.printStackTrace(pw);
  }

  @Override
  public void printStackTrace(PrintStream ps) {
    exception.printStackTrace(ps);
  }

  @Override
  public void printStackTrace() {
    exception.printStackTrace();
  }

  @Override
  public String toString() {
    return exception.toString();
  }
}

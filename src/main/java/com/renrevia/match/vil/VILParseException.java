package com.renrevia.match.vil;

/**
 * Exception thrown when a VIL expression fails a parsing test
 */
public class VILParseException
    extends VILException {
  /**
   * A fixed serial version keeps serialised instances compatible while the fields stay the same.
   */
  private static final long serialVersionUID = 8100L;

/** Construct an exception with the given throwable */
  public VILParseException(Throwable t) {
    super(t);
  }

  /** Create a new exception with the given message */
  public VILParseException(String m) {
    super(m);
  }

  /** Create a new exception with the given message and a single argument */
  public VILParseException(String m, Object arg) {
    // The single argument is wrapped in an array for the parent's message-argument form.
    super(m, new Object[] { arg });
  }

  /** Create a new exception with the given message and two arguments */
  public VILParseException(String m, Object arg1, Object arg2) {
    super(m, new Object[] { arg1, arg2 });
  }
}

package com.renrevia.match.expression;

/**
 * Thrown if IML Parser is given an empty String (or null)
 */
public class IMLEmptyInputParseException extends IMLParseException {
    private static final long serialVersionUID=8100L;
  /**
   * Shared fixed text, also returned by getSimpleMessage.
   */
  private static String message = "Input to IML parser was null, empty string, or white space";

  static {
    new String("$Id: IMLEmptyInputParseException.java 42649 2012-06-18 16:26:55Z builder@build.example $");
  }

  public IMLEmptyInputParseException() {
    super(message);
  }

  public String getSimpleMessage() {
    return message;
  }

}

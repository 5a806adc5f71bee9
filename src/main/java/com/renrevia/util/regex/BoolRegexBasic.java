/*
 * Leaf node: one compiled regex that must match the whole input, with its result inverted when
 * negation is set.
 */
package com.renrevia.util.regex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BoolRegexBasic extends BoolRegex {

  public static boolean STANDARD = false;
  public static boolean NEGATION = true;

  Matcher _matcher = null;
  boolean _negation = false;

  public BoolRegexBasic(String regex, boolean negation, boolean caseSensitive) {
    _negation = negation;
    Pattern p = null;
    if(caseSensitive) {
      p = Pattern.compile(regex);
    } else {
      p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
    }
    // The matcher is created once and reset to each input in matches, so an instance keeps state
    // between calls.
    _matcher = p.matcher("");
  }

  public boolean matches(String string) {
    _matcher.reset(string);
    if(_negation) {
      // matches() needs the entire string to fit, so ".*a.*" is needed to find an a anywhere.
      return !_matcher.matches();
    } else {
      return _matcher.matches();
    }
  }
}

/*
 * Evaluates boolean combinations of regular expressions against strings. fromString builds a tree
 * of BoolRegex nodes: text starting with a quote or parenthesis goes through BoolRegexLexer and
 * BoolRegexParser, anything else becomes one plain pattern, and matches walks that tree.
 */
package com.renrevia.util.regex;

import java.io.StringReader;

public abstract class BoolRegex {
  public static final boolean CASE_SENSITIVE = true;
  public static final boolean CASE_INSENSITIVE = false;

  abstract public boolean matches(String string);

  /**
   * Blank input yields null instead of a matcher, so callers must check for it. Any parser failure
   * is rethrown as BoolRegexException.
   */
  public static BoolRegex fromString(String s, boolean caseSensitive) throws BoolRegexException {
    s = s.trim();
    if (s == null || s.equals("")) {
      return null;
    } else if (s.startsWith("\"") || s.startsWith("(")) {
      BoolRegexLexer lexer = new BoolRegexLexer(new StringReader(s));
      BoolRegexParser parser = new BoolRegexParser(lexer);
      try {
        return parser.start(caseSensitive);
      } catch(Exception e) {
        throw new BoolRegexException(e);
      }
    } else {
      return new BoolRegexBasic(s, BoolRegexBasic.STANDARD, caseSensitive);
    }
  }

  public static final void main(String[] args) throws Exception {
    // For example, "aC" ignores case, contains a and c and no d, so it prints true, while "abcd"
    // prints false because of the NOT.
    BoolRegex b = BoolRegex.fromString("((\".*a.*\" OR \".*b.*\") AND \".*c.*\" AND (NOT \".*d.*\"))", false);
    String[] test = {"a.", "ab", "abc", "abcd", "bc", "bcd", "ac", "c", "aC"};
    for(int i=0; i<test.length; i++) {
      System.out.println(test[i] + ":\t" + b.matches(test[i]));
    }
  }
}

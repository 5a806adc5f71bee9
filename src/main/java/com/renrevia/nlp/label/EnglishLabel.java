package com.renrevia.nlp.label;

import java.io.IOException;
import java.io.Reader;

/**
 * Token labeller in the shape of a JFlex lexer (named by config "labeler" of the label annotator):
 * yyreset takes one token, yylex returns its label once, then null. Labels: NUMBER (digits with
 * separators), PUNCTUATION (no letter or digit), JAPANESE (kana or CJK ideographs), ALLCAPS
 * (two or more letters, all capitals), MULTICAPS (capitals after the first letter), CAPITALIZED
 * (a capital first letter); a lower-case word has no label (null).
 */
public class EnglishLabel implements JFlexLabel {

  private Reader reader;

  public void yyreset(Reader r) throws IOException {
    this.reader = r;
  }

  public String yylex() throws IOException {
    // Null before the first yyreset and after a label has been returned, so each token yields one
    // label, then null.
    if (reader == null) return null;
    StringBuffer b = new StringBuffer();
    int c;
    while ((c = reader.read()) != -1) b.append((char) c);
    reader = null;
    return label(b.toString());
  }

  public String label(String s) throws IOException {
    if (s == null || s.length() == 0) return null;
    int letters = 0, digits = 0, upper = 0, innerUpper = 0, japanese = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
      if (block == Character.UnicodeBlock.HIRAGANA || block == Character.UnicodeBlock.KATAKANA
          || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) japanese++;
      if (Character.isLetter(c)) {
        letters++;
        if (Character.isUpperCase(c)) {
          upper++;
          // A capital in first place counts only toward CAPITALIZED: "McDonald" is MULTICAPS,
          // "Paris" is CAPITALIZED.
          if (i > 0) innerUpper++;
        }
      } else if (Character.isDigit(c)) {
        digits++;
      }
    }
    // Order matters. Kana or ideographs win over the letter tests, and ALLCAPS comes before
    // MULTICAPS, which every all-capital word would also meet.
    if (japanese > 0) return "JAPANESE";
    if (letters == 0 && digits == 0) return "PUNCTUATION";
    if (letters == 0) return "NUMBER";
    // "A" alone falls to CAPITALIZED. Digits don't count, so "AB12" is ALLCAPS.
    if (upper == letters && letters > 1) return "ALLCAPS";
    if (innerUpper > 0) return "MULTICAPS";
    if (Character.isUpperCase(s.charAt(0))) return "CAPITALIZED";
    return null;
  }
}

package com.renrevia.util.regex;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

/**
 * Small utility for dealing with regexes.
 */
public class RegexUtil {

  /**
   * Characters that escapeRegex prefixes with a backslash and that
   * unescapeRegex restores.
   */
  public static final String ESCAPE_CHARS = ".?*+&:{}[]()$^\\";
  /**
   * This holds a single backslash character despite the name.
   */
  public static final String DOUBLE_BACKSLASH = "\\";

  /**
   * Preprocesses a string meant to be inserted into a regex,
   * escaping separator and other common regex characters with '\'.
   */
  public static String escapeRegex(String aRegexFragment) {
    final StringBuffer result = new StringBuffer();

    final StringCharacterIterator iterator = new StringCharacterIterator(aRegexFragment);
    char character =  iterator.current();
    while (character != CharacterIterator.DONE){
      final int matchedIndex = ESCAPE_CHARS.indexOf(character);
      if(matchedIndex != -1) {
        // Each special character gets one backslash, e.g. "*.bat" becomes "\*\.bat".
        result.append(DOUBLE_BACKSLASH);
        result.append(character);
      } else {
        result.append(character);
      }
      character = iterator.next();
    }
    return result.toString();
  }

  /**
   * Just the reverse of the method escapeRegex.
   */
  public static String unescapeRegex(String escapedRegExStr) {
    final StringBuffer result = new StringBuffer();
    final StringCharacterIterator iterator = new StringCharacterIterator(escapedRegExStr);
    char character =  iterator.current();
    while (character != CharacterIterator.DONE ){
      // A backslash followed by a character outside ESCAPE_CHARS is kept with that character, e.g.
      // "\d" stays "\d".
      if (character == DOUBLE_BACKSLASH.charAt(0)) {
        final char escapedCharacter = iterator.next();
        if (escapedCharacter == CharacterIterator.DONE) {
          // trailing backslash is kept as is
          result.append(character);
          break;
        }
        final int matchedIndex = ESCAPE_CHARS.indexOf(escapedCharacter);
        if(matchedIndex != -1) {
          // Dropping the backslash reverses escapeRegex, e.g. "\*" becomes "*".
          result.append(escapedCharacter);
        } else {
          result.append(character);
          result.append(escapedCharacter);
        }
      } else {
        result.append(character);
      }
      character = iterator.next();
    }
    return result.toString();
  }

  public static void main(String[] args) {
    String regExp = "*.bat";
    String escapedExp = RegexUtil.escapeRegex(regExp);
    System.out.println(" ori = " + regExp + "  escaped = " + escapedExp);
    String unescapedExp = RegexUtil.unescapeRegex(escapedExp);
    System.out.println(" escaped = " + escapedExp + "  unescaped = " + unescapedExp);
  }

}

package com.renrevia.util.regex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class used to bundle a Pattern with a String for use as a replacement.
 * <p>Note that capturing references in the replacement String are used
 * exactly as specified in the Matcher.replaceAll method.</p>
 *
 */
public class RegexReplacement
{
  /**
   * A Pattern is immutable, so one replacement object can be shared across threads.
   */
  protected final Pattern pattern;
  protected final String replacement;

  /**
   * @param pattern The regex pattern that will be matched for replacement
   * @param replacement The replacement for the pattern matches.
   * <p>Note that capturing references in the replacement String are used
   * exactly as specified in the Matcher.replaceAll method.</p>
   */
  public RegexReplacement(final Pattern pattern, final String replacement)
  {
    this.pattern = pattern;
    this.replacement = replacement;
  }

  /**
   * @param input the character sequence to be matched
   * @return the input String with any first occurrence of a matching pattern replaced
   */
  public String replaceFirst(final String input)
  {
    String rc = null;
    Matcher m = this.pattern.matcher(input);
    // In the replacement string, $n and backslash keep their special meaning, so a literal $ must
    // be escaped.
    rc = m.replaceFirst(this.replacement);
    return rc;
  }

  /**
   * @param input the character sequence to be matched
   * @return the input String with all occurrences of a matching pattern replaced
   */
  public String replaceAll(final String input)
  {
    String rc = null;
    Matcher m = this.pattern.matcher(input);
    // Every non-overlapping match is replaced, scanning from left to right.
    rc = m.replaceAll(this.replacement);
    return rc;
  }

  /**
   * @return the pattern
   */
  public Pattern getPattern()
  {
    return pattern;
  }

  /**
   * @return the replacement
   */
  public String getReplacement()
  {
    return replacement;
  }
}

package com.renrevia.content.common;

/**
 * Carries, from a crawl rule check back to the crawler, the reason why a URL or document was
 * allowed or rejected ("allowed", "no matching allow rules", "Rule: ..."). The crawler stores the
 * message with the document as its crawl rule info.
 */
public class CrawlRuleStatus
{
  /**
   * Null until set.
   */
  private String message = null;

  public CrawlRuleStatus()
  {
  }

  public String getMessage()
  {
    return message;
  }

  public void setMessage(String message)
  {
    this.message = message;
  }

  @Override
  public String toString()
  {
    // A message never set prints as "null" rather than throwing.
    return String.valueOf(message);
  }
}

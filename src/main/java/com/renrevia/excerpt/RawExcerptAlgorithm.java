package com.renrevia.excerpt;

import com.renrevia.infra.Execution;
import com.renrevia.match.Range;
import com.renrevia.response.SimpleResult;
import com.renrevia.response.UnstructuredResult;
import com.renrevia.retrieve.index.ScoringResult;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RawExcerptAlgorithm extends CustomTitleLinkExcerptAlgorithm {
  /**
   * Group 1 keeps the attribute name, "=" and surrounding spaces. Group 2 is the value:
   * double-quoted, single-quoted or bare up to a quote, space or '>'. Name letters match in either
   * case.
   */
  private static final String urlPattern =
    "((?:[sS][rR][cC]|[hH][rR][eE][fF]|[aA][cC][tT][iI][oO][nN])\\s*=\\s*)(\"[^\"]+\"|'[^']+'|[^'\"\\s>]+)";

  /**
   * One matcher per instance, reset for each text, so an instance must not run expandRelativeLinks
   * on two threads at once.
   */
  private Matcher matcher;

  public RawExcerptAlgorithm(Map params) {
    super(params);
    init();
  }

  /**
   * Compiles whatever getUrlPattern returns, so a subclass pattern must also expose the value as
   * group 2.
   */
  void init() {
    matcher = Pattern.compile(getUrlPattern()).matcher("");
  }

  // match URLs in the text
  protected String getUrlPattern() {
    return urlPattern;
  }

  /**
   *  This method matches all URLs in the text which represent
   *  the value of the arguments action=, href=, or src= and converts their
   *  2nd matching group fields (the URL values) to fully-qualified URLs using the
   *  supplied href URL
   *  @param text - the text to fix
   *  @param urlStr - the URL to use for the reference
   */
  private String expandRelativeLinks(String text, String urlStr) {
    // reset
    matcher.reset(text);
    StringBuffer sb = new StringBuffer();
    URL url = null;
    try {
      url = new URL(urlStr);
    } catch (MalformedURLException e) {
      // can't fix - probably no matching URL for non-web docs
      Execution.context().log().event(0, "EXCERPT_CANNOT_CONVERT_URL", urlStr);
      // With an unparseable base the text is returned unchanged rather than half-rewritten.
      return text;
    }

    while (matcher.find()) {
      // A quoted value still holds its quotes here, so they are stripped before resolving.
      String relUrl = matcher.group(2);

      // single and double-quote URLs
      if (relUrl.startsWith("'") || relUrl.startsWith("\""))
        relUrl = relUrl.substring(1, relUrl.length() - 1);

      // create new URL
      URL newURL = null;
      try {
        newURL = new URL(url, relUrl);
      } catch (MalformedURLException e) {
        Execution.context().log().event(0, "EXCERPT_CANNOT_CONVERT_URL", urlStr, relUrl);
        // Writes the match back as it was, so an unresolvable value keeps its original quoting.
        matcher.appendReplacement(sb, "$1$2");
        continue;
      }

      // convert
      matcher.appendReplacement(sb, "$1"
          + "'"
          + Matcher.quoteReplacement(newURL.toExternalForm())
          + "'"); // put in single quotes
    }

    matcher.appendTail(sb); // add the end of the replaced string to the buffer
    return sb.toString();
  }

  private ExcerptService es() throws ExcerptException {
    return Execution.context().excerpt();
  }

  /**
   * Returns the first map in the embedded content that has a "raw" entry, or null if there is
   * none.
   */
  private String getText(int cid, int did, int start, int end, String purpose, String urlStr)
      throws ExcerptException {
    List list = es().getEmbeddedContent(cid, did, start, end, purpose);
    if (list != null) {
      Iterator i = list.iterator();
      while (i.hasNext()) {
        Map m = (Map)i.next();
        if (m.containsKey("raw")) {
          String text = (String)m.get("raw");

          // expand relative links
          String expand = (String)m.get("expandRelativeLinks");
          if (expand != null && expand.equals("true")) {
            String baseURL = (String)m.get("expandBaseURL");
            // When no per-item base is given, the document URL is used to resolve links.
            if (baseURL == null)
              baseURL = urlStr;
            text = expandRelativeLinks(text, baseURL);
          }

          return text;
        }
      }
    }
    return null;
  }

  public UnstructuredResult getResult(String purpose, ScoringResult sr, double highScoringThreshold,
      int transactionId, Properties requestArguments) throws ExcerptException {
    int docid = sr.getUniqueID();
    int collectionId = sr.getCollectionID();
    Collection matches = sr.getRawMatches();
    if (matches == null) {
      Execution.context().log().event(0, "EXCERPT_NO_RAW_MATCHES", purpose, sr);
      return null;
    }
    // Only the first raw match is used. An empty collection throws here, since only null is
    // checked.
    Range r = (Range)matches.iterator().next();
    int[] range = new int[2];
    String urlStr = es().getURLInfo(collectionId, docid, r.start(), range);

    if (urlStr == null)
      return null;

    String customTitle = sr.getCustomTitle();
    String title = getTitle(customTitle, collectionId, docid, r.start(), r.end(), purpose);
    if (title == null)
      title = "";

    // A missing title becomes "", but missing text drops the whole result.
    String text = getText(collectionId, docid, r.start(), r.end(), purpose, urlStr);
    if (text == null)
      return null;
    SimpleResult rc = new SimpleResult(title, urlStr, text, docid, sr, transactionId, false);
    rc.setIsCode();

    return rc;
  }
}

package com.renrevia.client.util;

import com.renrevia.im.ito.ContentRecordITO;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces the IM replacement tokens ({NAME} or {NAME.LANG}) in a content record's XML with the
 * values the record carries. Unknown tokens stay as they are; values are XML-escaped because they
 * go into element text.
 */
public class ReplacementTokenUtil {
  /**
   * Group 1 is the token name and group 2 the optional ".LANG" suffix; only group 1 is looked up,
   * so {NAME.LANG} gets NAME's value.
   */
  private static final Pattern TOKEN = Pattern.compile("\\{([A-Za-z0-9_\\-]+)(\\.[A-Za-z_\\-]+)?\\}");

  private ReplacementTokenUtil() {
  }

  public static String replaceTokensInContentXml(ContentRecordITO content) {
    String xml = content.getXml();
    Map<String, String> tokens = content.getReplacementTokens();
    // Without tokens the XML comes back as it is, null included.
    if (xml == null || tokens == null || tokens.isEmpty()) {
      return xml;
    }
    Matcher m = TOKEN.matcher(xml);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      String value = tokens.get(m.group(1));
      if (value == null) {
        // A name not found as written is tried in upper case, so {name} finds NAME.
        value = tokens.get(m.group(1).toUpperCase());
      }
      // quoteReplacement keeps "$" and "\" in values literal; an unknown token is put back
      // unchanged.
      m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : escape(value)));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  private static String escape(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}

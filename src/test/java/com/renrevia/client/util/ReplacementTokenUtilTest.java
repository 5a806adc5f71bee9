/*
 * Checks that replaceTokensInContentXml fills {NAME} and {NAME.locale} from the record's token
 * map, escaping XML special characters in the value, and returns the XML unchanged when no tokens
 * are set.
 */
package com.renrevia.client.util;

import static org.junit.Assert.assertEquals;

import com.renrevia.im.ito.ContentRecordITO;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ReplacementTokenUtilTest {
  @Test
  public void replacesKnownTokensEscapedAndLeavesUnknownOnes() {
    ContentRecordITO r = new ContentRecordITO("D1", "C1", "en_US",
        "<A>{NAME.en_US} and {NAME} of {OTHER.fr_FR}</A>");
    Map<String, String> tokens = new HashMap<String, String>();
    tokens.put("NAME", "R&D <lab>");
    r.setReplacementTokens(tokens);
    // Both {NAME.en_US} and bare {NAME} take the NAME value; {OTHER.fr_FR} has no entry and stays
    // as written.
    assertEquals("<A>R&amp;D &lt;lab&gt; and R&amp;D &lt;lab&gt; of {OTHER.fr_FR}</A>",
        ReplacementTokenUtil.replaceTokensInContentXml(r));
  }

  @Test
  public void noTokensLeavesTheXmlAsItIs() {
    ContentRecordITO r = new ContentRecordITO("D1", "C1", "en_US", "<A>{NAME}</A>");
    assertEquals("<A>{NAME}</A>", ReplacementTokenUtil.replaceTokensInContentXml(r));
  }
}

package com.renrevia.content.im;

import com.renrevia.content.CrawlerException;
import com.renrevia.util.xml.NodeBuilder;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps {TOKEN.LANG} placeholders in text to replacement values, ignoring the language suffix, so
 * all languages of a token share one entry.
 */
public class IMReplacementTokens implements Serializable {

    static {
        new String("$Id: IMReplacementTokens.java 42649 2012-06-18 16:26:55Z user.one@vcs.example $");
    }
    /**
     * Serialization ID
     */
    private static final long serialVersionUID = 8100L;
    /**
     * A replacement tokens object that does not change anything
     */
    public static final IMReplacementTokens NOOP = new IMReplacementTokens(new HashMap());
    /**
     * This maps replacement text tokens to their replaced text values.
     * The tokens are of the form TOKEN.LANGUAGE.
     *
     * In this map, the key is the normalized token (without braces and
     * language suffix) and the value is the replacement token value.
     */
    protected Map token2ReplacementMap;
    /**
     * A regular expression pattern that recognizes the replacement tokens, assuming
     * that every token has a language qualifier
     */
    protected Pattern findPattern = Pattern.compile("[{][^.}]+[.][^}]+[}]");

    /**
     * Create a new replacement tokens object
     *
     * @param map  The key to the map is the token name.  The values are the
     * replacement values for the tokens.
     */
    public IMReplacementTokens(Map map) {
        // A null value becomes "", which deletes the token from the text. Keys differing only in
        // language collapse to one key, and the last one iterated wins.
        token2ReplacementMap = new HashMap();
        if (map != null && map.size() > 0) {
            Iterator it = map.keySet().iterator();
            while (it.hasNext()) {
                String token = (String) it.next();
                String replacement = (String) map.get(token);
                if (replacement == null) {
                    replacement = "";
                }

                String normalizedToken = normalizeToken(token);
                token2ReplacementMap.put(normalizedToken, replacement);
            }
        }
    }

    /**
     * Normalize the token name.  A leading curly brace and the trailing
     * language qualifier (or closing curly brace) are removed.
     *
     * @param token The token to normalize.
     * @return  The normalized token.
     */
    protected String normalizeToken(String token) {
        // Cuts at the last dot. For example, "{WITH.DOT.EN_US}" becomes "WITH.DOT" and "{SIMPLE}"
        // becomes "SIMPLE". A key ending in "}" but with no leading "{" still loses only its
        // suffix.
        int start = 0;
        if (token.startsWith("{")) {
            start = 1;
        }
        int end = token.lastIndexOf(".");
        if (end < 0) {
            if (token.endsWith("}")) {
                end = token.length() - 1;
            } else {
                end = token.length();
            }
        }
        return token.substring(start, end);
    }

    protected String escapeToken(String token) {
        StringBuffer sb = new StringBuffer();
        sb.append("\\Q").append(token).append("\\E");
        return sb.toString();
    }

    /**
     * Replace the tokens in the specified raw text with the replacement values
     * according to the token/replacement value map.  All matching tokens
     * are replaced.
     *
     * @param rawText  The raw text in which to replace token values.
     *
     * @return The text in which the token values have been replaced.
     */
    public String replaceTokens(String rawText) {
        if (token2ReplacementMap == null) {
            return rawText;
        }
        return _replaceTokens(new StringBuffer(), rawText).toString();
    }

    /**
     * Replace the tokens in the specified raw text with the replacement values
     * according to the token/replacement value map.  All matching tokens
     * are replaced.
     *
     * @param sb The StringBuffer to which the return value will be appended.
     * @param rawText  The raw text in which to replace token values.
     *
     * @return The StringBuffer, with the text in which the token values were replaced.
     */
    public StringBuffer replaceTokens(StringBuffer sb, String rawText) {
        if (token2ReplacementMap == null) {
            sb.append(rawText);
        } else {
            _replaceTokens(sb, rawText);
        }
        return sb;
    }

    /**
     * Unknown tokens are left in place, because appendReplacement is skipped and the text is
     * copied by a later append or appendTail.
     */
    protected StringBuffer _replaceTokens(StringBuffer sb, String rawText) {
        Matcher m = findPattern.matcher(rawText);
        while (m.find()) {
            String match = m.group();
            match = normalizeToken(match);
            if (token2ReplacementMap.containsKey(match)) {
                String replacement = (String) token2ReplacementMap.get(match);
                // The replacement is literal text, so '$' and '\' must not be interpreted
                m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
            }
        }
        // Copies the text after the last replaced match, including any unmatched tokens.
        m.appendTail(sb);
        return sb;
    }

    /**
     * Two replacement token objects are not equivalent if their token
     * maps are different.
     *
     * @param comp  The comparison object
     * @return  True if the rhs object is not equivalent to this object.
     */
    public boolean requiresFullCrawl(IMReplacementTokens comp) {
        boolean rc = true;
        if (comp == null
                || comp.token2ReplacementMap.equals(token2ReplacementMap)) {
            rc = false;
        }
        return rc;
    }

    /**
     * Get the keys of the token2ReplacementMap.
     *
     * @return  The keys of the token2ReplacementMap.
     */
    public Set getKeys() {
        return token2ReplacementMap.keySet();
    }

    /**
     * Create a string representation of this object
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append("( ").append(token2ReplacementMap.keySet()).append(" )");
        return sb.toString();
    }

    /**
     * Create a replacement token object from the specified reader.
     *
     * @param r The reader 
     * @return The replacement token object
     */
    public static IMReplacementTokens parseReplacementTokens(Reader r) throws CrawlerException {
        IMReplacementTokens rc = null;
        NodeBuilder nb = new NodeBuilder(new IMReplacementTokensXMLProcessor());
        try {
            // Returns null when the input yields no tokens, because finish returns null for an
            // empty map.
            rc = (IMReplacementTokens) nb.process(r);
        } catch (Exception ex) {
            throw new CrawlerException("UNABLE_TO_PARSE_REPLACEMENT_TOKENS", ex);
        } finally {
            // The reader is closed here even on failure, so callers must not reuse it.
            if (r != null) {
                try {
                    r.close();
                } catch (IOException ex) {
                }
            }
        }
        return rc;
    }

    /**
     * Main test method.
     */
    public static void main(String[] args) throws Exception {
        Map m = new HashMap();
        m.put("SIMPLE.EN", "<simple replacement>");
        m.put("WITH.DOT.EN_US", "<with dot replacement>");
        m.put("ABC$.EN", "<with dollar replacement>");
        m.put("{WITHBRACES.EN}", "<with braces replacement>");
        m.put("{WITHSLASH\\1.EN}", "<with slash replacement>");

        String test[] = {
            "This is a {SIMPLE.EN} test",
            "This is a test to show no replacement {asdffds.EN}",
            "This is a test to show no replacement {asdffds}",
            "This tests {WITH.DOT.EN}.",
            "This won't match {WITH_DOT.EN}.",
            "This tests {WITHBRACES.EN}",
            "This tests {WITHSLASH\\1.EN}",
            "This tests {ABC$.EN}",
            "This tests {SAAD.EN}"
        };
        IMReplacementTokens rt = null;
        if (args.length == 0) {
            rt = new IMReplacementTokens(m);
        } else {
            NodeBuilder nb = new NodeBuilder(new IMReplacementTokensXMLProcessor());
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(args[0]), "UTF-8"));
            rt = (IMReplacementTokens) nb.process(br);
            br.close();
        }
        System.out.println(rt);
        for (int i = 0; i < test.length; i++) {
            String tmp = test[i];
            System.out.println(tmp + "\n->" + rt.replaceTokens(tmp));

        }
    }
}

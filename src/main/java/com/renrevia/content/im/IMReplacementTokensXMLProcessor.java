/*
 * Collects token name and replacement text pairs from XML elements handed over by a NodeBuilder
 * and builds an IMReplacementTokens from them. A TOKENNAME element sets the current token, and the
 * next REPLACEMENTTEXT element pairs its text with that token in the shared map. finish then wraps
 * the map, and the IMReplacementTokens constructor normalizes each key.
 */
package com.renrevia.content.im;

import com.renrevia.util.xml.FinishingNodeProcessor;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodeBuilderException;
import com.renrevia.util.xml.NodePreprocessor;
import com.renrevia.util.xml.NodeProcessor;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class IMReplacementTokensXMLProcessor implements NodePreprocessor, FinishingNodeProcessor {

    static {
        new String("$Id: IMReplacementTokensXMLProcessor.java 48565 2013-03-22 17:02:29Z user.two@vcs.example $");
    }
    /**
     * The name of the XML tag that holds the token name
     */
    protected static final String TOKEN_TAG = "TOKENNAME";
    /**
     * The name of the XML tag that holds the replacement text for the token name
     */
    protected static final String REPLACEMENT_TAG = "REPLACEMENTTEXT";
    /**
     * The token name
     */
    protected String token;
    /**
     * The replacement value for the token name
     */
    protected String replacement;
    /**
     * The map that holds the token/replacement associations
     */
    protected Map m = new HashMap();

    public void preprocessNode(String name, Map attrs) throws Exception {
    }

    public Object processNode(String name, Map attrs, List children) throws Exception {
        if (name.equals(TOKEN_TAG)) {
            token = NodeBuilder.getNodeText(children, TOKEN_TAG).trim();
        } else if (name.equals(REPLACEMENT_TAG)) {
            replacement = NodeBuilder.getNodeText(children, TOKEN_TAG).trim();
            // When containsTags returns a matcher, cleanText rewrites the replacement with it
            // before it is stored.
            Matcher match = IMDiscussionCrawler.containsTags(replacement);
            if (match != null) {
                replacement = IMDiscussionCrawler.cleanText(match, replacement);
            }
            // The pairing relies on TOKENNAME being processed before its REPLACEMENTTEXT, because
            // token holds whatever name was seen last.
            m.put(token, replacement);
        }
        // No node object is produced per element; the result comes only from finish.
        return null;
    }

    public Object finish(Object unused) throws NodeBuilderException {
        // With no pairs collected this returns null, so parseReplacementTokens would hand back
        // null.
        if (m != null && m.size() > 0) {
            return new IMReplacementTokens(m);
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        IMReplacementTokensXMLProcessor xp = new IMReplacementTokensXMLProcessor();
        // Needs a file path in args[0], which is read as UTF-8 and whose built result is printed.
        System.out.println((xp instanceof NodeProcessor));

        NodeBuilder nb = new NodeBuilder(xp);
        System.out.println(nb.process(new InputStreamReader(new FileInputStream(args[0]), "UTF-8")));
    }
}

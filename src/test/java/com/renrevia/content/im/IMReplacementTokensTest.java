/*
 * Builds IMReplacementTokens from a map keyed TOKEN.LANG and checks that an unmatched braced word,
 * {note}, before a real token is kept while the token is still replaced.
 */
package com.renrevia.content.im;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Replacement tokens {TOKEN.LANG} in IM text.
 */
public class IMReplacementTokensTest {

    @Test
    public void aBracedWordBeforeATokenLeavesTheTokenReplaced() {
        Map m = new HashMap();
        m.put("PRODUCT.EN", "Widget Pro");
        IMReplacementTokens tokens = new IMReplacementTokens(m);
        assertEquals("See {note} for the Widget Pro.", tokens.replaceTokens("See {note} for the {PRODUCT.EN}."));
    }
}

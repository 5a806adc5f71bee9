/*
 * Lexes VIL strings with VILLexer and checks the sequence of token types against the constants
 * inherited from VILParserTokenTypes, plus the text of synset and string tokens.
 */
package com.renrevia.match.parser;

import static org.junit.Assert.assertEquals;

import antlr.Token;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The VIL lexer emits the token numbers of VILParserTokenTypes, keyword literals included.
 */
public class VILLexerTest implements VILParserTokenTypes {

    private static List tokens(String vil) throws Exception {
        VILLexer lexer = new VILLexer(new StringReader(vil));
        List l = new ArrayList();
        for (Token t = lexer.nextToken(); t.getType() != Token.EOF_TYPE; t = lexer.nextToken())
            l.add(t);
        return l;
    }

    private static void assertTypes(String vil, int[] types) throws Exception {
        List l = tokens(vil);
        assertEquals(vil, types.length, l.size());
        for (int i = 0; i < types.length; i++)
            assertEquals(vil + " token " + i, types[i], ((Token) l.get(i)).getType());
    }

    @Test
    public void chainWithArguments() throws Exception {
        // Both -> and || lex as FUNC_OP, the range 0-99 lexes as INT DASH INT, and UP is its own
        // keyword token.
        assertTypes("A->TROP(EXT=0-99,DIR=UP)||STRING(BEGIN=\"foo\")",
                new int[] { IDENT, FUNC_OP, IDENT, LPAREN, IDENT, EQUALS, INT, DASH, INT, COMMA, IDENT, EQUALS, UP,
                        RPAREN, FUNC_OP, IDENT, LPAREN, IDENT, EQUALS, STRING, RPAREN });
    }

    @Test
    public void literalsAndSubjects() throws Exception {
        // TRU is only a prefix of TRUE and stays IDENT; #COLOR lexes as IDENT, not as a separate
        // label token.
        assertTypes("TRUE FALSE UP DOWN DROP ALL TRU", new int[] { TRUE, FALSE, UP, DOWN, DROP, ALL, IDENT });
        assertTypes("$1 <noun.person.acrobat> \"a \\\"b\\\"\" #COLOR *", new int[] { MACROARG, SYNSET, STRING, IDENT, SPLAT });
        List l = tokens("<noun.person.acrobat> \"a \\\"b\\\"\"");
        assertEquals("noun.person.acrobat", ((Token) l.get(0)).getText());
        // The angle brackets and outer quotes are stripped, and each \" escape becomes a plain
        // quote.
        assertEquals("a \"b\"", ((Token) l.get(1)).getText());
    }
}

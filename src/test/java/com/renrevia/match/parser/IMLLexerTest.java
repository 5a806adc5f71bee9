/*
 * Runs IMLLexer directly over strings and compares the emitted token types with the constants
 * inherited from IMLParserTokenTypes. It also checks token text where the lexer strips or
 * unescapes characters: labels, escaped dots, quotes and bracketed terms.
 */
package com.renrevia.match.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import antlr.Token;
import antlr.TokenStreamException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The IML lexer emits the token numbers of IMLParserTokenTypes, keyword literals included.
 */
public class IMLLexerTest implements IMLParserTokenTypes {

    /**
     * Reads until the EOF token, which is left out of the list, so an empty string gives an empty
     * list.
     */
    private static List tokens(String iml) throws TokenStreamException {
        IMLLexer lexer = new IMLLexer(new StringReader(iml));
        List l = new ArrayList();
        for (Token t = lexer.nextToken(); t.getType() != Token.EOF_TYPE; t = lexer.nextToken())
            l.add(t);
        return l;
    }

    private static void assertTypes(String iml, int[] types) throws TokenStreamException {
        List l = tokens(iml);
        // The count is compared first, so a lexer that splits or merges tokens fails with a clear
        // message before any per-index check.
        assertEquals(iml, types.length, l.size());
        for (int i = 0; i < types.length; i++)
            assertEquals(iml + " token " + i, types[i], ((Token) l.get(i)).getType());
    }

    private static String text(String iml, int i) throws TokenStreamException {
        return ((Token) tokens(iml).get(i)).getText();
    }

    @Test
    public void everyKeywordLiteralHasItsTokenNumber() throws Exception {
        // _tokenNames is indexed by token number, and keyword literals appear in it wrapped in
        // double quotes. Stripping the quotes and lexing the bare keyword must give back that same
        // index.
        String[] names = IMLParser._tokenNames;
        int literals = 0;
        for (int i = 0; i < names.length; i++) {
            if (names[i].startsWith("\"")) {
                String keyword = names[i].substring(1, names[i].length() - 1);
                assertTypes(keyword, new int[] { i });
                literals++;
            }
        }
        // The parser has exactly 23 keyword literals, so adding or removing one changes this
        // count.
        assertEquals(23, literals);
    }

    @Test
    public void keywordsAreCaseSensitive() throws Exception {
        // Only the upper-case spelling lexes as the OR keyword.
        assertTypes("or Or OR", new int[] { IDENT, IDENT, OR });
    }

    @Test
    public void wordsCapsAndLabels() throws Exception {
        // An all-capitals word with digits lexes as CAPS, a capitalised word stays IDENT, and a
        // label's text drops the leading #.
        assertTypes("dog MACROTEST1 Dog #NUMBER", new int[] { IDENT, CAPS, IDENT, LABEL });
        assertEquals("NUMBER", text("#NUMBER", 0));
        // Apostrophes, hyphens and a backslash-escaped dot stay inside one word, and the escaping
        // backslash is removed from the text.
        assertTypes("don't e-mail a\\.b", new int[] { IDENT, IDENT, IDENT });
        assertEquals("a.b", text("a\\.b", 0));
    }

    @Test
    public void rangesAndProximity() throws Exception {
        assertTypes("dog(1-4)", new int[] { IDENT, LPAREN, INT, DASH, INT, RPAREN });
        assertTypes("cat(3-)", new int[] { IDENT, LPAREN, INT, DASH, RPAREN });
        // A range may leave out its lower bound as well as its upper bound.
        assertTypes("(-4)", new int[] { LPAREN, DASH, INT, RPAREN });
        assertTypes("NEAR_33(foo, bar)", new int[] { NEAR, UNDERSCORE, INT, LPAREN, IDENT, COMMA, IDENT, RPAREN });
        // a number that is not part of a range is a word
        assertTypes("(2006 OR 2007)", new int[] { LPAREN, IDENT, OR, IDENT, RPAREN });
    }

    @Test
    public void quotedAndBracketedTerms() throws Exception {
        // The braced VIL body lexes as a single VIL token even though it holds a quoted closing
        // brace.
        assertTypes("'stem' \"form\" <noun.foo.foo-ba$%$ r> [colors] {A->STRING(SEP=\" } \")} $2 $* * + =",
                new int[] { SSTRING, STRING, SYNSET, CLUSTER, VIL, MACROARG, MACROSTAR, SPLAT, PLUS, EQUALS });
        // A double-quoted token keeps its quotes and turns \" into a plain quote; a single-quoted
        // token likewise keeps its quotes and unescapes \'.
        assertEquals("\"\"\"", text("\"\\\"\"", 0));
        assertEquals("'it's'", text("'it\\'s'", 0));
        // Synset, VIL and cluster text lose only their enclosing brackets; the inner characters,
        // spaces included, stay as written.
        assertEquals("noun.foo.foo-ba$%$ r", text("<noun.foo.foo-ba$%$ r>", 0));
        assertEquals("A->STRING(SEP=\" } \")", text("{A->STRING(SEP=\" } \")}", 0));
        assertEquals("colors", text("[colors]", 0));
    }

    @Test
    public void commentsAndSpaceAreSkipped() throws Exception {
        assertTypes(" a /* note */\n b ", new int[] { IDENT, IDENT });
    }

    @Test
    public void unterminatedStringIsAnError() {
        try {
            tokens("\"open");
            fail("no error for an unterminated string");
        } catch (TokenStreamException e) {
            // expected
        }
    }
}

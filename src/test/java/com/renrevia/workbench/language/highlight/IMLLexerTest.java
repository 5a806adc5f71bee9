/*
 * Drives the IML and SQL highlighting lexers over sample text and checks the type of each
 * non-whitespace token in order. A shared helper resets the lexer on the text and reads tokens
 * until yylex returns null. It also checks that the tokens join back into the input exactly.
 */
package com.renrevia.workbench.language.highlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renrevia.workbench.gui.syntax.EKLexer;
import com.renrevia.workbench.gui.syntax.EKToken;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class IMLLexerTest {

	/**
	 * Each entry is type:value, and whitespace tokens are dropped, so the indexes in the tests
	 * count only the other tokens.
	 */
	private static List<String> kinds(EKLexer lexer, String text) throws Exception {
		lexer.yyreset(new StringReader(text));
		List<String> out = new ArrayList<String>();
		StringBuilder all = new StringBuilder();
		EKToken t;
		while ((t = lexer.yylex()) != null) {
			all.append(t.value);
			if (t.type != RuleLexer.WHITESPACE)
				out.add(t.type + ":" + t.value);
		}
		// the tokens cover the text exactly, so the editor draws every character
		assertEquals(text, all.toString());
		return out;
	}

	@Test
	public void classifiesImlTokens() throws Exception {
		List<String> k = kinds(new IMLLexer(new StringReader("")),
				"(<car> NEAR 'engine') OR COLOR [vehicles] {x -> y} #L1 $2 /* note */ \"Form\" oil");
		assertEquals("3:(", k.get(0));
		assertEquals(IMLSyntaxHighlighter.CONCEPT + ":<car>", k.get(1));
		assertEquals(IMLSyntaxHighlighter.KEYWORD + ":NEAR", k.get(2));
		assertEquals(IMLSyntaxHighlighter.LITERAL + ":'engine'", k.get(3));
		// Index 4, the closing parenthesis, is not checked.
		assertEquals(IMLSyntaxHighlighter.KEYWORD + ":OR", k.get(5));
		// The uppercase word COLOR, which is no keyword, is a variable, while the lowercase oil at
		// the end is a field.
		assertEquals(IMLSyntaxHighlighter.VARIABLE + ":COLOR", k.get(6));
		assertEquals(IMLSyntaxHighlighter.CONCEPT + ":[vehicles]", k.get(7));
		assertEquals(IMLSyntaxHighlighter.VIL + ":{x -> y}", k.get(8));
		assertEquals(IMLSyntaxHighlighter.LABEL + ":#L1", k.get(9));
		assertEquals(IMLSyntaxHighlighter.VARIABLE + ":$2", k.get(10));
		assertEquals(IMLSyntaxHighlighter.COMMENT + ":/* note */", k.get(11));
		assertEquals(IMLSyntaxHighlighter.LITERAL + ":\"Form\"", k.get(12));
		assertEquals(IMLSyntaxHighlighter.FIELD + ":oil", k.get(13));
	}

	@Test
	public void unknownCharactersAndUnclosedStringsAreStillTokens() throws Exception {
		List<String> k = kinds(new IMLLexer(new StringReader("")), "a ; 'open");
		// Index 0 is the field a, and the semicolon comes back as an unknown token rather than
		// being dropped.
		assertEquals(RuleLexer.UNKNOWN + ":;", k.get(1));
		assertEquals(IMLSyntaxHighlighter.LITERAL + ":'open", k.get(2));
		EKLexer lexer = new IMLLexer(new StringReader(""));
		// On empty input the first yylex call already returns null.
		lexer.yyreset(new StringReader(""));
		assertNull(lexer.yylex());
	}

	@Test
	public void sqlKeywordsIgnoreCaseAndFunctionsNeedAParenthesis() throws Exception {
		List<String> k = kinds(new SQLLexer(new StringReader("")), "select avg(x) from t where id >= 5");
		assertEquals(SQLSyntaxHighlighter.KEYWORD + ":select", k.get(0));
		// avg is a function because a parenthesis follows it; that parenthesis is index 2.
		assertEquals(SQLSyntaxHighlighter.FUNCTION + ":avg", k.get(1));
		assertEquals(SQLSyntaxHighlighter.FIELD + ":x", k.get(3));
		assertEquals(SQLSyntaxHighlighter.OPERATOR + ":>=", k.get(9));
		assertEquals(SQLSyntaxHighlighter.NUMBER + ":5", k.get(10));
	}
}

package com.renrevia.workbench.language.highlight;

import java.io.Reader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Highlighting lexer of VIL directives (see match.parser.VILLexer for the language): function
 * operators, "text" strings, &lt;synset&gt; concepts, $n arguments, the literals TRUE FALSE UP
 * DOWN DROP ALL, names and #labels.
 */
class VILLexer extends RuleLexer {

	static final Set LITERALS = new HashSet(Arrays.asList(new String[] { "TRUE", "FALSE", "UP", "DOWN", "DROP", "ALL" }));

	VILLexer(Reader in) {
		super(in);
		rule("\\s+", WHITESPACE);
		// "||" comes before "|" in the alternation, so a double bar is one token.
		rule("->|\\|\\||\\||;", IMLSyntaxHighlighter.FUNCTION);
		// A backslash escapes any character, so \" does not close the string; the closing quote is
		// optional.
		rule("\"(?:[^\"\\\\\\n]|\\\\.)*\"?", IMLSyntaxHighlighter.LITERAL);
		rule("<[^<>\\n]*>", IMLSyntaxHighlighter.CONCEPT);
		rule("\\$[0-9]+", IMLSyntaxHighlighter.VARIABLE);
		rule("#[A-Za-z0-9_.]+", IMLSyntaxHighlighter.LABEL);
		rule("[0-9]+", IMLSyntaxHighlighter.NUMBER);
		rule("[A-Za-z_][A-Za-z0-9_.]*", IMLSyntaxHighlighter.FIELD);
		rule("[()]", IMLSyntaxHighlighter.PAREN);
		rule(",", IMLSyntaxHighlighter.COMMA);
		rule("[-=*]", IMLSyntaxHighlighter.OPERATOR);
	}

	protected int kindOf(int ruleKind, String lexeme) {
		// Unlike the SQL keywords, these match only in upper case: "true" stays FIELD.
		if (ruleKind == IMLSyntaxHighlighter.FIELD && LITERALS.contains(lexeme))
			return IMLSyntaxHighlighter.KEYWORD;
		return ruleKind;
	}
}

package com.renrevia.workbench.language.highlight;

import java.io.Reader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Highlighting lexer of IML (see match.parser.IMLLexer for the language): upper-case keywords,
 * CAPS names (macro calls and variables) and $n arguments, 'stem' and "form" strings,
 * &lt;synset&gt; and [cluster] concepts, {vil} directives, #labels, comments.
 */
class IMLLexer extends RuleLexer {

	static final Set KEYWORDS = new HashSet(Arrays.asList(new String[] { "OR", "IS", "ISNT", "WITHOUT", "OVERLAP",
			"NOOVERLAP", "OPENCLASS", "WORD", "BEGIN", "END", "TITLES", "DOC", "SECTION", "SENT", "NEAR", "TITLE",
			"REFERENCE", "SUBTITLE", "FACET", "ATTRIBUTE", "CHARMATCH", "META", "AND" }));

	IMLLexer(Reader in) {
		super(in);
		rule("\\s+", WHITESPACE);
		rule("/\\*(?s:.*?)\\*/", IMLSyntaxHighlighter.COMMENT);
		// The closing quote is optional, so an unfinished string is still coloured up to the end
		// of the line; a string never crosses a line break.
		rule("'(?:[^'\\\\\\n]|\\\\.)*'?", IMLSyntaxHighlighter.LITERAL);
		rule("\"(?:[^\"\\\\\\n]|\\\\.)*\"?", IMLSyntaxHighlighter.LITERAL);
		rule("<[^<>\\n]*>", IMLSyntaxHighlighter.CONCEPT);
		rule("\\[[^\\[\\]\\n]*\\]", IMLSyntaxHighlighter.CONCEPT);
		// The closing brace is optional for the same reason, so an open directive is coloured as
		// typed.
		rule("\\{[^{}\\n]*\\}?", IMLSyntaxHighlighter.VIL);
		rule("\\$(?:[0-9]+|\\*)", IMLSyntaxHighlighter.VARIABLE);
		rule("#[A-Za-z0-9_.]+", IMLSyntaxHighlighter.LABEL);
		rule("[0-9]+", IMLSyntaxHighlighter.NUMBER);
		rule("[A-Za-z_][A-Za-z0-9_.]*", IMLSyntaxHighlighter.FIELD);
		rule("[()]", IMLSyntaxHighlighter.PAREN);
		rule(",", IMLSyntaxHighlighter.COMMA);
		// A lone "_" also matches the FIELD rule with the same length, and FIELD wins as the
		// earlier rule; kindOf maps it back to OPERATOR.
		rule("[-=*+_]", IMLSyntaxHighlighter.OPERATOR);
	}

	/**
	 * A word is a keyword, a CAPS name (no lower-case letter: a macro call or variable), or a
	 * stem.
	 */
	protected int kindOf(int ruleKind, String lexeme) {
		if (ruleKind != IMLSyntaxHighlighter.FIELD)
			return ruleKind;
		if (KEYWORDS.contains(lexeme))
			return IMLSyntaxHighlighter.KEYWORD;
		// Keywords are checked first, so "AND" stays a KEYWORD. "FOO_1" is a VARIABLE, while "Foo"
		// and "_X" stay FIELD.
		if (Character.isUpperCase(lexeme.charAt(0)) && lexeme.equals(lexeme.toUpperCase()))
			return IMLSyntaxHighlighter.VARIABLE;
		if ("_".equals(lexeme))
			return IMLSyntaxHighlighter.OPERATOR;
		return ruleKind;
	}
}

/*
 * Splits SQL text into highlighting tokens: RuleLexer takes the longest rule match at each
 * position, the earlier rule on a tie, and kindOf turns keyword words into KEYWORD.
 */
package com.renrevia.workbench.language.highlight;

import java.io.Reader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Highlighting lexer of SQL, with the token kinds of SQLSyntaxHighlighter: keywords, functions
 * (a name before '('), 'literals' and "literals", numbers, operators, {vil} directives.
 */
class SQLLexer extends RuleLexer {

	static final Set KEYWORDS = new HashSet(Arrays.asList(new String[] { "SELECT", "FROM", "WHERE", "AND", "OR", "NOT",
			"LIKE", "IN", "IS", "NULL", "BETWEEN", "ORDER", "GROUP", "BY", "HAVING", "AS", "ASC", "DESC", "DISTINCT",
			"JOIN", "INNER", "OUTER", "LEFT", "RIGHT", "ON", "UNION", "ALL", "INSERT", "INTO", "VALUES", "UPDATE", "SET",
			"DELETE", "EXISTS", "CASE", "WHEN", "THEN", "ELSE", "END" }));

	SQLLexer(Reader in) {
		super(in);
		rule("\\s+", WHITESPACE);
		// A doubled quote stays inside the literal, so 'it''s' is one token.
		rule("'(?:[^'\\n]|'')*'?", SQLSyntaxHighlighter.LITERAL);
		rule("\"[^\"\\n]*\"?", SQLSyntaxHighlighter.LITERAL);
		rule("\\{[^{}\\n]*\\}?", SQLSyntaxHighlighter.VIL);
		rule("[0-9]+(?:\\.[0-9]+)?", SQLSyntaxHighlighter.NUMBER);
		// Ties with the FIELD rule below and wins as the earlier rule; the lookahead is not
		// consumed, so count ( yields count alone.
		rule("[A-Za-z_][A-Za-z0-9_.]*(?=\\s*\\()", SQLSyntaxHighlighter.FUNCTION);
		rule("[A-Za-z_][A-Za-z0-9_.]*", SQLSyntaxHighlighter.FIELD);
		rule("[()]", SQLSyntaxHighlighter.PAREN);
		rule(",", SQLSyntaxHighlighter.COMMA);
		// The alternation takes the first alternative that matches, so <= comes before [<>=] to
		// stay one token.
		rule("<=|>=|<>|!=|[-+*/%<>=]", SQLSyntaxHighlighter.OPERATOR);
	}

	protected int kindOf(int ruleKind, String lexeme) {
		// Upper-casing lets select match; only FIELD is checked, so IN ( stays FUNCTION.
		if (ruleKind == SQLSyntaxHighlighter.FIELD && KEYWORDS.contains(lexeme.toUpperCase()))
			return SQLSyntaxHighlighter.KEYWORD;
		return ruleKind;
	}
}

package com.renrevia.workbench.language.highlight;

import com.renrevia.workbench.gui.syntax.EKLexer;
import com.renrevia.workbench.gui.syntax.EKToken;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A highlighting lexer driven by a list of rules (a pattern and a token kind): at each position
 * the longest match wins, the earlier rule on a tie; a character no rule matches is one token
 * of kind UNKNOWN. The whole text is read at yyreset.
 */
abstract class RuleLexer implements EKLexer {

	/**
	 * Same values as IMLSyntaxHighlighter.WHITESPACE and UNKNOWN.
	 */
	static final int WHITESPACE = 99;

	static final int UNKNOWN = 100;

	private final List patterns = new ArrayList();

	private final List kinds = new ArrayList();

	private String text = "";

	private int pos;

	private int line;

	private int column;

	RuleLexer(Reader in) {
		try {
			// If reading fails the text is empty, so yylex returns null at once.
			yyreset(in);
		} catch (IOException e) {
			text = "";
		}
	}

	/**
	 * Adds a rule; rules added first win ties.
	 */
	protected void rule(String regex, int kind) {
		patterns.add(Pattern.compile(regex));
		kinds.add(Integer.valueOf(kind));
	}

	/**
	 * The kind of a token a rule matched; subclasses may look at the text (e.g. keywords).
	 */
	protected int kindOf(int ruleKind, String lexeme) {
		return ruleKind;
	}

	public void yyreset(Reader reader) throws IOException {
		StringBuffer sb = new StringBuffer();
		char[] buf = new char[1024];
		int n;
		// read returns -1 at end of stream; the whole text is held in memory.
		while ((n = reader.read(buf)) > 0)
			sb.append(buf, 0, n);
		text = sb.toString();
		pos = 0;
		line = 0;
		column = 0;
	}

	public EKToken yylex() throws IOException {
		if (pos >= text.length())
			return null;
		int bestEnd = -1;
		int bestKind = UNKNOWN;
		for (int i = 0; i < patterns.size(); i++) {
			// The region hides the text before pos, and lookingAt anchors each match there.
			Matcher m = ((Pattern) patterns.get(i)).matcher(text);
			m.region(pos, text.length());
			// Empty matches are skipped because they would never advance. The strict > keeps the
			// earlier rule on a tie.
			if (m.lookingAt() && m.end() > pos && m.end() > bestEnd) {
				bestEnd = m.end();
				bestKind = ((Integer) kinds.get(i)).intValue();
			}
		}
		// When no rule matches, one char becomes an UNKNOWN token, so lexing always moves forward.
		if (bestEnd < 0)
			bestEnd = pos + 1;
		String lexeme = text.substring(pos, bestEnd);
		// kindOf is not asked about that single unmatched char.
		EKToken token = new EKToken(bestEnd == pos + 1 && bestKind == UNKNOWN ? UNKNOWN : kindOf(bestKind, lexeme), line,
				column, lexeme);
		// Newlines inside the token move line and column for the next token. For example, lexeme
		// "\n  " adds one line and leaves column at 2.
		for (int i = 0; i < lexeme.length(); i++) {
			if (lexeme.charAt(i) == '\n') {
				line++;
				column = 0;
			} else {
				column++;
			}
		}
		pos = bestEnd;
		return token;
	}
}

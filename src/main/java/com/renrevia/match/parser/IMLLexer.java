package com.renrevia.match.parser;

import antlr.CommonToken;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.TokenStreamIOException;
import antlr.TokenStreamRecognitionException;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

/**
 * Lexer for IML queries, feeding IMLParser with the token numbers of IMLParserTokenTypes.
 * <ul>
 * <li>upper-case keywords (OR, IS, ISNT, WITHOUT, OVERLAP, NOOVERLAP, OPENCLASS, WORD, BEGIN, END,
 * TITLES, DOC, SECTION, SENT, NEAR, TITLE, REFERENCE, SUBTITLE, FACET, ATTRIBUTE, CHARMATCH, META,
 * AND) are literals, matched with case;</li>
 * <li>other words are CAPS when they start upper case and have no lower-case letter (macro calls
 * and variable names), else IDENT (stems); "#NAME" is a LABEL (text without '#');</li>
 * <li>'stem' is SSTRING and "form" is STRING (text keeps its quotes; a backslash escapes the next
 * character and is dropped); &lt;synset&gt; is SYNSET, [cluster] is CLUSTER and {vil} is VIL,
 * their text without the brackets;</li>
 * <li>$n is MACROARG, $* is MACROSTAR; ( ) - = , * + are LPAREN RPAREN DASH EQUALS COMMA SPLAT
 * PLUS; '_' right after NEAR is UNDERSCORE;</li>
 * <li>a digit run is INT after NEAR_, after '-' or where "(n-" opens a range; elsewhere it is a
 * word (IDENT);</li>
 * <li>white space and block comments are skipped.</li>
 * </ul>
 */
public class IMLLexer implements TokenStream, IMLParserTokenTypes {

	/**
	 * The keyword table is taken from the parser's quoted token names: the name "\"OR\"" maps the
	 * key OR to its index, which is its token type.
	 */
	private static final Map literals = new HashMap();

	static {
		String[] names = IMLParser._tokenNames;
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			// Requiring more than two characters skips a bare pair of quotes.
			if (name.length() > 2 && name.startsWith("\"") && name.endsWith("\"")) {
				literals.put(name.substring(1, name.length() - 1), Integer.valueOf(i));
			}
		}
	}

	private final Reader reader;
	private String input;
	private int pos;
	private int line = 1;
	private int column = 1;
	/**
	 * Type of the previous token. It decides whether '_' is allowed and whether a digit run is an
	 * INT.
	 */
	private int lastType = Token.INVALID_TYPE;

	public IMLLexer(Reader reader) {
		this.reader = reader;
	}

	public Token nextToken() throws TokenStreamException {
		if (input == null) {
			// The whole input is read once, on the first call.
			input = readAll();
		}
		skipWhiteSpaceAndComments();
		int startLine = line;
		int startColumn = column;
		if (pos >= input.length()) {
			// Every call past the end returns EOF again.
			return token(Token.EOF_TYPE, "", startLine, startColumn);
		}
		char c = input.charAt(pos);
		int type;
		String text;
		switch (c) {
		case '(':
			advance(1);
			type = LPAREN;
			text = "(";
			break;
		case ')':
			advance(1);
			type = RPAREN;
			text = ")";
			break;
		case '-':
			advance(1);
			type = DASH;
			text = "-";
			break;
		case '=':
			advance(1);
			type = EQUALS;
			text = "=";
			break;
		case ',':
			advance(1);
			type = COMMA;
			text = ",";
			break;
		case '*':
			advance(1);
			type = SPLAT;
			text = "*";
			break;
		case '+':
			advance(1);
			type = PLUS;
			text = "+";
			break;
		case '_':
			// NEAR_5 lexes as NEAR, UNDERSCORE, INT, because word() stops at '_' after "NEAR".
			if (lastType != NEAR) {
				throw error("'_' is only allowed after NEAR", startLine, startColumn);
			}
			advance(1);
			type = UNDERSCORE;
			text = "_";
			break;
		case '\'':
			type = SSTRING;
			// quoted() and the other reading helpers advance pos themselves.
			text = quoted('\'', startLine, startColumn);
			break;
		case '"':
			type = STRING;
			text = quoted('"', startLine, startColumn);
			break;
		case '<':
			type = SYNSET;
			text = enclosed('<', '>', startLine, startColumn);
			break;
		case '[':
			type = CLUSTER;
			text = enclosed('[', ']', startLine, startColumn);
			break;
		case '{':
			type = VIL;
			text = vil(startLine, startColumn);
			break;
		case '$':
			if (pos + 1 < input.length() && input.charAt(pos + 1) == '*') {
				advance(2);
				type = MACROSTAR;
				text = "$*";
			} else {
				int end = pos + 1;
				while (end < input.length() && Character.isDigit(input.charAt(end))) {
					end++;
				}
				if (end == pos + 1) {
					throw error("'$' must be followed by an argument number or '*'", startLine, startColumn);
				}
				text = input.substring(pos, end);
				advance(end - pos);
				type = MACROARG;
			}
			break;
		case '#':
			text = word(pos + 1);
			if (text.length() == 0) {
				throw error("'#' must be followed by a label name", startLine, startColumn);
			}
			// wordLength counts escaping backslashes, so it can exceed the text length: for "#a\b"
			// the label is "ab" and four characters are consumed.
			advance(1 + wordLength);
			type = LABEL;
			break;
		default:
			// A backslash starts a word only when a character follows it.
			if (!isWordChar(c) && !(c == '\\' && pos + 1 < input.length())) {
				throw error("unexpected character '" + c + "'", startLine, startColumn);
			}
			text = word(pos);
			// Advancing before wordType() matters, because nextNonSpace() reads from pos, which
			// must already be past the digits.
			advance(wordLength);
			type = wordType(text);
			break;
		}
		lastType = type;
		return token(type, text, startLine, startColumn);
	}

	/**
	 * Keyword, INT, CAPS or IDENT for a word already read; a digit run is an INT only where the
	 * parser expects a number.
	 */
	private int wordType(String text) {
		Integer literal = (Integer) literals.get(text);
		if (literal != null) {
			return literal.intValue();
		}
		// In "(2-4)", 2 is an INT (LPAREN, then '-') and 4 is an INT (after DASH); a lone "(2)"
		// keeps 2 an IDENT.
		if (isDigits(text) && (lastType == UNDERSCORE || lastType == DASH
				|| (lastType == LPAREN && nextNonSpace() == '-'))) {
			return INT;
		}
		// Digits do not break CAPS: "A1" is CAPS, while "Ab" is IDENT.
		if (Character.isUpperCase(text.charAt(0))) {
			for (int i = 0; i < text.length(); i++) {
				if (Character.isLowerCase(text.charAt(i))) {
					return IDENT;
				}
			}
			return CAPS;
		}
		return IDENT;
	}

	private static boolean isDigits(String text) {
		for (int i = 0; i < text.length(); i++) {
			if (!Character.isDigit(text.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	private static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || Character.getType(c) == Character.NON_SPACING_MARK
				|| Character.getType(c) == Character.COMBINING_SPACING_MARK;
	}

	/**
	 * A word is a run of letters and digits. A backslash takes the next character into the word
	 * as it is (the escaping VIL's STRING(ESCAPE=...) writes); '_' joins word characters except
	 * after "NEAR", where it is the proximity marker; an apostrophe, hyphen or period between a
	 * letter and a letter or digit stays inside the word ("don't", "e-mail").
	 */
	private String word(int from) {
		StringBuffer sb = new StringBuffer();
		int end = from;
		while (end < input.length()) {
			char c = input.charAt(end);
			char next = end + 1 < input.length() ? input.charAt(end + 1) : '\0';
			if (isWordChar(c)) {
				sb.append(c);
				end++;
			} else if (c == '\\' && end + 1 < input.length()) {
				sb.append(next);
				end += 2;
			} else if (c == '_' && sb.length() > 0 && isWordChar(next) && !sb.toString().equals("NEAR")) {
				sb.append(c);
				end++;
			} else if ((c == '\'' || c == '-' || c == '.') && sb.length() > 0
					&& Character.isLetter(input.charAt(end - 1)) && Character.isLetterOrDigit(next)) {
				sb.append(c);
				end++;
			} else {
				break;
			}
		}
		// Set as a side effect; callers read it right after word() returns.
		wordLength = end - from;
		return sb.toString();
	}

	/** Characters of input the last word() call read (escapes count two). */
	private int wordLength;

	private char nextNonSpace() {
		int i = pos;
		// Only white space is skipped here, not comments.
		while (i < input.length() && Character.isWhitespace(input.charAt(i))) {
			i++;
		}
		return i < input.length() ? input.charAt(i) : '\0';
	}

	/**
	 * Reads a quoted string; the token text keeps the quotes and drops escaping backslashes.
	 */
	private String quoted(char quote, int startLine, int startColumn) throws TokenStreamException {
		StringBuffer sb = new StringBuffer();
		sb.append(quote);
		int i = pos + 1;
		while (true) {
			if (i >= input.length()) {
				throw error("unterminated string", startLine, startColumn);
			}
			char c = input.charAt(i);
			// A backslash that is the last character is kept as text, and the string then fails as
			// unterminated.
			if (c == '\\' && i + 1 < input.length()) {
				sb.append(input.charAt(i + 1));
				i += 2;
			} else if (c == quote) {
				i++;
				break;
			} else {
				sb.append(c);
				i++;
			}
		}
		sb.append(quote);
		advance(i - pos);
		return sb.toString();
	}

	private String enclosed(char open, char close, int startLine, int startColumn) throws TokenStreamException {
		// No nesting or escapes: the first closing character ends the token, so "<a>b>" gives "a".
		int end = input.indexOf(close, pos + 1);
		if (end < 0) {
			throw error("missing '" + close + "' after '" + open + "'", startLine, startColumn);
		}
		String text = input.substring(pos + 1, end);
		advance(end + 1 - pos);
		return text;
	}

	/**
	 * A VIL directive runs to the matching '}', skipping braces inside its quoted strings.
	 */
	private String vil(int startLine, int startColumn) throws TokenStreamException {
		// Depth starts at 0 and the first character is '{', so the token ends at the brace that
		// brings depth back to 0.
		int depth = 0;
		boolean inString = false;
		for (int i = pos; i < input.length(); i++) {
			char c = input.charAt(i);
			if (inString) {
				if (c == '\\') {
					// Skips the escaped character so an escaped quote does not end the string.
					i++;
				} else if (c == '"') {
					inString = false;
				}
			} else if (c == '"') {
				inString = true;
			} else if (c == '{') {
				depth++;
			} else if (c == '}') {
				depth--;
				if (depth == 0) {
					String text = input.substring(pos + 1, i);
					advance(i + 1 - pos);
					return text;
				}
			}
		}
		throw error("missing '}' after '{'", startLine, startColumn);
	}

	private void skipWhiteSpaceAndComments() throws TokenStreamException {
		while (pos < input.length()) {
			char c = input.charAt(pos);
			if (Character.isWhitespace(c)) {
				advance(1);
			} else if (c == '/' && input.startsWith("/*", pos)) {
				int end = input.indexOf("*/", pos + 2);
				if (end < 0) {
					throw error("unterminated comment", line, column);
				}
				advance(end + 2 - pos);
			} else {
				break;
			}
		}
	}

	private void advance(int n) {
		for (int i = 0; i < n; i++) {
			// Lines and columns count from 1, and a newline resets the column.
			if (input.charAt(pos++) == '\n') {
				line++;
				column = 1;
			} else {
				column++;
			}
		}
	}

	private String readAll() throws TokenStreamException {
		StringBuffer sb = new StringBuffer();
		char[] buf = new char[1024];
		try {
			int n;
			while ((n = reader.read(buf)) > 0) {
				sb.append(buf, 0, n);
			}
		} catch (IOException e) {
			throw new TokenStreamIOException(e);
		}
		return sb.toString();
	}

	private static Token token(int type, String text, int line, int column) {
		CommonToken t = new CommonToken(type, text);
		t.setLine(line);
		t.setColumn(column);
		return t;
	}

	private static TokenStreamException error(String message, int line, int column) {
		// Errors report where the token began, not where reading stopped.
		return new TokenStreamRecognitionException(new RecognitionException(message, null, line, column));
	}
}

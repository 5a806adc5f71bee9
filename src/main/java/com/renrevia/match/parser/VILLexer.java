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
 * Lexer for VIL directives, feeding VILParser with the token numbers of VILParserTokenTypes.
 * <ul>
 * <li>"->", "||", "|" and ";" are FUNC_OP;</li>
 * <li>"text" is STRING and &lt;synset&gt; is SYNSET, their text without the quotes or brackets (a
 * backslash escapes the next character of a string);</li>
 * <li>$n is MACROARG; ( ) , = - * are LPAREN RPAREN COMMA EQUALS DASH SPLAT; a digit run is
 * INT;</li>
 * <li>TRUE, FALSE, UP, DOWN, DROP and ALL are literals; other names (letters, digits, '_', '.',
 * and a leading '#' for labels) are IDENT;</li>
 * <li>white space is skipped.</li>
 * </ul>
 */
public class VILLexer implements TokenStream, VILParserTokenTypes {

	/**
	 * Maps literal text (a quoted parser token name with its quotes stripped) to the token number,
	 * which is its index in the name array.
	 */
	private static final Map literals = new HashMap();

	static {
		String[] names = VILParser._tokenNames;
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			// Names without surrounding double quotes, or with nothing between the quotes, are not
			// literals.
			if (name.length() > 2 && name.startsWith("\"") && name.endsWith("\"")) {
				literals.put(name.substring(1, name.length() - 1), Integer.valueOf(i));
			}
		}
	}

	private final Reader reader;
	/**
	 * The whole directive, null until the first nextToken() call.
	 */
	private String input;
	private int pos;
	private int column = 1;

	public VILLexer(Reader reader) {
		this.reader = reader;
	}

	public Token nextToken() throws TokenStreamException {
		if (input == null) {
			input = readAll();
		}
		while (pos < input.length() && Character.isWhitespace(input.charAt(pos))) {
			pos++;
		}
		// Lines are not tracked, so a directive that spans newlines reports its offset from the
		// start as the column.
		column = pos + 1;
		// Once the input is used up, every further call returns EOF again.
		if (pos >= input.length()) {
			return token(Token.EOF_TYPE, "");
		}
		char c = input.charAt(pos);
		switch (c) {
		case '(':
			pos++;
			return token(LPAREN, "(");
		case ')':
			pos++;
			return token(RPAREN, ")");
		case ',':
			pos++;
			return token(COMMA, ",");
		case '=':
			pos++;
			return token(EQUALS, "=");
		case '*':
			pos++;
			return token(SPLAT, "*");
		case ';':
			pos++;
			return token(FUNC_OP, ";");
		case '-':
			// A '-' directly followed by '>' becomes a single FUNC_OP; otherwise it is a lone
			// DASH.
			if (input.startsWith("->", pos)) {
				pos += 2;
				return token(FUNC_OP, "->");
			}
			pos++;
			return token(DASH, "-");
		case '|':
			// "||" is taken whole rather than as two "|" tokens; both are FUNC_OP and differ only
			// in their text.
			if (input.startsWith("||", pos)) {
				pos += 2;
				return token(FUNC_OP, "||");
			}
			pos++;
			return token(FUNC_OP, "|");
		case '"':
			return token(STRING, string());
		case '<': {
			// The synset ends at the first '>', with no nesting or escapes, so "<a>" yields "a".
			int end = input.indexOf('>', pos + 1);
			if (end < 0) {
				throw error("missing '>' after '<'");
			}
			String text = input.substring(pos + 1, end);
			pos = end + 1;
			return token(SYNSET, text);
		}
		case '$': {
			int end = pos + 1;
			while (end < input.length() && Character.isDigit(input.charAt(end))) {
				end++;
			}
			// A '$' with no digits after it, such as "$x", is an error; "$12" yields the text
			// "$12" with the dollar kept.
			if (end == pos + 1) {
				throw error("'$' must be followed by an argument number");
			}
			String text = input.substring(pos, end);
			pos = end;
			return token(MACROARG, text);
		}
		default:
			if (Character.isDigit(c)) {
				int end = pos;
				while (end < input.length() && Character.isDigit(input.charAt(end))) {
					end++;
				}
				// A digit run is INT only when no name character follows it: "12)" gives INT "12",
				// but "12ab" and "3.5" fall through and become one IDENT each, since '.' is a name
				// character.
				if (end == input.length() || !isNameChar(input.charAt(end))) {
					String text = input.substring(pos, end);
					pos = end;
					return token(INT, text);
				}
			}
			// A '#' starts a name only when a name character follows it, and the '#' stays in the
			// text; a lone '#' falls to the error below.
			if (isNameChar(c) || (c == '#' && pos + 1 < input.length() && isNameChar(input.charAt(pos + 1)))) {
				int end = pos + 1;
				while (end < input.length() && isNameChar(input.charAt(end))) {
					end++;
				}
				String text = input.substring(pos, end);
				pos = end;
				// The literal lookup is case-sensitive, so "true" is an IDENT.
				Integer literal = (Integer) literals.get(text);
				return token(literal != null ? literal.intValue() : IDENT, text);
			}
			throw error("unexpected character '" + c + "'");
		}
	}

	private static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '.';
	}

	/**
	 * pos is at the opening quote. A backslash is dropped and the character after it kept, so
	 * "a\"b" yields a"b. A backslash as the last character is kept as text and then ends in the
	 * unterminated error. On return, pos is past the closing quote.
	 */
	private String string() throws TokenStreamException {
		StringBuffer sb = new StringBuffer();
		int i = pos + 1;
		while (true) {
			if (i >= input.length()) {
				throw error("unterminated string");
			}
			char c = input.charAt(i);
			if (c == '\\' && i + 1 < input.length()) {
				sb.append(input.charAt(i + 1));
				i += 2;
			} else if (c == '"') {
				break;
			} else {
				sb.append(c);
				i++;
			}
		}
		pos = i + 1;
		return sb.toString();
	}

	private String readAll() throws TokenStreamException {
		StringBuffer sb = new StringBuffer();
		char[] buf = new char[1024];
		try {
			int n;
			// Reading stops at the first read count that is not positive.
			while ((n = reader.read(buf)) > 0) {
				sb.append(buf, 0, n);
			}
		} catch (IOException e) {
			throw new TokenStreamIOException(e);
		}
		return sb.toString();
	}

	private Token token(int type, String text) {
		CommonToken t = new CommonToken(type, text);
		t.setLine(1);
		t.setColumn(column);
		return t;
	}

	private TokenStreamException error(String message) {
		return new TokenStreamRecognitionException(new RecognitionException(message, null, 1, column));
	}
}

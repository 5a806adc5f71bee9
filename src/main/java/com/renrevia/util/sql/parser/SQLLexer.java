package com.renrevia.util.sql.parser;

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
 * Lexer of the SQL subset read by SQLParser, giving the token numbers of SQLParserTokenTypes.
 * <ul>
 * <li>keywords (any case): select distinct from where order by limit desc asc max min avg
 * count sum floor ceiling as between and or currentyear currentmonth currentday
 * currentquarter null like is not;</li>
 * <li>IDENTIFIER: a letter or '_' followed by letters, digits, '_' or '.' (e.g. t.symbol);</li>
 * <li>INT_CONST (digits) and DOUBLE_CONST (digits with a '.' or an exponent, e.g. .25, 1.5e3);</li>
 * <li>STRING_CONST: text in single or double quotes, the quotes included in the token text;
 * inside, a backslash escapes the next character and a doubled quote stands for one (both are
 * kept as written);</li>
 * <li>operators &lt; &gt; &lt;= &gt;= = &lt;&gt; != * + - / and ( ) ,;</li>
 * <li>white space separates tokens and is skipped.</li>
 * </ul>
 * Any other character is a lexical error (a TokenStreamRecognitionException).
 */
public class SQLLexer implements TokenStream, SQLParserTokenTypes
{

	/**
	 * Keys are lower case and looked up with the lowercased word, so keywords match in any case
	 * and are never IDENTIFIER tokens.
	 */
	private static final Map literals = new HashMap();

	static
	{
		literals.put("select", Integer.valueOf(SELECT));
		literals.put("distinct", Integer.valueOf(DISTINCT));
		literals.put("from", Integer.valueOf(FROM));
		literals.put("where", Integer.valueOf(WHERE));
		literals.put("order", Integer.valueOf(ORDER));
		literals.put("by", Integer.valueOf(BY));
		literals.put("limit", Integer.valueOf(LIMIT));
		literals.put("desc", Integer.valueOf(DESC));
		literals.put("asc", Integer.valueOf(ASC));
		literals.put("max", Integer.valueOf(MAX));
		literals.put("min", Integer.valueOf(MIN));
		literals.put("avg", Integer.valueOf(AVG));
		literals.put("count", Integer.valueOf(COUNT));
		literals.put("sum", Integer.valueOf(SUM));
		literals.put("floor", Integer.valueOf(FLOOR));
		literals.put("ceiling", Integer.valueOf(CEILING));
		literals.put("as", Integer.valueOf(AS));
		literals.put("between", Integer.valueOf(BETWEEN));
		literals.put("and", Integer.valueOf(AND));
		literals.put("or", Integer.valueOf(OR));
		literals.put("currentyear", Integer.valueOf(CUR_YEAR));
		literals.put("currentmonth", Integer.valueOf(CUR_MONTH));
		literals.put("currentday", Integer.valueOf(CUR_DAY));
		literals.put("currentquarter", Integer.valueOf(CUR_QTR));
		literals.put("null", Integer.valueOf(NULL_CONST));
		literals.put("like", Integer.valueOf(OP_LIKE));
		literals.put("is", Integer.valueOf(IS));
		literals.put("not", Integer.valueOf(NOT));
	}

	private final Reader in;

	/** The next character, -2 when not read yet, -1 at the end. */
	private int la = -2;

	private int line = 1;

	private int column = 1;

	private String filename;

	public SQLLexer(Reader in)
	{
		this.in = in;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	private int peek() throws IOException
	{
		if (la == -2)
		{
			la = in.read();
		}
		return la;
	}

	private int consume(StringBuffer text) throws IOException
	{
		int c = peek();
		// Clearing the buffer makes the next peek read a new character; -2 cannot be returned by
		// read().
		la = -2;
		// A newline starts the next line at column 1; end of input leaves the position where it
		// is.
		if (c == '\n')
		{
			line++;
			column = 1;
		}
		else if (c != -1)
		{
			column++;
		}
		if (c != -1 && text != null)
		{
			text.append((char)c);
		}
		return c;
	}

	private TokenStreamException error(String msg, int l, int col)
	{
		return new TokenStreamRecognitionException(new RecognitionException(msg, filename, l, col));
	}

	private static boolean isIdentStart(int c)
	{
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_';
	}

	private static boolean isIdentPart(int c)
	{
		return isIdentStart(c) || (c >= '0' && c <= '9') || c == '.';
	}

	private static boolean isDigit(int c)
	{
		return c >= '0' && c <= '9';
	}

	public Token nextToken() throws TokenStreamException
	{
		try
		{
			while (Character.isWhitespace((char)peek()) && peek() != -1)
			{
				consume(null);
			}
			int l = line;
			int col = column;
			int c = peek();
			if (c == -1)
			{
				// la stays -1, so every later call returns EOF again without reading.
				return token(Token.EOF_TYPE, null, l, col);
			}
			StringBuffer text = new StringBuffer();
			if (isIdentStart(c))
			{
				// '.' is an identifier character, so "t.symbol" is one IDENTIFIER and a dot after
				// a name never becomes a token of its own.
				while (isIdentPart(peek()))
				{
					consume(text);
				}
				String s = text.toString();
				// The whole word is looked up, so "selectx" or "t.from" is an IDENTIFIER.
				Integer type = (Integer)literals.get(s.toLowerCase());
				return token((type != null) ? type.intValue() : IDENTIFIER, s, l, col);
			}
			// Identifiers are tried first, so "e5" is an IDENTIFIER; a leading '.' such as ".25"
			// is read as a number.
			if (isDigit(c) || c == '.')
			{
				return number(text, l, col);
			}
			if (c == '\'' || c == '"')
			{
				return string(text, (char)c, l, col);
			}
			// The character is consumed before the switch so that text holds it; an unknown
			// character is consumed too before the error.
			consume(text);
			switch (c)
			{
				case '(':
					return token(LPAREN, text.toString(), l, col);
				case ')':
					return token(RPAREN, text.toString(), l, col);
				case ',':
					return token(COMMA, text.toString(), l, col);
				case '*':
					return token(TIMES, text.toString(), l, col);
				case '+':
					return token(PLUS, text.toString(), l, col);
				// Numbers never carry a sign: "-5" is MINUS followed by INT_CONST.
				case '-':
					return token(MINUS, text.toString(), l, col);
				case '/':
					return token(DIVIDE, text.toString(), l, col);
				case '=':
					return token(OP_EQ, text.toString(), l, col);
				case '<':
					// The two-character operators are tried first; "<" followed by anything else
					// leaves that character for the next token.
					if (peek() == '=')
					{
						consume(text);
						return token(OP_LTE, text.toString(), l, col);
					}
					if (peek() == '>')
					{
						consume(text);
						return token(OP_NE, text.toString(), l, col);
					}
					return token(OP_LT, text.toString(), l, col);
				case '>':
					if (peek() == '=')
					{
						consume(text);
						return token(OP_GTE, text.toString(), l, col);
					}
					return token(OP_GT, text.toString(), l, col);
				// A lone '!' is an error; "!=" gives the same OP_NE token as "<>".
				case '!':
					if (peek() == '=')
					{
						consume(text);
						return token(OP_NE, text.toString(), l, col);
					}
					break;
				default:
					break;
			}
			throw error("unexpected char: '" + (char)c + "'", l, col);
		}
		catch (IOException ex)
		{
			throw new TokenStreamIOException(ex);
		}
	}

	/**
	 * digits [. digits] [exponent] or . digits [exponent]: INT_CONST when there is neither a
	 * point nor an exponent, else DOUBLE_CONST.
	 */
	private Token number(StringBuffer text, int l, int col) throws IOException, TokenStreamException
	{
		boolean isDouble = false;
		while (isDigit(peek()))
		{
			consume(text);
		}
		if (peek() == '.')
		{
			isDouble = true;
			consume(text);
			while (isDigit(peek()))
			{
				consume(text);
			}
		}
		// Only a point without digits on either side is rejected; "5." is accepted as
		// DOUBLE_CONST.
		if (text.length() == 1 && text.charAt(0) == '.')
		{
			throw error("unexpected char: '.'", l, col);
		}
		// The exponent needs at least one digit after its optional sign: "1.5e3" and "2e-4" are
		// accepted, "2e" and "2e+" fail.
		if (peek() == 'e' || peek() == 'E')
		{
			isDouble = true;
			consume(text);
			if (peek() == '+' || peek() == '-')
			{
				consume(text);
			}
			if (!isDigit(peek()))
			{
				throw error("bad number: " + text, l, col);
			}
			while (isDigit(peek()))
			{
				consume(text);
			}
		}
		// Examples: "12" is INT_CONST; "1.2.3" gives DOUBLE_CONST "1.2", then DOUBLE_CONST ".3" on
		// the next call.
		return token(isDouble ? DOUBLE_CONST : INT_CONST, text.toString(), l, col);
	}

	private Token string(StringBuffer text, char quote, int l, int col) throws IOException, TokenStreamException
	{
		consume(text);
		while (true)
		{
			int c = peek();
			if (c == -1)
			{
				// The reported position is that of the opening quote.
				throw error("unterminated string", l, col);
			}
			consume(text);
			if (c == '\\')
			{
				// The escaped character is kept as written, so a backslash before the quote keeps
				// the string open.
				if (consume(text) == -1)
				{
					throw error("unterminated string", l, col);
				}
			}
			else if (c == quote)
			{
				// A doubled quote stays in the text as two quotes, e.g. 'it''s' is one token; the
				// other quote kind needs no escape inside.
				if (peek() == quote)
				{
					consume(text);
				}
				else
				{
					return token(STRING_CONST, text.toString(), l, col);
				}
			}
		}
	}

	private Token token(int type, String text, int l, int col)
	{
		CommonToken t = new CommonToken(type, text);
		t.setLine(l);
		t.setColumn(col);
		return t;
	}
}

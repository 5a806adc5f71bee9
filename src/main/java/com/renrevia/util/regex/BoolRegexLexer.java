package com.renrevia.util.regex;

import antlr.CommonToken;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.TokenStreamIOException;
import antlr.TokenStreamRecognitionException;

import java.io.IOException;
import java.io.Reader;

/**
 * Lexer of boolean regular expressions such as
 * <code>((".*a.*" OR ".*b.*") AND ".*c.*" AND (NOT ".*d.*"))</code>, giving the token
 * numbers of BoolRegexParserTokenTypes:
 * <ul>
 * <li>STRING: a pattern in double quotes, the quotes included in the token text; a backslash
 * escapes the next character (kept as written, so regex escapes pass through);</li>
 * <li>OR, AND, NOT: these words in any case;</li>
 * <li>LPAREN, RPAREN;</li>
 * <li>white space separates tokens and is skipped.</li>
 * </ul>
 * Any other input is a lexical error (a TokenStreamRecognitionException).
 */
public class BoolRegexLexer implements TokenStream, BoolRegexParserTokenTypes
{

	private final Reader in;

	/** The next character, -2 when not read yet, -1 at the end. */
	private int la = -2;

	private int line = 1;

	private int column = 1;

	private String filename;

	public BoolRegexLexer(Reader in)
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
			// At most one character is read ahead; -2 can mark an empty buffer because read()
			// never returns it.
			la = in.read();
		}
		return la;
	}

	private int consume(StringBuffer text) throws IOException
	{
		int c = peek();
		// Clearing the buffer makes the next peek read a new character.
		la = -2;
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

	public Token nextToken() throws TokenStreamException
	{
		try
		{
			// Skipping white space first makes l and col point at the token's first character.
			while (peek() != -1 && Character.isWhitespace((char)peek()))
			{
				consume(null);
			}
			int l = line;
			int col = column;
			int c = peek();
			StringBuffer text = new StringBuffer();
			if (c == -1)
			{
				// la stays -1, so every later call returns EOF again without reading.
				return token(Token.EOF_TYPE, null, l, col);
			}
			if (c == '(')
			{
				consume(text);
				return token(LPAREN, text.toString(), l, col);
			}
			if (c == ')')
			{
				consume(text);
				return token(RPAREN, text.toString(), l, col);
			}
			if (c == '"')
			{
				consume(text);
				while (true)
				{
					int d = consume(text);
					if (d == -1)
					{
						// The reported position is that of the opening quote.
						throw error("unterminated string", l, col);
					}
					if (d == '\\')
					{
						// The escaped character is kept as written, so a backslash-quote pair does
						// not end the string; a backslash as the last character leaves it
						// unterminated.
						if (consume(text) == -1)
						{
							throw error("unterminated string", l, col);
						}
					}
					else if (d == '"')
					{
						return token(STRING, text.toString(), l, col);
					}
				}
			}
			if (Character.isLetter((char)c))
			{
				// Letters and digits are taken together, so "or1" is one unknown word and an
				// error, not OR followed by 1.
				while (peek() != -1 && Character.isLetterOrDigit((char)peek()))
				{
					consume(text);
				}
				String word = text.toString();
				if (word.equalsIgnoreCase("or"))
				{
					return token(OR, word, l, col);
				}
				if (word.equalsIgnoreCase("and"))
				{
					return token(AND, word, l, col);
				}
				if (word.equalsIgnoreCase("not"))
				{
					return token(NOT, word, l, col);
				}
				throw error("unexpected word: " + word + " (patterns go in double quotes)", l, col);
			}
			throw error("unexpected char: '" + (char)c + "'", l, col);
		}
		catch (IOException ex)
		{
			throw new TokenStreamIOException(ex);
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

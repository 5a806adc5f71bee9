package com.renrevia.workbench.language.highlight;

import com.renrevia.workbench.gui.syntax.EKLexer;
import com.renrevia.workbench.gui.syntax.EKToken;

class FacetRestrictionLexer implements EKLexer
{
	private EKToken token(int kind, String lexeme) {
         return new EKToken(kind, yyline, yycolumn, lexeme) ;
    }
	
	public static final int YYEOF = -1;

	private static final int YY_BUFFERSIZE = 16384;

	public static final int YYINITIAL = 0;

	private static final String yycmap_packed = "\t\0\1\1\1\40\2\0\1\1\22\0\1\1\1\0\1\44\1\27"
			+ "\2\30\1\0\1\46\1\41\1\43\1\33\1\0\1\50\1\42\1\51"
			+ "\1\37\12\2\1\35\1\0\1\31\1\45\1\32\2\0\1\17\1\21"
			+ "\1\24\1\23\1\15\1\24\1\22\1\11\1\5\2\24\1\16\1\24"
			+ "\1\13\1\3\1\20\1\24\1\4\1\6\1\10\1\12\1\14\1\7"
			+ "\3\24\1\0\1\47\1\0\1\35\1\36\1\0\32\24\1\25\1\0"
			+ "\1\26\1\34\uff81\0";

	private static final char[] yycmap = yy_unpack_cmap(yycmap_packed);

	private static final int[] yy_rowMap = { 0, 42, 84, 126, 168, 210, 252,
			294, 336, 378, 420, 462, 504, 546, 42, 588, 630, 42, 42, 672, 714,
			42, 42, 126, 756, 798, 840, 882, 924, 966, 1008, 420, 42, 462,
			1050, 546, 1092, 630, 1134, 1176, 1218, 1260, 1302, 1344, 1386,
			1428, 1470, 126, 1512, 42, 1554, 1218, 42, 1596, 1638, 1680, 42,
			1722, 1764, 1806 };

	private static final String yy_packed0 = "\u0001\u0002\u0001\u0003\u0001\u0004\u0001\u0005\u0001\u0004\u0001\u0006\u0001\u0004\u0001\u0007\u0001\b\u0004\u0004\u0001\t\u0003\u0004\u0001\n\u0003\u0004\u0001\u000b\u0001\u0002\u0001\f\u0001\u0002\u0001\r\u0001\u000e\u0001\u000f\u0001\u000e\u0002\u0002\u0001\u0010\u0001\u0003\u0001\u0011\u0001\u0002\u0001\u0012\u0001\u0013\u0001\u0014\u0001\u0015\u0001\u0002\u0001\u0016\u0001\u0017+\0\u0001\u0003\u001e\0\u0001\u0003\u000b\0\u0013\u0004\u0017\0\u0002\u0004\u0001\u0018\u0007\u0004\u0001\u0019\b\u0004\u0017\0\u0004\u0004\u0001\u001a\u000e\u0004\u0017\0\u0001\u0004\u0001\u001b\u0001\u0004\u0001\u001c\u000f\u0004\u0017\0\u0007\u0004\u0001\u001d\u000b\u0004\u0017\0\t\u0004\u0001\u001e\t\u0004\u0017\0\u000b\u0004\u0001\u001f\u0007\u0004\u0015\0\u0016 \u0001!\u0013 \u0002\0\u0013\"\u0003\0\u0001\"\u0005\0\u0001\"\u0003\0\u0001\"\t\0\u0013#\u0005\0\u0001$\u0001\u000f\u0001\0\u0002#\u0003\0\u0001#\u0006\0\u0001#\u001b\0\u0001\u000f)\0\u0001%\u0010\0\u0001&\u001f\0\u0001'\t\0\u0013(\u0002\0\u0001)\u0012\0&*\u0001\0\u0001+\u0002*\u0002\0\u000b\u0004\u0001,\u0007\u0004\u0017\0\t\u0004\u0001-\t\u0004\u0017\0\u0002\u0004\u0001\u001e\u0010\u0004\u0017\0\u0006\u0004\u0001.\f\u0004\u0017\0\u0003\u0004\u0001/\u000f\u0004\u0017\0\u0011\u0004\u00010\u0001\u0004\u0017\0\u0010\u0004\u00011\u0002\u0004\u0017\0\u0013#\u0005\0\u00012\u0002\0\u0002#\u0003\0\u0001#\u0006\0\u0001#\u001b%\u00013\u000e%\u0002\0\u0001' \0\u0001\u000f\b\0\u0013(\u0017\0\u00134\u0003\0\u00014\u0005\0\u00014\u0003\0\u00014\u0007\0&*\u00015\u0001+\"*\u0001\0\t*\u0002\0\u0002\u0004\u00016\u0010\u0004\u0017\0\u0006\u0004\u0001\u0018\f\u0004\u0017\0\u0007\u0004\u00017\u000b\u0004\u0017\0\u0004\u0004\u00010\u000e\u0004\u0017\0\u0003\u0004\u00018\u000f\u0004\u0015\0\u001b%\u00013\u0003%\u00019\n%\u0002\0\f\u0004\u0001:\u0006\u0004\u0017\0\u0001\u0004\u0001;\u0011\u0004\u0017\0\t\u0004\u00010\t\u0004\u0017\0\r\u0004\u0001<\u0005\u0004\u0017\0\b\u0004\u0001-\n\u0004\u0017\0\u000e\u0004\u0001\u0018\u0004\u0004\u0015\0";

	private static final int[] yytrans = yy_unpack();

	private static final int YY_UNKNOWN_ERROR = 0;
	private static final int YY_ILLEGAL_STATE = 1;
	private static final int YY_NO_MATCH = 2;
	private static final int YY_PUSHBACK_2BIG = 3;

	private static final String[] YY_ERROR_MSG = {
			"Unkown internal scanner error",
			"Internal error: unknown state",
			"Error: could not match input",
			"Error: pushback value was too large" };

	private static final byte[] YY_ATTRIBUTE = {
			1, 9, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 9, 1,
			1, 9, 9, 1, 1, 9, 9, 1, 1, 1, 1, 1, 1, 1, 1, 0,
			9, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 1, 1, 1, 1,
			1, 9, 0, 1, 9, 1, 1, 1, 9, 1, 1, 1 };

	/** the input device */
	private java.io.Reader yy_reader;

	/** the current state of the DFA */
	private int yy_state;

	/** the current lexical state */
	private int yy_lexical_state = YYINITIAL;

	/**
	 * this buffer contains the current text to be matched and is the source of
	 * the yytext() string
	 */
	private char yy_buffer[] = new char[YY_BUFFERSIZE];

	/** the textposition at the last accepting state */
	private int yy_markedPos;

	/** the textposition at the last state to be included in yytext */
	private int yy_pushbackPos;

	/** the current text position in the buffer */
	private int yy_currentPos;

	/** startRead marks the beginning of the yytext() string in the buffer */
	private int yy_startRead;

	/**
	 * endRead marks the last character in the buffer, that has been read from
	 * input
	 */
	private int yy_endRead;

	/** number of newlines encountered up to the start of the matched text */
	private int yyline;

	/** the number of characters up to the start of the matched text */
	private int yychar;

	/**
	 * the number of characters from the last newline up to the start of the
	 * matched text
	 */
	private int yycolumn;

	/** yy_atBOL == true <=> the scanner is currently at the beginning of a line */
	private boolean yy_atBOL = true;

	/** yy_atEOF == true <=> the scanner is at the EOF */
	private boolean yy_atEOF;

	FacetRestrictionLexer(java.io.Reader in) {
		this.yy_reader = in;
	}

	FacetRestrictionLexer(java.io.InputStream in) {
		this(new java.io.InputStreamReader(in));
	}

	private static int[] yy_unpack() {
		int[] trans = new int[1848];
		int offset = 0;
		offset = yy_unpack(yy_packed0, offset, trans);
		return trans;
	}

	private static int yy_unpack(String packed, int offset, int[] trans) {
		int i = 0;
		int j = offset;
		int l = packed.length();
		while (i < l) {
			int count = packed.charAt(i++);
			int value = packed.charAt(i++);
			value--;
			do {
				trans[j++] = value;
			} while (--count > 0);
		}
		return j;
	}

	private static char[] yy_unpack_cmap(String packed) {
		char[] map = new char[0x10000];
		int i = 0;
		int j = 0;
		while (i < 126) {
			int count = packed.charAt(i++);
			char value = packed.charAt(i++);
			do {
				map[j++] = value;
			} while (--count > 0);
		}
		return map;
	}

	private boolean yy_refill() throws java.io.IOException {

		/* first: make room (if you can) */
		if (yy_startRead > 0) {
			System.arraycopy(yy_buffer, yy_startRead, yy_buffer, 0, yy_endRead
					- yy_startRead);

			/* translate stored positions */
			yy_endRead -= yy_startRead;
			yy_currentPos -= yy_startRead;
			yy_markedPos -= yy_startRead;
			yy_pushbackPos -= yy_startRead;
			yy_startRead = 0;
		}

		/* is the buffer big enough? */
		if (yy_currentPos >= yy_buffer.length) {
			/* if not: blow it up */
			char newBuffer[] = new char[yy_currentPos * 2];
			System.arraycopy(yy_buffer, 0, newBuffer, 0, yy_buffer.length);
			yy_buffer = newBuffer;
		}

		/* finally: fill the buffer with new input */
		int numRead = yy_reader.read(yy_buffer, yy_endRead, yy_buffer.length
				- yy_endRead);

		if (numRead < 0) {
			return true;
		} else {
			yy_endRead += numRead;
			return false;
		}
	}

	public final void yyclose() throws java.io.IOException {
		yy_atEOF = true;
		yy_endRead = yy_startRead;

		if (yy_reader != null)
			yy_reader.close();
	}

	public final void yyreset(java.io.Reader reader) throws java.io.IOException {
		yyclose();
		yy_reader = reader;
		yy_atBOL = true;
		yy_atEOF = false;
		yy_startRead = 0;
		yy_endRead = 0;
		yy_pushbackPos = 0;
		yy_markedPos = 0;
		yy_currentPos = 0;
		yycolumn = 0;
		yychar = 0;
		yyline = 0;
		yy_lexical_state = YYINITIAL;
	}

	public final int yystate() {
		return yy_lexical_state;
	}

	public final void yybegin(int newState) {
		yy_lexical_state = newState;
	}

	public final String yytext() {
		return (new String(yy_buffer, yy_startRead, yy_markedPos
				- yy_startRead));
	}

	public final char yycharat(int pos) {
		return yy_buffer[yy_startRead + pos];
	}

	public final int yylength() {
		return yy_markedPos - yy_startRead;
	}

	private void yy_ScanError(int errorCode) {
		String message;
		try {
			message = YY_ERROR_MSG[errorCode];
		} catch (ArrayIndexOutOfBoundsException e) {
			message = YY_ERROR_MSG[YY_UNKNOWN_ERROR];
		}

		throw new Error(message);
	}

	private void yypushback(int number) {
		if (number > yylength())
			yy_ScanError(YY_PUSHBACK_2BIG);

		yy_markedPos -= number;
	}

	public EKToken yylex() throws java.io.IOException {
		int yy_endRead_l = yy_endRead;
		char[] yy_buffer_l = yy_buffer;
		char[] yycmap_l = yycmap;

		int[] yytrans_l = yytrans;
		int[] yy_rowMap_l = yy_rowMap;
		byte[] yy_attr_l = YY_ATTRIBUTE;

		while (true) {
			int yy_markedPos_l = yy_markedPos;

			boolean yy_r = false;
			int yy_currentPos_l;
			for (yy_currentPos_l = yy_startRead; yy_currentPos_l < yy_markedPos_l; yy_currentPos_l++) {
				switch (yy_buffer_l[yy_currentPos_l]) {
				case '\u000B':
					yycolumn = 0;
					yy_r = false;
					yyline++;
					break;
				case '\u000C':
					yycolumn = 0;
					yy_r = false;
					yyline++;
					break;
				case '\u0085':
					yycolumn = 0;
					yy_r = false;
					yyline++;
					break;
				case '\u2028':
					yycolumn = 0;
					yy_r = false;
					yyline++;
					break;
				case '\u2029':
					yycolumn = 0;
					yy_r = false;
					yyline++;
					break;
				case '\r':
					yycolumn = 0;
					yy_r = true;
					yyline++;
					break;
				case '\n':
					if (yy_r) {
						yy_r = false;
					} else {
						yycolumn = 0;
						yyline++;
					}
					break;
				default:
					yy_r = false;
					yycolumn++;
				}
			}

			if (yy_r) {
				// peek one character ahead if it is \n (if we have counted one
				// line too much)
				boolean yy_peek;
				if (yy_markedPos_l < yy_endRead_l) {
					yy_peek = yy_buffer_l[yy_markedPos_l] == '\n';
				} else if (yy_atEOF) {
					yy_peek = false;
				} else {
					boolean eof = yy_refill();
					yy_markedPos_l = yy_markedPos;
					yy_buffer_l = yy_buffer;
					if (eof) {
						yy_peek = false;
					} else {
						yy_peek = yy_buffer_l[yy_markedPos_l] == '\n';
					}
				}
				if (yy_peek)
					yyline--;
			}
			int yy_action = -1;

			yy_startRead = yy_markedPos_l;

			yy_currentPos = yy_markedPos_l;

			yy_currentPos_l = yy_markedPos_l;

			int yy_startRead_l = yy_markedPos_l;

			yy_state = yy_lexical_state;

			int yy_input;
			while (true) {
				if (yy_currentPos_l < yy_endRead_l) {
					yy_input = yy_buffer_l[yy_currentPos_l++];
				} else if (yy_atEOF) {
					yy_input = YYEOF;
					break;
				} else {
					// store back cached positions
					yy_currentPos = yy_currentPos_l;
					yy_markedPos = yy_markedPos_l;
					boolean eof = yy_refill();
					// get translated positions and possibly new buffer
					yy_currentPos_l = yy_currentPos;
					yy_markedPos_l = yy_markedPos;
					yy_buffer_l = yy_buffer;
					yy_endRead_l = yy_endRead;
					if (eof) {
						yy_input = YYEOF;
						break;
					} else {
						yy_input = yy_buffer_l[yy_currentPos_l++];
					}
				}
				int yy_next = yytrans_l[yy_rowMap_l[yy_state]
						+ yycmap_l[yy_input]];
				if (yy_next == -1)
					break;
				yy_state = yy_next;

				int yy_attributes = yy_attr_l[yy_state];
				if ((yy_attributes & 1) == 1) {
					yy_action = yy_state;
					yy_markedPos_l = yy_currentPos_l;
					if ((yy_attributes & 8) == 8)
						break;
				}

			}

			// store back cached position
			yy_markedPos = yy_markedPos_l;

			switch (yy_action) {

			case 0:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 24:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 43:
			case 44:
			case 45:
			case 46:
			case 48:
			case 53:
			case 54:
			case 55:
			case 57:
			case 58:
			case 59: {
                   return token(6, yytext()); 
               }
			case 1:
			case 10:
			case 11:
			case 12:
			case 13:
			case 15:
			case 20: {
                   return token(100, yytext()); 
               }
			case 2: {
                   return token(99, yytext()); 
              }
			case 14: {
                   return token(5, yytext()); 
               }
			case 16:
			case 17: {
                   return token(2, yytext()); 
               }
			case 18: {
                   return token(6, yytext()); 
               }
			case 19:
			case 39: {
                   return token(7, yytext()); 
              }
			case 21: {
                   return token(4, yytext()); 
               }
			case 22: {
                   return token(1, yytext()); 
               }
			case 23:
			case 25: {
                   return token(0, yytext()); 
              }
			case 32: {
                   return token(9, yytext()); 
               }
			case 33: {
                   return token(10, yytext()); 
               }
			case 47: {
                   return token(8, yytext()); 
               }
			case 49: {
                   return token(11, yytext()); 
               }
			case 51: {
                   return token(7, yytext()); 
               }
			case 52: {
                   return token(3, yytext()); 
               }
			case 56: {
                   return token(12, yytext()); 
               }
			case 61:
			case 62:
			case 63:
			case 64:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
			case 71:
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77: break;
			default:
				if (yy_input == YYEOF && yy_startRead == yy_currentPos) {
					yy_atEOF = true;
					return null;
				} else {
					yy_ScanError(YY_NO_MATCH);
				}
			}
		}
	}

}

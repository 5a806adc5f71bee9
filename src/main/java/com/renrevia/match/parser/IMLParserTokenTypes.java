/*
 * Integer token type codes for a parser's vocabulary. 1 marks end of input, 3 is the null-tree
 * lookahead, and 4 through 49 are the grammar's tokens; 0 and 2 are not assigned. The numbering
 * differs from QMLParserTokenTypes and VILParserTokenTypes, so the codes cannot be mixed between
 * them.
 */
package com.renrevia.match.parser;

public interface IMLParserTokenTypes {
	int EOF = 1;
	int NULL_TREE_LOOKAHEAD = 3;
	int OR = 4;
	int IS = 5;
	int ISNT = 6;
	int WITHOUT = 7;
	int OVERLAP = 8;
	int NO_OVERLAP = 9;
	int LPAREN = 10;
	int INT = 11;
	int DASH = 12;
	int RPAREN = 13;
	int EQUALS = 14;
	int IDENT = 15;
	int LABEL = 16;
	int CAPS = 17;
	int SSTRING = 18;
	int STRING = 19;
	int OPENCLASS = 20;
	int SYNSET = 21;
	int CLUSTER = 22;
	int VIL = 23;
	int MACROARG = 24;
	int SPLAT = 25;
	int PLUS = 26;
	int WORD = 27;
	int BEGIN = 28;
	int END = 29;
	int TITLES = 30;
	int DOC = 31;
	int SECTION = 32;
	int SENT = 33;
	int NEAR = 34;
	int UNDERSCORE = 35;
	int TITLE = 36;
	int REFERENCE = 37;
	int SUBTITLE = 38;
	int FACET = 39;
	int ATTRIBUTE = 40;
	int CHARMATCH = 41;
	int META = 42;
	int COMMA = 43;
	int AND = 44;
	int MACROSTAR = 45;
	int WS_ = 46;
	int ANY = 47;
	int DIGIT = 48;
	int Escape = 49;
}

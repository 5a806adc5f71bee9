/*
 * Token codes used by the parser; each code is the index of its name in _tokenNames.
 */
package com.renrevia.util.regex;

public interface BoolRegexParserTokenTypes {
	int EOF = 1;
	int NULL_TREE_LOOKAHEAD = 3;
	int OR = 4;
	int AND = 5;
	int STRING = 6;
	int NOT = 7;
	int LPAREN = 8;
	int RPAREN = 9;
	int WS_ = 10;
	int ANY = 11;
	int Escape = 12;
}

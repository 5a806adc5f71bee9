/*
 * Integer codes for each token kind, which the parser implements to use the names unqualified and
 * which index its _tokenNames array.
 */
package com.renrevia.util.sql.parser;

public interface SQLParserTokenTypes {
	int EOF = 1;
	int NULL_TREE_LOOKAHEAD = 3;
	int SELECT = 4;
	int DISTINCT = 5;
	int FROM = 6;
	int WHERE = 7;
	int ORDER = 8;
	int BY = 9;
	int LIMIT = 10;
	int INT_CONST = 11;
	int LPAREN = 12;
	int RPAREN = 13;
	int COMMA = 14;
	int DESC = 15;
	int ASC = 16;
	/**
	 * MAX through IDENTIFIER must stay consecutive, since column_base spots a function name with a
	 * numeric range test.
	 */
	int MAX = 17;
	int MIN = 18;
	int AVG = 19;
	int COUNT = 20;
	int SUM = 21;
	int FLOOR = 22;
	int CEILING = 23;
	int IDENTIFIER = 24;
	int TIMES = 25;
	int PLUS = 26;
	int MINUS = 27;
	int DIVIDE = 28;
	int AS = 29;
	int STRING_CONST = 30;
	int BETWEEN = 31;
	int AND = 32;
	int OR = 33;
	int CUR_YEAR = 34;
	int CUR_MONTH = 35;
	int CUR_DAY = 36;
	int CUR_QTR = 37;
	int DOUBLE_CONST = 38;
	int NULL_CONST = 39;
	int OP_LT = 40;
	int OP_GT = 41;
	int OP_LTE = 42;
	int OP_GTE = 43;
	int OP_EQ = 44;
	int OP_NE = 45;
	int OP_LIKE = 46;
	int IS = 47;
	int NOT = 48;
	int WS_ = 49;
	int DIGIT = 50;
	int NUMBER = 51;
	int ANY = 52;
	int Escape = 53;
}

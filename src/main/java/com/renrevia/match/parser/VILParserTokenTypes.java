/*
 * Token type codes for VILParser, numbered so that each value indexes its name in the parser's
 * _tokenNames array; 0 and 2 are not assigned.
 */
package com.renrevia.match.parser;

public interface VILParserTokenTypes
{
    public final int EOF = 1;
    public final int NULL_TREE_LOOKAHEAD = 3;
    public final int MACROARG = 4; // $1, $2, $3
    public final int FUNC_OP = 5; // ; |
    public final int STRING = 6; // abc
    public final int SYNSET = 7; // (abc)abc
    public final int IDENT = 8; // def
    public final int LPAREN = 9;
    public final int RPAREN = 10;
    public final int COMMA = 11;
    public final int EQUALS = 12;
    /**
     * TRUE through ALL are keyword tokens that value() turns into the matching uppercase argument
     * strings.
     */
    public final int TRUE = 13;
    public final int FALSE = 14;
    public final int UP = 15;
    public final int DOWN = 16;
    public final int DROP = 17;
    public final int ALL = 18;
    /**
     * INT, DASH and SPLAT make up plain numbers and extents such as "2-*" in argument values.
     */
    public final int INT = 19;
    public final int DASH = 20;
    public final int SPLAT = 21;
    public final int DIGIT = 22;
    public final int ANY = 23;
    public final int Escape = 24;
    public final int WS_ = 25;
}

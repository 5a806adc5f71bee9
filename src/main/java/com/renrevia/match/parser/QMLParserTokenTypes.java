/*
 * Token type codes used by QMLParser, numbered to match the parser's _tokenNames array. EOF is 1,
 * the value ANTLR uses for Token.EOF_TYPE, so start's match on Token.EOF_TYPE and the EOF cases in
 * expression test the same token.
 */
package com.renrevia.match.parser;

public interface QMLParserTokenTypes
{
    public final int EOF = 1;
    public final int NULL_TREE_LOOKAHEAD = 3;
    public final int NOT = 4;	// !=

    public final int VAR= 5;	// v:

    public final int SPLAT = 6;

    public final int PLUS = 7;

    /**
     * INT carries the digits that enumerate parses with Integer.parseInt after EQUALS, MINUS or
     * PLUS.
     */
    public final int INT = 8;
    public final int EQUALS = 9;
    public final int MINUS = 10;

    public final int WORD_FORM = 11; // ABC

    public final int LABEL = 12; // -abc

    public final int SYNSET = 13; // (abc)abc

    public final int LPAREN = 14;
    public final int RPAREN=15;
    public final int LBRACKET=16;
    public final int RBRACKET=17;
    public final int LPHRASE=18;
    public final int RPHRASE=19;
    public final int QUOTE=20;
    public final int BANG = 21;	// !

    public final int WS_ = 22;

}

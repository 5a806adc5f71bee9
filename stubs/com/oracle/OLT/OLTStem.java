// Stand-in for com.oracle.OLT.OLTStem of the Oracle Lexer Toolkit (commercial linguistic
// analysis, not served by any registry): a stem of a token with its part of speech.
package com.oracle.OLT;

public class OLTStem
{
    private final String stem;
    private final String pos;

    OLTStem(String stem, String pos)
    {
        this.stem = stem;
        this.pos = pos;
    }

    public String getString()
    {
        return stem;
    }

    /** Penn Treebank style tag (NN, NNS, VB, VBD, VBG, JJ, RB, DT, IN, CD, ...). */
    public String getPartOfSpeechString()
    {
        return pos;
    }

    public String toString()
    {
        return stem + "/" + pos;
    }
}

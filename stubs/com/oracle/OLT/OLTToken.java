// Stand-in for com.oracle.OLT.OLTToken of the Oracle Lexer Toolkit (commercial linguistic
// analysis, not served by any registry): one token of a sentence.
package com.oracle.OLT;

public class OLTToken
{
    private final String text;
    private final int offset;

    OLTToken(String text, int offset)
    {
        this.text = text;
        this.offset = offset;
    }

    public String getOriginalText()
    {
        return text;
    }

    public int getOffset()
    {
        return offset;
    }

    public String toString()
    {
        return text;
    }
}

// Stand-in for com.oracle.OLT.OLTResult of the Oracle Lexer Toolkit (commercial linguistic
// analysis, not served by any registry): the outcome of processing a section of text.
package com.oracle.OLT;

public class OLTResult
{
    public static final int OK = 0;
    public static final int ERR_FATAL = -1;
    public static final int ERR_STATE = -2;

    private final int byteCount;

    OLTResult(int byteCount)
    {
        this.byteCount = byteCount;
    }

    /** How much of the text (in chars) the section consumed; 0 once the text is used up. */
    public int getByteCount()
    {
        return byteCount;
    }
}

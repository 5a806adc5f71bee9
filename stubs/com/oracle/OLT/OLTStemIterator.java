// Stand-in for com.oracle.OLT.OLTStemIterator of the Oracle Lexer Toolkit (commercial
// linguistic analysis, not served by any registry): walks the stems of one token.
package com.oracle.OLT;

public class OLTStemIterator
{
    private OLTStem stem;

    OLTStemIterator(OLTStem stem)
    {
        this.stem = stem;
    }

    public boolean done()
    {
        return stem == null;
    }

    public OLTStem get() throws OLTException
    {
        if (stem == null) {
            throw new OLTException(OLTResult.ERR_STATE, "past the last stem");
        }
        return stem;
    }

    public void increment()
    {
        stem = null;
    }

    public void destroy()
    {
        stem = null;
    }
}

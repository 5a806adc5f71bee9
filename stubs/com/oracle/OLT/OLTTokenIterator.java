// Stand-in for com.oracle.OLT.OLTTokenIterator of the Oracle Lexer Toolkit (commercial
// linguistic analysis, not served by any registry): walks tokens and hands out their stems.
package com.oracle.OLT;

import java.util.EnumSet;
import java.util.List;

public class OLTTokenIterator
{
    private final OLTAnalyzer analyzer;
    private final List<OLTToken> tokens;
    private int at;

    OLTTokenIterator(OLTAnalyzer analyzer, List<OLTToken> tokens)
    {
        this.analyzer = analyzer;
        this.tokens = tokens;
    }

    public boolean done()
    {
        return at >= tokens.size();
    }

    public OLTToken get() throws OLTException
    {
        if (done()) {
            throw new OLTException(OLTResult.ERR_STATE, "past the last token");
        }
        return tokens.get(at);
    }

    public void increment()
    {
        at++;
    }

    /** The stems of the current token; with STEMUNK an unknown word still gets one. */
    public OLTStemIterator createStemIterator(EnumSet<OLTFlag> flags) throws OLTException
    {
        return createStemIterator(flags != null && flags.contains(OLTFlag.STEMUNK), false);
    }

    /**
     * @param unknownToo give unknown words a stem (themselves)
     * @param allStems ask for every stem, not only the best (the stand-in has one per token)
     */
    public OLTStemIterator createStemIterator(boolean unknownToo, boolean allStems) throws OLTException
    {
        OLTStem stem = analyzer.analyse(get(), at == 0, unknownToo);
        return new OLTStemIterator(stem);
    }

    public void destroy()
    {
        at = tokens.size();
    }
}

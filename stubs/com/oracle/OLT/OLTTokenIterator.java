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
        OLTStem stem = analyzer.analyse(get(), sentenceInitial(), unknownToo);
        return new OLTStemIterator(stem);
    }

    /**
     * Whether the current token opens its sentence: a sentence's tokens start at offset 0, and
     * only punctuation (an opening quote or bracket, a dash) may come before its first word.
     */
    private boolean sentenceInitial()
    {
        int i = at;
        while (i > 0 && tokens.get(i).getOffset() > 0
            && !Character.isLetterOrDigit(tokens.get(i - 1).getOriginalText().charAt(0))) {
            i--;
        }
        return tokens.get(i).getOffset() == 0;
    }

    public void destroy()
    {
        at = tokens.size();
    }
}

// Stand-in for com.oracle.OLT.OLTSentenceIterator of the Oracle Lexer Toolkit (commercial
// linguistic analysis, not served by any registry): walks the sentences an analyzer found.
package com.oracle.OLT;

import java.util.List;

public class OLTSentenceIterator
{
    private final OLTAnalyzer analyzer;
    private final List<String> sentences;
    private int at;

    OLTSentenceIterator(OLTAnalyzer analyzer, List<String> sentences)
    {
        this.analyzer = analyzer;
        this.sentences = sentences;
    }

    public boolean done()
    {
        return at >= sentences.size();
    }

    public String get() throws OLTException
    {
        if (done()) {
            throw new OLTException(OLTResult.ERR_STATE, "past the last sentence");
        }
        return sentences.get(at);
    }

    public void increment()
    {
        at++;
    }

    /** The tokens of the current sentence. */
    public OLTTokenIterator createTokenIterator() throws OLTException
    {
        return new OLTTokenIterator(analyzer, analyzer.tokenize(get()));
    }

    public void destroy()
    {
        at = sentences.size();
    }
}

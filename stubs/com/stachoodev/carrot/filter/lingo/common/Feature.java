// Stand-in for com.stachoodev.carrot.filter.lingo.common.Feature of the Carrot2 Lingo clustering
// filter (old library, not served by any registry): a word or phrase found in the snippets, with
// its word codes, text, and frequencies.
package com.stachoodev.carrot.filter.lingo.common;

public class Feature
{
    private final int[] wordCodes;
    private final String text;
    private final int termFrequency;
    private final int[] documents;

    /**
     * @param wordCodes the codes of the words, one for a single word
     * @param text the text of the feature
     * @param termFrequency how often it occurs in all snippets
     * @param documents the snippet indices it occurs in, ascending
     */
    public Feature(int[] wordCodes, String text, int termFrequency, int[] documents)
    {
        this.wordCodes = wordCodes;
        this.text = text;
        this.termFrequency = termFrequency;
        this.documents = documents;
    }

    public int[] getWordCodes()
    {
        return wordCodes;
    }

    public boolean isPhraseFeature()
    {
        return wordCodes.length > 1;
    }

    public String getText()
    {
        return text;
    }

    public int getTf()
    {
        return termFrequency;
    }

    public int getDf()
    {
        return documents.length;
    }

    public int[] getDocuments()
    {
        return documents;
    }

    public String toString()
    {
        return text + "(tf=" + termFrequency + ",df=" + documents.length + ")";
    }
}

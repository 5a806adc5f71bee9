// Stand-in for com.stachoodev.carrot.filter.lingo.common.AbstractSnippetsIntWrapper of the Carrot2
// Lingo clustering filter (old library, not served by any registry): the snippets as one array of
// word codes. intData holds a code per word (sentence and snippet ends get codes of their own,
// never repeated) ending with -1; wordPositions[i] is where word i starts in documentsData and
// documentIndices[i] the snippet it belongs to.
package com.stachoodev.carrot.filter.lingo.common;

public abstract class AbstractSnippetsIntWrapper
{
    protected int distinctWordCount;
    protected int documentCount;
    protected int[] intData;
    protected int[] wordPositions;
    protected int[] documentIndices;
    protected String documentsData;

    protected abstract void setDocuments(String[] documents);

    public int getDistinctWordCount()
    {
        return distinctWordCount;
    }

    public int getDocumentCount()
    {
        return documentCount;
    }

    public int[] getIntData()
    {
        return intData;
    }

    public int[] getDocumentIndices()
    {
        return documentIndices;
    }

    public String getDocumentsData()
    {
        return documentsData;
    }

    /** The text of the i-th word of intData. */
    public String getWord(int i)
    {
        return documentsData.substring(wordPositions[i], wordPositions[i + 1]).trim();
    }
}

package com.renrevia.content;

/**
 * Crawler configuration which considers a document modified when its last
 * modification time is later than that of the document in the content store.
 */


public abstract class ModificationDateConfig
    extends CrawlerConfig
{

    static
    {
        // The local string is never stored or read; the block only keeps the revision id inside
        // the compiled class.
        String rcsid = new String("$Id: ModificationDateConfig.java 42649 2012-06-18 16:26:55Z dev.builder@build.example $");
    }


    // constructor
    public ModificationDateConfig() { ; }


    /**
     * Returns true if newDocument (the doc as is now) has been changed since the currentDocument
     * (the doc as is (was) in the CS);
     *
     * @param currentDocument the doc as is in the CS
     * @param newDocument the doc as is now
     */
    public boolean isModifiedDocument(Document currentDocument, Document newDocument)
    {
        // rc = true iff newDocument is modified since currentDocument
        return newDocument.getLastModificationTime().after(currentDocument.getLastModificationTime());
    }
}

package com.renrevia.content;

/**
 * Every DocumentProcessorConfig should provide an implementation of this class
 * which will be used to determine if the contents of dynamic parsed documents have
 * been modified.
 *
 */
public abstract class CheckSumConfig extends CrawlerConfig {
    static {
        new String("$Id: CheckSumConfig.java 42649 2012-06-18 16:26:55Z dev@corp.example $");
    }

    /**
     * In certain cases where the content of the parsed documents are dynamically
     * generated, the abstract <code>document</code> only contains the meta-data and
     * not the content. In these cases, it is not easy to determine whether or not
     * the content of the parsed documents have actually been modified. However,
     * for most purposes, it is sufficient to use the <code>checksum</code> method
     * to determine if the abstract document has been modified.
     *
     * If this is unacceptable for use with your "D" class, override this method.
     *
     * @return {@code true} if the contents of the physical document may have been modified
     */
    public boolean isModifiedDocument( Document currentDocument, Document newDocument ) {
        // Compares by difference, so any change in the checksum counts as modified. Equal
        // checksums report the document unchanged even if its generated content differs.
        return ( currentDocument.getChecksum( ) - newDocument.getChecksum( ) != 0 );
    }
}

/*
 * Declares string constants only; as interface fields they are implicitly public, static and
 * final. Because each one is a compile-time constant, its value is copied into every class that
 * uses it, so a changed value takes effect there only after those classes are recompiled.
 */
package com.renrevia.retrieve.indexer;

public interface IIndexerConstants
{
    /**
     * Field names and values do not always match: MSGID_INDEXER_LLLA_ERROR holds
     * INDEXER_LOWLEVEL_LANG_ERROR and MSGID_INDEXER_COLLECTION holds INDEXER_INDEX_COLLECTION, so
     * search by value when tracing an id back to its field.
     */
    public final static String MSGID_INDEXER_DEBUG = "INDEXER_DEBUG";
    public final static String MSGID_INDEXER_INDEX_ERROR = "INDEXER_INDEX_ERROR";
    public final static String MSGID_INDEXER_LLLA_ERROR = "INDEXER_LOWLEVEL_LANG_ERROR";
    public final static String MSGID_INDEXER_CONTENT_ERROR = "INDEXER_CONTENT_ERROR";
    public final static String MSGID_INDEXER_CONFIG_ERROR = "INDEXER_CONFIG_ERROR";
    public final static String MSGID_INDEXER_NO_IQXML_ERROR = "INDEXER_NO_IQXML_ERROR";
    public final static String MSGID_INDEXER_IQXML_ERROR = "INDEXER_IQXML_ERROR";
    public final static String MSGID_INDEXER_CS_ERROR = "INDEXER_CS_ERROR";
    public final static String MSGID_INDEXER_REVISION_ERROR = "INDEXER_REVISION_ERROR";
    public final static String MSGID_INDEXER_ERROR = "INDEXER_ERROR";
    public final static String MSGID_INDEXER_PROCESS_IQXML = "INDEXER_PROCESSING_IQXML";
    public final static String MSGID_INDEXER_XML_OUTPUT = "INDEXER_XML_OUTPUT";

    /**
     * Each value differs from every other value in this interface, so a value identifies exactly
     * one constant.
     */
    public final static String MSGID_INDEXER_COLLECTION_UNAVAIL = "INDEXER_COLLECTION_UNAVAIL";
    public final static String MSGID_INDEXER_COLLECTION = "INDEXER_INDEX_COLLECTION";
    public final static String MSGID_INDEXER_BEGIN = "INDEXER_INDEX_BEGIN";
    public final static String MSGID_INDEXER_COMMIT = "INDEXER_INDEX_COMMIT";
    public final static String MSGID_INDEXER_SUCCESS = "INDEXER_INDEX_SUCCESS";
    public final static String MSGID_INDEXER_COMPLETE = "INDEXER_INDEX_COMPLETE";
    public final static String MSGID_INDEXER_INVALID_ARGCOUNT = "INDEXER_INVALID_ARGUMENT_COUNT";
    public final static String MSGID_INDEXER_LINK_NOT_INDEXED = "INDEXER_LINK_NOT_INDEXED";
    public final static String MSGID_INDEXER_FAIL_TO_INDEX = "INDEXER_FAILED_TO_INDEX";
    public final static String MSGID_INDEXER_SKIP_DOCUMENT = "INDEXER_SKIP_DOCUMENT";
    public final static String MSGID_INDEXER_SKIP_OC_OFFSET = "INDEXER_SKIP_OC_OFFSET";
    
    /**
     * These two names use the MSGID_INDEX_ prefix, yet their values still start with INDEXER_.
     */
    public final static String MSGID_INDEX_COMMIT_THRESHOLD = "INDEXER_COMMIT_THRESHOLD";
    public final static String MSGID_INDEX_THRESHOLD_EXCEEDED = "INDEXER_THRESHOLD_EXCEEDED";
	public final static String MSGID_INDEXER_SKIPPING_NAVIGATION = "INDEXER_SKIPPING_NAVIGATION";
	public final static String MSGID_INDEXER_OBTAINING_CONTENT = "INDEXER_OBTAINING_CONTENT";
	public final static String MSGID_INDEXER_OBTAINING_CONTENT_COMPLETE = "INDEXER_OBTAINING_CONTENT_COMPLETE";
	public final static String MSGID_INDEXER_ERROR_FINDING_SETENCE_DETECT = "INDEXER_ERROR_FINDING_SETENCE_DETECT";
}

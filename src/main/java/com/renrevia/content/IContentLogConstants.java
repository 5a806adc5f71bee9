/*
 * Lists the message codes of the content component, each a String whose value equals its own name,
 * so a code seen in a log or exception text can be found here by plain search. Code in this
 * package passes them as the first argument of ContentStoreException, together with an Object
 * array of details. The interface extends ILogConstants from com.renrevia.log, which is not the
 * com.renrevia.common interface of the same name imported elsewhere in this package.
 */
package com.renrevia.content;

import com.renrevia.log.ILogConstants;

/**
 * Classes implementing this interface, such as FileBackedDocData, refer to its codes unqualified.
 * A constant of the same name in another interface they implement would make such references
 * ambiguous.
 */
public interface IContentLogConstants extends ILogConstants 
{
    /**
     * A code is only a lookup string and carries no arguments by itself; the Object array passed
     * beside it decides which details appear.
     */
    public static final String	GZIP_ERROR			= "GZIP_ERROR";
    
    public static final String	ENCODING_ERROR		= "ENCODING_ERROR";
    
    public static final String	DOC_DATA_READ_ERROR	= "DOC_DATA_READ_ERROR";
    
    /**
     * FileBackedDocData raises this when the stream ends early, with the expected length and the
     * bytes read as details.
     */
    public static final String	EOD_ERROR			= "EOD_ERROR";
    
    /**
     * Raised with no details; the cause carries the IOException.
     */
    public static final String	READ_ERROR			= "READ_ERROR";
    
    /**
     * Raised when the stream still has bytes after the announced length, with the same two details
     * as EOD_ERROR.
     */
    public static final String	DATA_TRUNCATION_ERROR	= "DATA_TRUNCATION_ERROR";
    
    public static final String	SQL_ERROR			= "SQL_ERROR";
    
    public static final String	INCONSISTENCY_ERROR	= "INCONSISTENCY_ERROR";
    
    public static final String	DOC_NOT_FOUND_ERROR	= "DOC_NOT_FOUND_ERROR";
    
    /**
     * Raised when the backing file of the compressed content cannot be opened.
     */
    public static final String IO_ERROR = "IO_ERROR";
    
    public static final String BUILD_URL_ERROR = "BUILD_URL_ERROR";
    
    public static final String INSTANTIATION_ERROR = "INSTANTIATION_ERROR";

    public static final String BAD_CRAWLER_TYPE = "BAD_CRAWLER_TYPE";

    public static final String NO_PARENT_DOCUMENT_ID = "NO_PARENT_DOCUMENT_ID";

    public static final String UNABLE_TO_SET_FIELD = "UNABLE_TO_SET_FIELD";

    public static final String COLLECTION_INCONSISTENT = "COLLECTION_INCONSISTENT";

    public static final String COLLECTION_UNAVAIL = "COLLECTION_UNAVAIL";

    public static final String NO_DOCUMENT_ID = "NO_DOCUMENT_ID";

    public static final String NO_COLLECTION_ID = "NO_COLLECTION_ID";    

    public static final String NO_CONTENT_STORE = "NO_CONTENT_STORE";

    public static final String NO_COLLECTION_INFO = "NO_COLLECTION_INFO";

    public static final String NO_DOCUMENTS = "NO_DOCUMENTS";

    public static final String NO_FETCH_URLS = "NO_FETCH_URLS";

    public static final String DOC_ID_URL_MISMATCH = "DOC_ID_URL_MISMATCH";

    public static final String COLLECTION_DOES_NOT_EXIST = "COLLECTION_DOES_NOT_EXIST";

    public static final String CRAWLER_DOES_NOT_EXIST = "CRAWLER_DOES_NOT_EXIST";

    public static final String CRAWLER_EXCEPTION = "CRAWLER_EXCEPTION";

    public static final String DOCUMENT_INSERT_FAILED = "DOCUMENT_INSERT_FAILED";

    public static final String DOC_DATA_INSERT_FAILED = "DOC_DATA_INSERT_FAILED";
     
    public static final String DOC_ATTR_INSERT_FAILED = "DOC_ATTR_INSERT_FAILED";
    
    public static final String DOC_ATTR_DELETE_FAILED = "DOC_ATTR_DELETE_FAILED";
    
    public static final String DOC_SUPERTITLE_INSERT_FAILED = "DOC_SUPERTITLE_INSERT_FAILED";    

    public static final String DOC_SUPERTITLE_DELETE_FAILED = "DOC_SUPERTITLE_DELETE_FAILED";    

    public static final String DOCUMENT_DOES_NOT_EXIST = "DOCUMENT_DOES_NOT_EXIST";

    public static final String COLLECTION_STATISTIC_INSERT_FAILED = "COLLECTION_STATISTIC_INSERT_FAILED";

    public static final String COLLECTION_STATISTIC_DELETE_FAILED = "COLLECTION_STATISTIC_DELETE_FAILED";    

    public static final String DOC_DATA_DOES_NOT_EXIST = "DOC_DATA_DOES_NOT_EXIST";

    /**
     * Codes ending in _RETRIEVED, _INSERTED and _DELETED report success, beside the _FAILED and
     * _DOES_NOT_EXIST codes above.
     */
    public static final String DOC_DATA_RETRIEVED = "DOC_DATA_RETRIEVED";

    public static final String DOC_ATTR_INSERTED = "DOC_ATTR_INSERTED";    

    public static final String DOC_ATTR_DELETED = "DOC_ATTR_DELETED";    
    
    public static final String DOC_SUPERTITLE_INSERTED = "DOC_SUPERTITLE_INSERTED";

    public static final String DOC_SUPERTITLE_DELETED = "DOC_SUPERTITLE_DELETED";

    public static final String DOCUMENT_RETRIEVED = "DOCUMENT_RETRIEVED";

    public static final String COLLECTION_STATISTIC_INSERTED = "COLLECTION_STATISTIC_INSERTED";

    public static final String COLLECTION_STATISTIC_DELETED = "COLLECTION_STATISTIC_DELETED";
    
    /**
     * COMMITED is spelled with one T in both name and value, so searches must match that spelling.
     */
    public static final String COMMITED = "COMMITED";

    public static final String COMMIT_NOT_ALLOWED = "COMMIT_NOT_ALLOWED";

    public static final String ROLLED_BACK = "ROLLED_BACK";

    public static final String INTERMEDIATE_COMMIT = "INTERMEDIATE_COMMIT";
    
    public static final String UUID_GENERATION_ERROR = "UUID_GENERATION_ERROR";
    
    public static final String DOC_DETAIL_START = "DOC_DETAIL_START";
    
    public static final String DOC_DETAIL = "DOC_DETAIL";
    
    public static final String INCOMPLETE_CONFIGURATION = "INCOMPLETE_CONFIGURATION";

    public static final String NO_NAME = "NO_NAME";

    public static final String NO_CLASS_NAME = "NO_CLASS_NAME";

    public static final String NO_METHOD_NAME = "NO_METHOD_NAME";

    public static final String NO_COLLECTION_NAME = "NO_COLLECTION_NAME";    
    
    public static final String NO_OPERATOR = "NO_OPERATOR";
    
    public static final String NO_CRAWLER_TYPE = "NO_CRAWLER_TYPE";

    public static final String NO_CRAWLER_INSTANCE = "NO_CRAWLER_INSTANCE";

    public static final String NO_DOC_FILTER = "NO_DOC_FILTER";

    public static final String NO_CONDITIONS = "NO_CONDITIONS";

    /**
     * ACTION_STARTED, ACTION_FAILED and ACTION_FINISHED form one start, fail and finish set; the
     * interface itself enforces no order among them.
     */
    public static final String ACTION_STARTED = "ACTION_STARTED";

    public static final String ACTION_FAILED = "ACTION_FAILED";

    public static final String ACTION_FINISHED = "ACTION_FINISHED";

    public static final String EXISTING_DOCUMENTS_EXHAUSTED = "EXISTING_DOCUMENTS_EXHAUSTED";
    
    public static final String NEW_DOCUMENTS_EXHAUSTED = "NEW_DOCUMENTS_EXHAUSTED";

    public static final String MODIFIED_DOCUMENT = "MODIFIED_DOCUMENT";

    public static final String UNCHANGED_DOCUMENT = "UNCHANGED_DOCUMENT";

    public static final String NEW_DOCUMENT = "NEW_DOCUMENT";

    public static final String DELETED_DOCUMENT = "DELETED_DOCUMENT";

    public static final String DELETED_DOCUMENT_BY_CRAWLER = "DELETED_DOCUMENT_BY_CRAWLER";

    public static final String CHANGED_DOCUMENT_STATUS = "CHANGED_DOCUMENT_STATUS";    

    public static final String SEEN_DOCUMENT_STATUS = "SEEN_DOCUMENT_STATUS";    

    /**
     * ExternalDocumentFilterItem.add raises this with the item name and the method name when no
     * matching public method is found. Some of its other codes, such as BAD_CLASS_NAME, are
     * written as literals and are not listed here.
     */
    public static final String BAD_METHOD_NAME = "BAD_METHOD_NAME";
    
    /**
     * Raised by ExternalDocumentFilterItem.getValue with the method name and the document when the
     * reflective call fails.
     */
    public static final String BAD_METHOD_EXECUTION = "BAD_METHOD_EXECUTION";

    public static final String MIN_TERM_RETURN = "MIN_TERM_RETURN";    

    public static final String MIN_TERM_RESULT = "MIN_TERM_RESULT";    

    public static final String MIN_TERM_EXCEPTION = "MIN_TERM_EXCEPTION";    

    public static final String MIN_TERM_NOT_VALUE = "MIN_TERM_NOT_VALUE";    

    public static final String MIN_TERM_NOT_RESULT = "MIN_TERM_NOT_RESULT";    

    public static final String MIN_TERM_AND = "MIN_TERM_AND";    

    public static final String MIN_TERM_OR = "MIN_TERM_OR";    

    public static final String MIN_TERM_STOP = "MIN_TERM_STOP";    

    public static final String MIN_TERM_UNKNOWN_OPERATION = "MIN_TERM_UNKNOWN_OPERATION";    

    public static final String ADDING_ATTRIBUTE = "ADDING_ATTRIBUTE";    

    public static final String ADDING_SUPERTITLE = "ADDING_SUPERTITLE";    

    public static final String NO_ATTRIBUTES = "NO_ATTRIBUTES";    

    public static final String NULL_CONDITION = "NULL_CONDITION";    
    
    public static final String NO_FILTER_ITEM = "NO_FILTER_ITEM";

    public static final String NO_COMPARATOR = "NO_COMPARATOR";

    /**
     * Spelled COMPARISION in both name and value.
     */
    public static final String NO_COMPARISION_VALUE = "NO_COMPARISION_VALUE";

    public static final String PROCESSING_DOC = "PROCESSING_DOC";

    public static final String SETTING_DOC_TYPE = "SETTING_DOC_TYPE";
    
    public static final String SETTING_DOC_LOCALE = "SETTING_DOC_LOCALE";

    public static final String NO_DOC_TYPE_DETECTOR = "NO_DOC_TYPE_DETECTOR";

    public static final String COLLECTION_VALIDATION_FAILED = "COLLECTION_VALIDATION_FAILED";

    public static final String FOUND_LINKED_DOCUMENTS = "FOUND_LINKED_DOCUMENTS";

    public static final String FINDING_LINKED_DOCUMENTS = "FINDING_LINKED_DOCUMENTS";

    public static final String CALLING_DOC_RANKER = "CALLING_DOC_RANKER";

    public static final String CALLING_DOC_AGER = "CALLING_DOC_AGER";

    public static final String CALCULATING_COLLECTION_RANKINGS = "CALCULATING_COLLECTION_RANKINGS";

    public static final String CONFIG_COLLECTIONS_FAILED = "CONFIG_COLLECTIONS_FAILED";

    public static final String CONFIG_DOCUMENT_FILTER_FAILED = "CONFIG_DOCUMENT_FILTER_FAILED";

    public static final String RANKING_NO_DOCUMENTS_FOUND = "RANKING_NO_DOCUMENTS_FOUND";

}

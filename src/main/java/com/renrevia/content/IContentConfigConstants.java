/*
 * Names the settings of the content component: two Key objects for dotted global settings and many
 * plain strings used as keys in configuration maps. Classes implementing the interface, such as
 * the file-extension detector controller, use these names unqualified.
 */
package com.renrevia.content;

import com.renrevia.config.Key;

public interface IContentConfigConstants
{
    /**
     * Key objects, unlike the String entries, name settings with a content. prefix; both kinds are
     * built once when the interface is initialized.
     */
    public static final Key	CONTENT_DEBUG_KEY	= new Key("content.debug");
    
    /**
     * These two strings share the content. prefix of the Key names but are plain Strings.
     */
    public static final String	CONTENT_STORE	= "content.contentStore";
    
    public static final String	CONTENT_ACQUISITION	= "content.contentAcquisition";
    
    public static final String	DATASOURCE	= "datasource";

    public static final String	UNSTRUC_ATTRIBUTE	= "unstructuredAttribute";
    
    public static final String	REQ_SEC_ATTRIBUTE	= "requiresSecurity";

    public static final String  FORCED_PUBLIC       = "forcedPublic";
    
    public static final String CONTENT_AS_IM=  "contentAsIM";
    
    public static final String ALLOW_IM_PRE_FILTER = "allowIMPreFilter"; 
        
    /**
     * Only the map key name lives here; the threshold itself comes from configuration.
     */
    public static final String LARGE_FILE_SIZE = "largeFileThreshold";
        
    public static final String RESET_COMMIT_INTERVAL = "resetCommitInterval";
    
    public static final String	COLLECTION_NAME	= "collectionName";

    public static final String	CLASS	= "class";

    public static final String	METHOD	= "method";

    public static final String  PROTOCOL = "protocol";
    
    public static final String  HOST = "host";
	
    public static final String  PORT = "port";

    public static final String  PREFIX = "prefix";

    public static final String  SUFFIX = "suffix";

    public static final String	URL_BUILDER	= "buildURL";

    public static final String	PROPERTIES	= "properties";

    public static final String  PATH = "path";

    public static final String  FILTER_ITEM = "filterItem";

    public static final String  COMPARATOR = "comparator";

    public static final String  COMP_VALUE = "comparisonValue";
    
    public static final String  NAME = "name";

    public static final String  OPERATOR = "operator";

    public static final String	CONDITION	= "condition";

    /**
     * Same value as DOCUMENT_FILTER below, so either name reads the same map entry.
     */
    public static final String	DOC_FILTERS	= "documentFilter";

    public static final String  DOC_SUPERTITLE_SEL = "documentSupertitleSelector";

    public static final String  SUPERTITLES = "supertitles";

    public static final String  DOC_ATTR_SEL = "documentAttributeSelector";

    public static final String  ATTRIBUTES = "attributes";

    public static final String  CONDITIONS = "conditions";

    public static final String	DOC_CONDITIONS	= "documentConditions";

    public static final String  PERMANENT = "permanent";

    /**
     * MAPPING holds a list of maps, each read through DOCUMENT_TYPE and EXTENSIONS by
     * FileExtensionDocumentTypeDetectorController.
     */
    public static final String  MAPPING = "mapping";

    /**
     * The value found in each mapping entry under this key is cast to DocumentType.
     */
    public static final String  DOCUMENT_TYPE = "documentType";

    /**
     * The value found under this key is cast to List, and each element to String.
     */
    public static final String  EXTENSIONS = "extensions";

    public static final String  MIME_TYPES = "mimeTypes";

    public static final String	DOC_TYPE_DETECTOR	= "documentTypeDetector";

    public static final String	ENCODING	= "encoding";

    /**
     * The only other Key-typed entry besides CONTENT_DEBUG_KEY.
     */
    public static final Key	DATE_FORMAT_KEY		= new Key("content.dateFormat");

    public static final String	VALIDATION_CONDITION	= "validationCondition";

    public static final String	PREP_AT_CRAWL_TIME	= "prepAtCrawlTime";
    
    public static final String FORCE_HTTP_ACCESS     = "forceHTTPAccess";
    
    public static final String TRAVERSE_ALL_DIRECTORIES   = "traverseAllDirectories";
    
    public static final String CHECK_AGAINST_RULES = "checkExistingDocsAgainstCrawlRules";
    
    public static final String IGNORE_TIMESTAMPS = "ignoreTimestamps";
    
    /**
     * GenericCrawlerFilterConfigController reads this entry through the same string, written as a
     * literal.
     */
    public static final String URL_CHECKS = "url-checks";

    /**
     * A dotted name like the Key constants, but kept as a String.
     */
    public static final String GLOBAL_REJECT_PATTERN_KEY_NAME = 
    			"content.general-crawler-reject-pattern";
    
    public static final String PREPROCESSING_FILTER = "preprocessingFilter";
    
    public static final String DOMAIN_LIST = "domainList";
    
    public  static final String SUBJECT = "subject";
    
    public static final String STORE_REJECTED_URL = "storeRejectedUrl";
    
    public static final String LANGUAGES = "languages";
    
    public static final String INDEX = "index";
    
    public static final String KEYREF = "keyref";
    
    public static final String CONTENT = "content";
    
    public static final String VALUES="values";
    
    /**
     * Shares the value documentFilter with DOC_FILTERS.
     */
    public static final String DOCUMENT_FILTER="documentFilter";
    
    public static final String CCA="cca";
    
}

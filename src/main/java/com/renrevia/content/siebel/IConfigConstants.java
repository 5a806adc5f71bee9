package com.renrevia.content.siebel;

import com.renrevia.content.IContentConfigConstants;

/**
 * Keys for reading crawler settings. Each constant's value is the key name looked up in the
 * configuration.
 */
public interface IConfigConstants extends IContentConfigConstants {

    /**
     * Names the source field used to decide whether an object changed since the last crawl. The
     * field is either "Updated" or "Renrevia_Change".
     */
    public static final String COMPARE_TO_UPDATED = "compareToUpdated";

    public static final String CONNECTION_URL = "connectionURL"; // can be cname conn string  OR connection url
    public static final String CONNECTION_PROPS = "connectionProps";
    public static final String OBJECT_TYPE = "siebelObjectType";
    public static final String USER = "siebelUser";
    public static final String PASSWORD = "siebelPassword";

    /**
     * Attempts and pause used when a connection fails, kept apart from the crawler-level retry
     * keys below.
     */
    public static final String RETRY_COUNT = "siebelRetryCount";
    public static final String RETRY_SLEEP = "siebelRetrySleep"; // in milliseconds
    public static final String TIMEOUT_SECONDS = "siebelTimeoutSeconds"; // 0 = wait forever, other = seconds to wait for a connection before timing out

    public static final String LOCAL_ACCESS  = "localAccess";      // true, local methods of accessing the Objects are accessible
    public static final String DATE_FORMAT   = "dateFormat";       // date format assumed for the Updated field on the Object (not all Objects use the format)
    public static final String IS_HTTP       = "httpAttribute";    //the flag of setting attribute values to siebelCrawlerJobImcpl;

    /**
     * The keys below locate and reach the export output produced by the remote process.
     */
    public static final String RESULT_LOCATE_MACHINE = "resultMachineName";//the name of machine which is used to  locate the Final result of export process.
    public static final String RESULT_LOCATION = "resultLocation";//the base address where we can find the result of export files.
    public static final String LOGIN_MACHINE_DOMAIN = "loginDomain"; //the domain for the client to login
    public static final String LOGIN_MACHINE_USER = "loginUser";  //the user for the client to login
    public static final String LOGIN_MACHINE_PWD = "loginPassword"; //the password for the client to login
    
    public static final String XSL_LOCATION = "xslLocation";//decide where the xsl file is 
    public static final String SIEBEL_DATA_MAP_KEY = "siebelDataMapKey";//record the complete Document XML
    public static final String PROCESSING_XML_CLASS = "processingXmlClass";//get processingXml class
    public static final String OBJECT_MODIFIED_DAYS = "objectModifiedDays";//get objects days
    public static final String SIEBEL_BATCH_COUNT = "siebelBatchCount";//the docId put into a batch which is from scheduler
    /**
     * These three keys are uppercase, unlike the camelCase keys above, so look them up exactly as
     * written.
     */
    public static final String SIEBEL_CRAWLER_RETRY_SLEEP = "SIEBEL_CRAWLER_RETRY_SLEEP";//get sleep time
    public static final String SIEBEL_CRAWLER_RETRY_DEADLINE = "SIEBEL_CRAWLER_RETRY_DEADLINE";//get dead line
    public static final String SIEBEL_TEMP_FILE = "SIEBEL_TEMP_FILE";//get temp file
    
}

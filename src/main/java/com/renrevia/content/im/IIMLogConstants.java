package com.renrevia.content.im;

import com.renrevia.content.IContentLogConstants;

/**
 * Message keys for log and error events; each value is the lookup key for its text and, for most
 * of them, equals the constant's name.
 */
public interface IIMLogConstants extends IContentLogConstants {

    /**
     * The following is a constant containing the error message when the connection URL is absent in the <connection-url> parameter
     */
    
    public static final String NO_CONNECTION_URL = "NO_CONNECTION_URL";
    
    /**
     * The following is a constant containing the error message when the repository is absent in the <repository> parameter
     */
    
    public static final String NO_REPOSITORY = "NO_REPOSITORY";
    
    /**
     * The following is a constant containing the error message when the channel is absent in the <channel> parameter
     */
    
    public static final String NO_CHANNEL = "NO_CHANNEL";
    
    /**
     * The following is a constant containing the error message when the locale id is absent in the <localeId> parameter
     */
    
    public static final String NO_LOCALE_ID = "NO_LOCALE_ID";
    
    
    /**
     * The following is a constant containing the error message when the crawl mode is absent in the <crawl-mode> parameter
     */
    
    public static final String NO_CRAWL_MODE = "NO_CRAWL_MODE";
    
    /**
     * The following is a constant containing the error message when the crawl mode is invalid in the <crawl-mode> parameter
     */
    
    public static final String BAD_CRAWL_MODE = "BAD_CRAWL_MODE";
    
    /**
     * The following is a constant containing the error message when there is no channel definition present in info manager
     */
    
    public static final String NO_CHANNEL_DEFINITION_FOUND = "NO_CHANNEL_DEFINITION_FOUND";
    
    /**
     * The following is a constant containing the error message when the consumerSize definition is invalid
     */
    
    public static final String BAD_CONSUMER_SIZE = "BAD_CONSUMER_SIZE";
    
    /**
     * The following is a constant containing the error message when the threadPriorityDelta definition is invalid
     */
    
    public static final String BAD_THREAD_PRIORITY_DELTA = "BAD_THREAD_PRIORITY_DELTA";
    
    /**
     * The following is a constant containing the error message when the language specified in the repository definition is invalid 
     */
    
    public static final String BAD_LANGUAGE = "BAD_LANGUAGE";
    
    /**
     * The following is a constant containing the error message when the information manager needs an upgrade
     */
    
    public static final String UPGRADE_IM = "NEED_UPGRADE_FOR_INFO_MANAGER";
    
    /**
     * The following is a constant containing the error message when the IM crawler needs an upgrade
     */
    
    public static final String UPGRADE_IM_CRAWLER = "NEED_UPGRADE_FOR_IM_CRAWLER";
    
    /**
     * The following is a constant containing the error message when the document record id is invalid
     */
    
    public static final String NO_DOC_RECORD_ID= "NO_DOC_RECORD_ID";
    
    
    /**
     * The following is a constant containing the error message when the refKey in the Repository Definition is invalid
     */
    
    public static final String NO_REPOSITORY_REF_KEY= "NO_REPOSITORY_REF_KEY";
    
    /**
     * The following is a constant containing the error message when the display value in the Repository Definition is invalid
     */
    
    public static final String NO_REPOSITORY_DISPLAY_VALUE= "NO_REPOSITORY_DISPLAY_VALUE";
    
    /**
     * The following is a constant containing the error message when the object definition in info manager is invalid
     */
    
    public static final String BAD_OBJECT_DEFINITION= "BAD_OBJECT_DEFINITION";
    
    /**
     * The following is a constant containing the error message when the refKey is missing in the object definition
     */
    
    public static final String NO_OBJECT_REF_KEY= "NO_OBJECT_REF_KEY";
    
    /**
     * The following is a constant containing the error message when the display value is missing in the object definition
     */
    
    public static final String NO_OBJECT_DISPLAY_VALUE= "NO_OBJECT_DISPLAY_VALUE";
    
    /**
     * The following is a constant containing the error message when the object id is invalid
     */
    
    public static final String NO_OBJECT_ID= "NO_OBJECT_ID";
    
    /**
     * The following is a constant containing the error message when the channel refKey is invalid
     */
    
    public static final String NO_CHANNEL_REF_KEY= "NO_CHANNEL_REF_KEY";
    
    /**
     * The following is a constant containing the error message when the channel display value is missing
     */
    
    public static final String NO_CHANNEL_DISPLAY_VALUE= "NO_CHANNEL_DISPLAY_VALUE";
    
    /**
     * The following is a constant containing the error message when the channel definition is missing
     */
    
    public static final String NO_CHANNEL_DEF= "NO_CHANNEL_DEF";
    
    /**
     * The following is a constant containing the error message when there is no field type
     */
    
    public static final String NO_FIELD_TYPE= "NO_FIELD_TYPE";
    
    /**
     * The following is a constant containing the error message when there is no field refkey
     */
    
    public static final String NO_FIELD_REF_KEY= "NO_FIELD_REF_KEY";
    
    /**
     * The following is a constant containing the error message when there is no display value 
     */
    
    public static final String NO_FIELD_DISPLAY_VALUE= "NO_FIELD_DISPLAY_VALUE";
    
    /**
     * The following is a constant containing the error message when there is an error in customize document
     */
    
    public static final String CUSTOMIZE_DOCUMENT_ERROR= "CUSTOMIZE_DOCUMENT_ERROR";
    
    /**
     * The following is a constant containing the error message when there is no discussion board 
     */
    
    public static final String NO_DISCUSSION_BOARD= "NO_DISCUSSION_BOARD";
    
    /**
     * The following is a constant containing the error message when there is no refKey for the board in discussion table
     */
    
    public static final String NO_BOARD_REF_KEY= "NO_BOARD_REF_KEY";
    
    /**
     * The following is a constant containing the error message when there is no display value for the board
     */
    
    public static final String NO_BOARD_DISPLAY_VALUE= "NO_BOARD_DISPLAY_VALUE";
    
    /**
     * The following is a constant containing the error message when there is no refKey for the forum
     */
    
    public static final String NO_FORUM_REF_KEY= "NO_FORUM_REF_KEY";
    
    /**
     * The following is a constant containing the error message when there is no display value for the forum
     */
    
    public static final String NO_FORUM_DISPLAY_VALUE= "NO_FORUM_DISPLAY_VALUE";
    
}

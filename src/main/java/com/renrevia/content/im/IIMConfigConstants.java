package com.renrevia.content.im;

import com.renrevia.content.IContentConfigConstants;

/**
 * Property keys for the configuration; the values must match the configuration names exactly.
 */
public interface IIMConfigConstants extends IContentConfigConstants {

    /**
     * The following is a constant containing the property key for the connection URL of the content source. 
     */
    
    public static final String CONNECTION_URL = "connectionURL";
    
    /**
     * The following is a constant containing the property key for information manager's repository name. 
     */
    
    public static final String REPOSITORY = "repository";
        
    /**
     * The following is a constant containing the property key for information manager's channel name. 
     */
    
    public static final String CHANNEL = "channel";
      
    /**
     * The following is a constant containing the property key for information manager's locale id.
     */
        
    public static final String LOCALE_ID = "localeId";
    
    /**
     * The following is a constant containing the property key for information manager's crawl mode.. 
     */
    
    public static final String MODE = "mode";
    
    /**
     * The following is a constant containing the property key for the number of concurrent document downloads. 
     */
    
    public static final String CONSUMER_SIZE = "consumerSize";
    
    /**
     * The following is a constant containing the property key for the value to change the download thread priority.. 
     */
    
    public static final String THREAD_PRORITY_DELTA = "threadPriorityDelta";
    
    /**
     * The following is a constant containing the property key for the metadata that contains information about categories to which this document belongs. 
     */
    
    public static final String CATEGORY_ATTRIBUTE = "categoryAttribute";
    
    /**
     * The following is a constant containing the property key for builder to get the attachment URL.
     */
    
    public static final String ATTACHMENT_URL_BUILDER = "attachmentBuildURL";
    
    /**
     * The following is a constant containing the property key to specify whether to include document id in document title.. 
     */
    
    public static final String INCLUDE_DOC_ID_IN_DOC_TITLE = "includeDocIdInDocTitle";
    
    /**
     * The following is a constant containing the property key to specify the document title pattern.. 
     */
    
    public static final String DOC_TITLE_PATTERN = "documentTitlePattern";
    
    /**
     * The following is a constant containing the property key to specify the customize documents.
     */
    
    public static final String CUSTOMIZE_DOCUMENT = "customizeDocument";
    
    /**
     * The following is a constant containing the property key to specify the customize posts.. 
     */
    
    public static final String CUSTOMIZE_POST = "customizePost";
    
    /**
     * The following is a constant containing the property key to specify the force HTTP access to the attachment URL.. 
     */
    
    public static final String FORCE_HTTP_ACCESS = "forceHTTPAccess";
    
    /**
     * The following is a constant containing the property key to specify whether HTML tags are allowed.. 
     */
    
    public static final String ALLOW_HTML_TAGS = "allowHTMLTags";
    
    /**
     * The following is a constant containing the property key to specify the discussion board.. 
     */
    
    public static final String DISCUSSION_BOARD = "discussionBoard";
    
    /**
     * The following is a constant containing the property key for public user group.. 
     */
    
    public static final String PUBLIC_USER_GROUP = "publicUserGroup";
    
    /**
     * The following is a constant containing the property key to specify the base URL used to replace the access base URL when building a document URL.. 
     */
    
    public static final String ACCESS_BASE_URL_REPLACEMENT = "accessBaseURLReplacement";
    
    /**
     * The following is a constant containing the property key to specify whether to generate legacy grants.. 
     */
    
    public static final String GENERATE_LEGACY_GRANTS = "generateLegacyGrants";
        
    /**
     * The following is a constant containing the information Manager Config controller.
     */

    public static final String IM_CONFIG = "im-config"; //$NON-NLS-1$
    
    /**
     * The following is a constant containing the Collection URL.
     */
    
    public static final String COLLECTION_URL = "connectionURL"; //$NON-NLS-1$
    
    /**
     * The following is a constant containing the attachment url builder.
     */
    
    public static final String ATT_URL_BUILDER = "url-builder"; //$NON-NLS-1$
    
    /**
     * The following is a constant containing the information Manager discussion Config controller.
     */

    public static final String IM_DISCUSSION_CONFIG = "im-discussion-config"; //$NON-NLS-1$

    
}

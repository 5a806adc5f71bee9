/*
 * Shared constants for the HTTP crawler: configuration key strings and two integer defaults,
 * available to any class that implements this interface, which also inherits the content-level
 * constants it extends.
 */
package com.renrevia.content.javahttp;

import com.renrevia.content.IContentConfigConstants;

/**
 * Configuration constants
 */
public interface IConfigConstants extends IContentConfigConstants {
    public static final String NO_DOC_TYPE_DETECTOR = "NO_DOC_TYPE_DETECTOR";

    public static final String HTTP_CRAWLER_NAME_KEY = "httpCrawlerConfig.crawlerName[]";

    public static final String HTTP_CONTENT_CRAWLER_KEY = "content.http-config[]";

    /**
     * Built by appending to the crawler key, giving "content.http-config[].httpRulebase.rule";
     * renaming the base key changes both derived keys.
     */
    public static final String HTTP_RULEBASE_RULE = HTTP_CONTENT_CRAWLER_KEY + ".httpRulebase.rule";

    public static final String HTTP_STARTING_POINT = HTTP_CONTENT_CRAWLER_KEY + ".httpRulebase.httpStartingPoint";

    public static final String HTTP_CRAWLER_DIR="crawler-dir";

    public static final String LOG_DIR="log-dir";

    public static final String INDEX_DIR="index-dir";

    public static final int NUM_RETRIES = 25;

    public static final int DEFAULT_TIMEOUT = 20;
    
    public static final String CUSTOM_URL_EXTRACTOR = "customUrlExtractor";
}

package com.renrevia.request;

/**
 * A series of keys into the configuration space.  These keys are used to find configurations
 * that pertain to the code in this package.
 */
public interface IConfigConstants {
    /** Key for retrieveing the UI configurations. */
    String UI_CONFIG_KEY_NAME = "ui";
    /** Key for retrieveing the HTML highlight configurations. */
    String HTML_HIGHLIGHT_CONFIG_KEY_NAME = "htmlHighlighting";
    
    /**
     * The value is lower case, unlike the camel-case keys below, so config maps must use
     * "cookielist" exactly.
     */
    String COOKIE_LIST ="cookielist";
    /** sentenceStyle */
    String SENTENCE_STYLE = "sentenceStyle";
    /** titleStyle */
    String TITLE_STYLE = "titleStyle";
    /** shouldSpanTags */
    String SHOULD_SPAN_TAGS = "shouldSpanTags";
    /** shouldPerformTwoPass */
    String SHOULD_PERFORM_TWO_PASS = "shouldPerformTwoPass";
    /** fuzzyMatchCharCount */
    String FUZZY_MATCH_CHAR_COUNT = "fuzzyMatchCharCount";
    /** highlightTitle */
    String HIGHLIGHT_TITLES = "highlightTitle";
    String HONOR_ANCHOR = "honorAnchor";
    String CHECK_REPLACE = "checkReplace";
    String AUTOMATICALLY_FOLLOW_REDIRECTS = "automaticallyFollowRedirects";
    /**
     * Hyphenated key; a camel-case spelling in the config would not be found.
     */
    String COOKIE_POLICY = "cookie-policy";
    /** proxySupport */
    String PROXY_SUPPORT = "proxySupport";
    /** timeoutSetting */
    String TIMEOUT_SETTING = "timeoutSetting";
    
    /** The contentSource parameter */
    String CONTENT_SOURCE = "contentSource";
    
    
    String PERFORM_HTML_HIGHLIGHTING = "performHTMLHighlighting";
    String PERFORM_PDF_HIGHLIGHTING = "performPDFHighlighting";
    /**
     * The constant name and its value differ; the value "disabledUserAgents" is the key actually
     * looked up.
     */
    String PERFORM_USERAGENTS = "disabledUserAgents";
    String PERFORM_CLICK_THRU_TRACKING = "performClickThruTracking";
    String PERFORM_SEARCH_WITHIN = "performSearchWithin";
    String PERFORM_DEFAULT_HIGHLIGHTING = "performDefaultQuestionHighlighting";
    
    
    
    String BASE_URL = "baseURL";
    /**
     * Same value as HTML_HIGHLIGHT_CONFIG_KEY_NAME, so both names reach the same configuration.
     */
    String HTML_HIGHLIGHT_CONF = "htmlHighlighting";
    String PDF_HIGHLIGHT_CONF = "pdfHighlighting";
    
    String CLASS = "class";
    String PROPERTIES = "properties";
    
    String ESCALATION_URL = "escalationURL";
    String ESCALATE_NO_ANSWERS = "escalateNoAnswers";
    String DOMAIN_GROUP = "domainGroup";
} // End of interface.

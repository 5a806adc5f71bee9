/*
 * Element and attribute names for iqxml markup, kept in one interface so classes implementing it
 * can use them unqualified.
 */
package com.renrevia.prep;

public interface IIQXMLConstants
{
    /**
     * Each value is the literal element name; most match their constant name, but the paragraph
     * tag is p and the sentence tag is s.
     */
    public static final String IQXML_ROOT_TAG = "iqxml";
    public static final String IQXML_EMBED_INFO_TAG = "embed-info";
    public static final String IQXML_RAW_TAG = "raw";
    public static final String IQXML_KEY_TAG = "key";
    public static final String IQXML_VALUE_TAG= "value";
    public static final String IQXML_DOCUMENT_TAG = "document";
    public static final String IQXML_SECTION_TAG = "section";
    public static final String IQXML_SUB_SECTION_TAG = "subsection";
    public static final String IQXML_EMBED_TAG = "embed";
    public static final String IQXML_PARAGRAPH_TAG = "p";
    public static final String IQXML_DATA_TAG = "data";
    public static final String IQXML_SENTENCE_TAG = "s";
    public static final String IQXML_META_TAG = "meta";
    public static final String IQXML_A_TAG = "a";
    public static final String IQXML_LINK_TAG = "link";
    public static final String IQXML_TITLE_TAG = "title";
    public static final String IQXML_SUPER_TAG = "super";
    public static final String IQXML_FACET_TAG = "facet";
    public static final String IQXML_GRANT_TAG = "grant";

    // IQXML attributes
    public static final String IQXML_EMBED_INFO_ID_ATTR = "id";
    /**
     * The embed and embed-info elements both use an attribute named id, so this constant and
     * IQXML_EMBED_INFO_ID_ATTR hold the same string.
     */
    public static final String IQXML_EMBED_ID_ATTR = "id";
    public static final String IQXML_DOCUMENT_URI_ATTR = "uri";
    public static final String IQXML_DOCUMENT_DATE_ATTR = "date";
    public static final String IQXML_DOCUMENT_TYPE_ATTR = "type";
    public static final String IQXML_A_NAME_ATTR = "name";
    public static final String IQXML_LINK_HREF_ATTR = "href";
    public static final String IQXML_SENTENCE_AUX_ATTR = "aux";
}

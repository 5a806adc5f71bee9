/*
 * Carries one search analytics event as a string-keyed map, with the public constants naming the
 * keys callers store and read. Values go in untyped through put and come back either raw through
 * get or through typed getters that cast the stored value and substitute a default when the key is
 * absent or mapped to null. LVItemType holds text labels, some of which
 * SearchEventUtil.detectQuerySource returns as query sources.
 */
package com.renrevia.analytics.event.message;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Simple wrapper around the hash map which provides "bean style"
 * accessor/mutators without needing specific message/hash objects.
 * 
 * 
 */
public class SearchEventInfo
{

    public static final String DEFAULT_CONTENT_SOURCE_TYPE = "Default";
    public static final String USER_NAME = "USER_NAME";
    public static final String SESSION_USER_ID = "SESSION_USER_ID";
    public static final String SESSION_USER_REPORTINGGROUP = "SESSION_USER_REPORTINGGROUP";
    public static final String TRANSACTION_ID = "TRANSACTION_ID";
    public static final String QUESTION_TRANSACTION_ID = "QUESTION_TRANSACTION_ID";
    public static final String REQUEST_TYPE = "REQUEST_TYPE";
    public static final String LOCALES = "LOCALES";
    public static final String LOCALE = "LOCALE";
    public static final String MATCHED_INTENT = "MATCHED_INTENT";
    public static final String MATCHED_INTENT_HIERARCHY = "MATCHED_INTENT_HIERARCHY";
    public static final String MATCHED_CONCEPTS = "MATCHED_CONCEPTS";
    public static final String QUESTION_LOCALES = "QUESTION_LOCALES";
    public static final String QUESTION_TEXT = "QUESTION_TEXT";
    public static final String SPELL_CHECKED_QUESTION_TEXT = "SPELL_CHECKED_QUESTION_TEXT";
    public static final String NORMALIZED_QUESTION_TEXT = "NORMALIZED_QUESTION_TEXT";
    public static final String NORMALIZED_LABELS = "NORMALIZED_LABELS";
    public static final String NORMALIZED_CONCEPTS = "NORMALIZED_CONCEPTS";
    public static final String NORMALIZED_UNKNOWN = "NORMALIZED_UNKNOWN";
    public static final String MATCHED_CONCEPTS_HIERARCHY = "MATCHED_CONCEPTS_HIERARCHY";
    public static final String QUERY_SOURCE = "QUERY_SOURCE";
    public static final String USER_SEGMENT = "USER_SEGMENT";
    public static final String BROWSE_FACETS = "BROWSE_FACETS";
    public static final String ORIGINAL_QUESTION_ID = "ORIGINAL_QUESTION_ID";
    public static final String START_TIME = "START_TIME";
    public static final String END_TIME = "END_TIME";
    /**
     * The stored key is "PageNumber", not the constant's name; FACET, SEARCH_RESULT and the three
     * SEARCH_USER_RATING keys likewise use mixed-case strings, so code reading the map by literal
     * text must match these exact values.
     */
    public static final String PAGE_NUMBER = "PageNumber";
    public static final String FACET = "Facet";
    public static final String FACETCLICKTHRU_ID = "FACETCLICKTHRU_ID";
    public static final String SEARCH_RESULT = "SearchResults";
    public static final String PAGE_START = "PAGE_START";
    public static final String ANSWER_ID = "ANSWER_ID";
    public static final String ANSWER_TEXT = "ANSWER_TEXT";
    public static final String ANSWER_URL = "ANSWER_URL";
    public static final String DEFLECTION = "DEFLECTION";
    public static final String STATUS = "STATUS";
    public static final String SEARCH_USER_RATING_FEEDBACK = "SearchUserRatingFeedBack";
    public static final String SEARCH_USER_RATING_Number = "SearchUserRatingNumber";
    public static final String SEARCH_USER_RATING_Name = "SearchUserRatingName";
    public static final String PRIOR_TRANSACTION_ID = "PRIOR_TRANSACTION_ID";
    public static final String CLICKTHRU_POSITION = "CLICKTHRU_POSITION";
    public static final String PURPOSES_STORE = "PURPOSES_STORE";
    public static final String IP_ADDRESS = "IP_ADDRESS";
    public static final String TIMESTAMP = "TIMESTAMP";

    /**
     * Pairs each constant with the label that getType returns; the Web, Case and CRM labels are
     * the defaults chosen by SearchEventUtil.detectQuerySource.
     */
    static public enum LVItemType
    {
        WEB_QUERY_SRC("Web"),
        EMAIL_QUERY_SRC("Email"),
        CASE_QUERY_SRC("Case"),
        CRM_QUERY_SRC("CRM"),
        QUERY_SRC_PARAM("query_src"),
        USER_SEGMENT_PARAM("User Segment"),
        WIZARD("wizard"),
        STEP_NEXT_UUID("step_next_uuid"),
        STEP_UUID("step_uuid"),
        STEP("step"),
        STEP_NEXT("step_next"),
        WIZARD_SEARCH("wizard_search"),
        STEP_BACK("step_back");

        private final String type;

        LVItemType(String type)
        {
            this.type = type;
        }

        public String getType()
        {
            return type;
        }

    }

    public static final String REFERRER = "REFERRER";

    public static final String SESSION_ID = "SESSION_ID";

    public static final String SITENAME = "SITENAME";


    /**
     * Shared by every accessor; put only accepts String keys, while values may be of any type,
     * including null.
     */
    private Map m_eventInfo = new HashMap();

    /**
     * Returns null both when the key is absent and when it is mapped to null; the typed getters
     * below make the same null check before casting.
     */
    public Object get(String key)
    {
        return (m_eventInfo.get(key) != null) ? m_eventInfo.get(key) : null;
    }

    /**
     * Falls back to the current time, not null, when nothing is stored; a stored value that is not
     * a Date throws ClassCastException.
     */
    public Date getDateFromKey(String key)
    {
        return (m_eventInfo.get(key) != null) ? (Date) m_eventInfo.get(key) : new Date();
    }

    /**
     * Returns -1 when nothing is stored, so a stored -1 cannot be told apart from an absent key; a
     * non-Integer value throws ClassCastException.
     */
    public int getIntFromKey(String key)
    {
        return (m_eventInfo.get(key) != null) ? ((Integer) m_eventInfo.get(key)).intValue() : -1;
    }

    /**
     * An absent or null value yields the empty string, never null.
     */
    public String getStringFromKey(String key)
    {
        return (m_eventInfo.get(key) != null) ? (String) m_eventInfo.get(key) : "";
    }

    /**
     * Uses containsKey, so it reports true for a key mapped to null even though get and the typed
     * getters treat that key as absent.
     */
    public boolean contains(String key)
    {
        return m_eventInfo.containsKey(key);
    }

    public void put(String key, Object value)
    {
        m_eventInfo.put(key, value);
    }

    /**
     * Returns a formated string containing all the values from your search
     * event info object.
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        // Entries come out in HashMap iteration order, not in the order they were put.
        Iterator<Map.Entry<String, String>> entries = m_eventInfo.entrySet().iterator();
        while (entries.hasNext())
        {
            Map.Entry<String, String> entry = entries.next();
            String key = entry.getKey();
            String value = String.valueOf(entry.getValue());

            // Each entry becomes one "key: value" line; a null value prints as "null", e.g.
            // "START_TIME: null".
            sb.append(key).append(": ").append(value).append("\n");
        }

        return sb.toString();
    }

    public static final Character NORMALIZED_TEXT_SEPARATOR = '/';

}

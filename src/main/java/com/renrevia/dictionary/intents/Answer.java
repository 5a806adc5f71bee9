package com.renrevia.dictionary.intents;

import com.renrevia.userdata.find.AttributeType;
import com.renrevia.userdata.find.UserDataAttribute;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.xml.Node;

import java.util.Map;

/**
 * An answer is the content portion of a rule that is displayed
 * to the end user in response to a query.  It can contain any number
 * of content elements, and is applied when either its associated intent
 * matches the results of a classification operation, or when a pre or post
 * rule with this answer as a consequent is applied to a query.  Like
 * rules, answers can be translated, enabled, and have core profiles
 * associated with them.  
 */
public interface Answer extends GenericAnswer {

    /**
     * Narrows the GenericAnswer TYPE string by one more path segment for template-based answers.
     */
    public static final String TYPE = "RULE/ANSWER/TEMPLATE";
    public static final String TYPE_MISMATCH_ERROR = "INTENT_ANSWER_TYPE_MISMATCH";
    public static final String UNKNOWN_FIELD_ERROR = "INTENT_ANSWER_UNKNOWN_FIELD";

    /**
     * Attribute that holds the answer's template.
     */
    public static final UserDataAttribute ATTR_TEMPLATE 
        = new UserDataAttribute("TEMPLATE", "template", AttributeType.STRING);

    /**
     * The template decides which fields, and so which content element keys, this answer can hold.
     */
    public Template getTemplate() throws IntentException;
    public void setTemplate(Template template) throws IntentException;

    public Map getContentElements();
    public Map getContentElements(String language);
    public ContentElement getContentElement(String field, String language);

    public void setContentElements(Map contentElements) throws IntentException;
    /**
     * Replaces the content elements of one language only, keyed by field.
     */
    public void setContentElements(String language, Map values) throws IntentException;
    public void setContentElement(String field, ContentElement value, String language) throws IntentException;

    /**
     * Builds an element of the given type, with field defaults loaded when asked for.
     */
    public ContentElement newContentElement(Type type, boolean loadDefaults) throws IntentException;
    public ContentElement newContentElement(Type type, String value, boolean isInline) throws IntentException;
    
    /**
     * Renders the answer's content for the given language as a GIML node.
     */
    public Node toGIML(Language language) throws IntentException;
}

/*
 * Holds an answer built from a template: each template field is filled with a content element,
 * kept per language. The template is stored only as a UUID under TEMPLATE and looked up lazily
 * through getTemplate, which falls back to the template named "Answer Template". Content elements
 * are checked against the template's field types when set. saveLocalObjects writes them as plain
 * maps under CONTENT_ELEMENTS, and createLocalObjects rebuilds them from those maps. The template
 * and the content feed the answer-book entries and the GIML rendering.
 */
package com.renrevia.dictionary.intents.impl;

import com.renrevia.dictionary.DictionaryException;
import com.renrevia.dictionary.intents.Answer;
import com.renrevia.dictionary.intents.ContentElement;
import com.renrevia.dictionary.intents.Field;
import com.renrevia.dictionary.intents.IntentException;
import com.renrevia.dictionary.intents.Template;
import com.renrevia.dictionary.intents.Type;
import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.response.TemplateResult;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.UserDataStore;
import com.renrevia.userdata.find.UserDataAttribute;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.xml.Node;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TemplateDictionaryAnswer extends DictionaryAnswer implements Answer {

	private static final String __ident = "$Revision: 1.2.2.3 $";
	
	public static final String GET_TEMPLATE = "Error getting template..";
	
	public static final String NO_TEMPLATE = "No saved template defined.";

	public static final String TEMPLATE_NOT_SAVED = "Templates must be saved.";
	
	public final static String TEMPLATE = "TEMPLATE";
	
    public final static String CONTENT_ELEMENTS = "CONTENT_ELEMENTS";

	/**
	 * Maps a language name to a map from field ID to ContentElement; stays null until a setter or
	 * createLocalObjects creates it, and the language lookups return null in that case.
	 */
	private Map _contentElements;

	/**
	 * Holds the cached template; null means getTemplate must look it up again.
	 */
	private Template _template;

	public TemplateDictionaryAnswer() throws IntentException {
		super("RULE/ANSWER/TEMPLATE");
	}

	public TemplateDictionaryAnswer(final String type) throws IntentException {
		super(type);
	}

	/**
	 * @see DictionaryAnswer#getAvailableAttributes()
	 */
	public Set getAvailableAttributes() {
        // Copies the inherited set into a new THashSet, so adding ATTR_TEMPLATE leaves the
        // superclass's set untouched.
        final Set attrs = new THashSet(super.getAvailableAttributes());
        attrs.add(ATTR_TEMPLATE);
        return attrs;
    }
	
	/**
	 * @see DictionaryAnswer#getAttributeValue(UserDataAttribute)
	 */
	public Object getAttributeValue(final UserDataAttribute attribute)
			throws UserDataException {
		// Attributes are compared by identity, so only the ATTR_TEMPLATE instance itself is
		// answered here; the value is the template's name, and every other attribute goes to the
		// superclass.
		if (attribute == ATTR_TEMPLATE) {
			final Template temp = getTemplate();
			if (temp != null)
				return getTemplate().getName();
			else
				return null;
		} else
			return super.getAttributeValue(attribute);
	}

	/**
	 * @see DictionaryAnswer#copy()
	 */
	public UserDataObject copy() throws UserDataException {
		final TemplateDictionaryAnswer answer = new TemplateDictionaryAnswer();
		// Copies the inherited state into the new answer before this class's own fields are set on
		// it.
		copy(answer);
		
		if (_contentElements != null) {
			// The outer and per-language maps are duplicated; the elements themselves are shared
			// with the original.
			answer._contentElements = new HashMap();
			final Iterator i = _contentElements.keySet().iterator();
			while (i.hasNext()) {
				final Object langId = i.next();
				final Map langMap = (Map) _contentElements.get(langId);
				answer._contentElements.put(langId, langMap == null ? null : new HashMap(langMap));
			}
		}
		
		if (_template != null) {
			// The template object is shared with the copy, not duplicated.
			answer._template = _template;
		}
		
		return answer;
	}

	/**
	 * @see com.renrevia.dictionary.intents.IntentDictionaryObjectBase#getSimpleAnswerBookEntries()
	 */
	public List getSimpleAnswerBookEntries() {
		// Builds one entry from PURPOSE and INTENTS only, with no template name, fields or content
		// and a score boost of -1, so no template lookup is made and this cannot fail on a missing
		// template.
		final List answerParts = new ArrayList();
		final AnswerPart part = new AnswerPart(getIntValue("PURPOSE"),
				new IntentAnswerSource((Set) getValue("INTENTS"), null, null,
						null, -1), 0F);
		part.setRule(this);
		answerParts.add(part);
		return answerParts;
	}

	/**
	 * @see com.renrevia.dictionary.intents.IntentDictionaryObjectBase#getAnswerBookEntries()
	 */
	public List getAnswerBookEntries() {
		try {
			final List answerParts = new ArrayList();
			final Template template = getTemplate();
			// Because getTemplate falls back to the default template, this is reached only when
			// that default lookup also returns nothing.
			if (template == null)
				return answerParts; // null template, return empty answer book
			// The live _contentElements map is passed, not a copy, along with the template's name
			// and fields and the score boost.
			final AnswerPart part = new AnswerPart(getIntValue("PURPOSE"),
					new IntentAnswerSource( (Set) getValue("INTENTS"),
							template.getName(), template.getFields(),
							_contentElements, getScoreBoost()), 0F);
			part.setRule(this);
			answerParts.add(part);
			return answerParts;
		} catch (final IntentException e) {
			// Lookup failures are logged and turned into an empty list, so callers get no entry
			// rather than an exception.
			Execution.context().log().event( 0, GET_TEMPLATE, e);
			return new ArrayList();
		} catch (final DictionaryException e) {
			Execution.context().log().event( 0, GET_TEMPLATE, e);
			return new ArrayList();
		}
	}

	/**
	 * Looks a template up by its UUID, turning a DictionaryException into an IntentException;
	 * setTemplate uses it to test that a template is saved.
	 */
	private Template getTemplate(final String id) throws IntentException {
		try {
			final Template template = Execution.context().intents()
					.getTemplateByID(id);
			return template;
		} catch (final DictionaryException e) {
			throw new IntentException(e);
		}
	}

	/**
	 * Lazily loads and caches the stored template, or the template named "Answer Template" when
	 * none is stored or found; the cache is cleared on reload in createLocalObjects.
	 */
	public Template getTemplate() throws IntentException {
		// For example, with TEMPLATE holding a UUID that the lookup cannot resolve, _template
		// stays null and the named default is loaded next.
		if (_template == null && getValue(TEMPLATE) != null)
			_template = getTemplate((String) getValue(TEMPLATE));
		if (_template == null) {// default template
			try {
				_template = Execution.context().intents().getTemplateByName(
						"Answer Template");
			} catch (final DictionaryException e) {
				throw new IntentException(e);
			}
		}

		return _template;
	}

	/**
	 * @see Answer#setTemplate(Template)
	 */
	public void setTemplate(final Template template) throws IntentException {
		// Precondition: the template must already be retrievable by its UUID, otherwise nothing is
		// changed and TEMPLATE_NOT_SAVED is thrown.
		if (getTemplate(template.getUuid()) == null) // check if template has
														// been saved
			throw new IntentException(TEMPLATE_NOT_SAVED);
		_template = template;
		// Only the UUID is stored, which is why createLocalObjects can drop _template and let
		// getTemplate resolve it again.
		setValue(TEMPLATE, template.getUuid());
		// clear content elements
		final Map contentElements = new HashMap();
		// Stores an empty map under CONTENT_ELEMENTS and clears _contentElements in memory.
		setValue(CONTENT_ELEMENTS, contentElements);
		_contentElements = contentElements;
	}

	/**
	 * @see Answer#getContentElements()
	 */
	public Map getContentElements() {
		return _contentElements;
	}
	

	/**
     * @see Answer#getContentElements(String)
     */
    public Map getContentElements(String langName) {
        // Tries the requested language, then "other", then the current execution language. For
        // example, asking for "fr" when the map holds "other" and "en" returns the "other" map.
        if (_contentElements == null) return null;
        Map langMap = (Map)_contentElements.get(langName);
        if (langMap == null) {
            // If the requested language is not found, return default or current language.
            langMap = (Map)_contentElements.get("other");
            if (langMap == null) {
                langMap = (Map)_contentElements.get(Execution.context().language().getName());
            }
        }
        return langMap;
    }
	
	/**
	 * Get a content element for given language.
	 * @see com.renrevia.dictionary.intents.Answer#getContentElement(java.lang.String, java.lang.String)
	 */
	@Override
	public ContentElement getContentElement(String id, String langName) {
		// Picks the language map with the same three-step fallback as getContentElements(String),
		// then looks the field ID up in it; returns null when no map or no element is found.
		if (_contentElements == null) return null;
		Map langMap = (Map)_contentElements.get(langName);
		if (langMap == null) {
			// If the requested language is not found, return default or current language.
			langMap = (Map)_contentElements.get("other");
			if (langMap == null) {
				langMap = (Map)_contentElements.get(Execution.context().language().getName());
			}
		}
		if (langMap == null) return null;
		return (ContentElement)langMap.get(id);
	}

	/**
	 * A null map is stored without any checks. Otherwise, for every template field and every
	 * language map, an element stored under that field's ID must have the field's type. Missing
	 * fields and keys that are not template fields pass unchecked, and the given map is kept by
	 * reference.
	 */
	public void setContentElements(final Map elements) throws IntentException {
		if (elements != null) {
			final Template template = getTemplate();
			if (template == null)
				throw new IntentException(NO_TEMPLATE);
			final List fields = template.getFields();
			for (int i = 0; i < fields.size(); i++) {
				final Field field = (Field) fields.get(i);
				final Iterator j = elements.keySet().iterator();
				while (j.hasNext()) {
					final Map langMap = (Map)elements.get(j.next());
					final ContentElement element = (ContentElement) langMap.get(field.getID());
					if (element != null
							&& !element.getType().equals(field.getType()))
						throw new IntentException("INTENT_ANSWER_TYPE_MISMATCH");
				}
			}
		}
		_contentElements = elements;
	}
	
	public void setContentElements(String langName, Map langMap) throws IntentException {
	    // A null language name is ignored; a null langMap removes that language instead of storing
	    // it.
	    if (langName != null) {
    		final Template template = getTemplate();
    		if (template == null)
    			throw new IntentException(NO_TEMPLATE);
    		if (langMap != null) {
    			final List fields = template.getFields();
    			for (int i = 0; i < fields.size(); i++) {
    				final Field field = (Field) fields.get(i);
    				// The same type rule as the bulk setter is applied, but to one language only.
    				final ContentElement element = (ContentElement) langMap.get(field.getID());
    				if (element != null
    						&& !element.getType().equals(field.getType()))
    					throw new IntentException("INTENT_ANSWER_TYPE_MISMATCH");
    			}
    			if (_contentElements == null) {
    			    _contentElements = new HashMap();
    			}
    			_contentElements.put(langName, langMap);
    		} else {
    			if (_contentElements != null) _contentElements.remove(langName);
    		}
	    }
	}

	/**
	 * @see com.renrevia.dictionary.intents.Answer#setContentElement(java.lang.String,
	 *      com.renrevia.dictionary.intents.ContentElement, java.lang.String)
	 */
	public void setContentElement(final String id,
			final ContentElement contentElement, String langName) throws IntentException {
		// Unlike the bulk setters, the field ID must exist in the template and the element's type
		// must equal the field's type.
		final Template template = getTemplate();
		if (template == null)
			throw new IntentException(NO_TEMPLATE);
		final Field field = template.getField(id);
		if (field == null)
			throw new IntentException("INTENT_ANSWER_UNKNOWN_FIELD");
		if (!field.getType().equals(contentElement.getType()))
			throw new IntentException("INTENT_ANSWER_TYPE_MISMATCH");
		if (_contentElements == null) {
			_contentElements = new HashMap();
		}
		Map langMap = (Map)_contentElements.get(langName);
		// Creates the language map on first use; it is put back below, so a new map is registered
		// and an existing one is simply reused.
		if (langMap == null) {
		    // initialize this language map
		    langMap = new HashMap();
		}
		langMap.put(id, contentElement);
		_contentElements.put(langName, langMap);
	}

	/**
	 * @see com.renrevia.dictionary.intents.Answer#newContentElement(com.renrevia.dictionary.intents.Type,
	 *      boolean)
	 */
	public ContentElement newContentElement(final Type type, final boolean shared)
			throws IntentException {
		// Only unshared elements are supported; they are StaticContent objects built from two null
		// arguments and the given type.
		if (shared)
			throw new UnsupportedOperationException(
					"Shared content elements not implemented");
		else
			return new StaticContent( null, null, type);
	}

	/**
	 * @see com.renrevia.dictionary.intents.Answer#newContentElement(com.renrevia.dictionary.intents.Type,
	 *      java.lang.String, boolean)
	 */
	public ContentElement newContentElement(final Type type, final String value,
			final boolean shared) throws IntentException {
		// Creates the element through the two-argument factory, so the same shared rule applies,
		// then sets its value.
		final ContentElement ce = newContentElement(type, shared);
		ce.setValue(value);
		return ce;
	}

	/**
	 * @see com.renrevia.dictionary.intents.Answer#toGIML(com.renrevia.util.i18n.Language)
	 */
	public Node toGIML(Language lang) throws IntentException {
		final Template template = getTemplate();
		final List fields = template.getFields();
		final ArrayList elements = new ArrayList();
		// Uses the same language fallback as getContentElements(String); with no content every
		// field is empty.
		Map langMap = getContentElements(lang.getName());
		for (int i = 0; i < fields.size(); i++) {
			final Field f = (Field) fields.get(i);
			final ContentElement e = langMap == null ? null : (ContentElement) langMap.get(f.getID());

			if (e == null) {
				elements.add("");
			} else {
				try {
					elements.add(e.getValue());
				} catch (final RenreviaException ex) {
					throw new IntentException(ex);
				}
			}
		}

		// The values, the template's fields, 0 and this answer's name are passed as they are;
		// generateGIML is then called with null.
		final TemplateResult result = new TemplateResult(template.getName(),
				elements, fields, 0, getName());

		return result.generateGIML(null);
	}
	
	
	/**
	 * @see DictionaryAnswer#saveLocalObjects(com.renrevia.userdata.UserDataStore)
	 */
	protected void saveLocalObjects(final UserDataStore data) {
		super.saveLocalObjects(data);

		// When _contentElements is null the stored CONTENT_ELEMENTS value is left as it was.
		// Otherwise each element is cast to DictionaryContentElement and converted with toMap, so
		// every stored element must be of that class.
		if (_contentElements != null) {
			final Map contentElements = new HashMap();
			Iterator i = _contentElements.keySet().iterator();
			while (i.hasNext()) {
				String langId = (String)i.next();
				Map langElements = new HashMap();
				final Map langMap = (Map)_contentElements.get(langId);
				Iterator j = langMap.keySet().iterator();
				while (j.hasNext()) {
					String id = (String)j.next();
					DictionaryContentElement element = (DictionaryContentElement)langMap.get(id);
					langElements.put(id, DictionaryContentElement.toMap(element));
				}
				contentElements.put(langId, langElements);
			}
			setValue(CONTENT_ELEMENTS, contentElements);
		}
	}

	/**
	 * @see DictionaryAnswer#createLocalObjects(com.renrevia.userdata.UserDataStore)
	 */
	protected void createLocalObjects(final UserDataStore data) throws UserDataException {
		super.createLocalObjects(data);
		// Clears the cached template so the next getTemplate call loads the stored one, or the
		// default when none is stored or found.
		_template = null;

		try {
			final Map contentElements = (Map) getValue(CONTENT_ELEMENTS);
			
			// The field is replaced before any element is decoded, so it is non-null after this
			// method even when nothing was stored.
			_contentElements = new HashMap();
			
			if (contentElements != null) {
				Iterator i = contentElements.keySet().iterator();
				while (i.hasNext()) {
					String langId = (String)i.next();
					Map langElements = new HashMap();
					final Map langMap = (Map)contentElements.get(langId);
					Iterator j = langMap.keySet().iterator();
					while (j.hasNext()) {
						String id = (String)j.next();
						langMap.get(id);
						final Map elementMap = (Map) langMap.get(id);
						// Each element map is turned back into a content element by fromMap, the
						// inverse of the toMap step in saveLocalObjects.
						langElements.put(id,
								DictionaryContentElement.fromMap(elementMap));
					}
					_contentElements.put(langId, langElements);
				}
			}
		} catch (final IntentException e) {
			// A decoding failure is logged, not rethrown, leaving the languages that were read
			// before it in place.
			Execution.context().log().event(0, "ERROR_LOADONG_CONTENT_ELEMENT", e);
		}
	}
	
	/**
	 * Returns the template's name followed by the content map's toString, or "<Answer>" when the
	 * template lookup throws.
	 */
	public String prettyString() 
	{
		try
		{
			final StringBuffer sb = new StringBuffer();
			sb.append( this.getTemplate().getName() );
			sb.append( this._contentElements );
			return sb.toString();
		}
		catch( IntentException e )
		{
			e.printStackTrace();
			return "<Answer>";
		}
	}

}

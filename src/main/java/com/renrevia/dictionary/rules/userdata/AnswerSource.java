/*
 * Base type for the sources behind an answer, which serialise to and from plain maps. Each
 * subclass reports a type string, which createMap writes under "type". createFromMap reads that
 * string back, builds the matching subclass with its no-argument constructor, and then calls
 * fillinValuesFromMap so the subclass can restore its own fields. A subclass that adds fields
 * overrides both map methods, keeping them symmetric.
 */
package com.renrevia.dictionary.rules.userdata;

import com.renrevia.infra.Execution;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class AnswerSource implements Serializable {

	/** Answer book constant */
	public static final String CONSEQUENCE_TYPE = "AnswerBook";

	/** Answer book constant */
	protected static final String TYPE_STRING = "type";

	/** Answer book constant */
	public static final String DATABASE = "DATABASE_ANSWERSOURCE";

	/** Answer book constant */
	public static final String DOCUMENTS = "DOCUMENTS_ANSWERSOURCE";

	/** Answer book constant */
	public static final String GLOSSARY = "GLOSSARY_ANSWERSOURCE";

	/** Answer book constant */
	public static final String CUSTOM_TEXT = "CUSTOM_TEXT_ANSWERSOURCE";

	/** Answer book constant */
	public static final String PLUGIN = "PLUGIN_ANSWERSOURCE";

	/** Answer book constant */
	public static final String PREFERENCE = "PREFERENCE_ANSWERSOURCE";

	/** Answer book constant */
	public static final String EXACT_ANSWER = "EXACT_ANSWER_ANSWERSOURCE";

	/** Answer book constant */
	public static final String PROCESS_WIZARD = "PROCESS_WIZARD_ANSWERSOURCE";


	public static final String URL="URL_ANSWERSOURCE";
	
	public static final String INTENT="INTENT_ANSWER_SOURCE";
	
	/**
	 * Get the text strings of this answer source
	 */
	public abstract Set getTextStrings();

	public abstract String getType();

	public Map createMap() {
		Map map = new HashMap();
		map.put(TYPE_STRING, getType());
		return map;
	}

	/**
	 * Does nothing in the base class; subclasses override it and call it first.
	 */
	public void fillinValuesFromMap(final Map map) {

	}

	/**
	 * Lists nine of the type constants; INTENT is not among them.
	 */
	public static String[] SOURCE_TYPES = new String[] { CUSTOM_TEXT, URL, EXACT_ANSWER, DOCUMENTS, DATABASE, AnswerSource.GLOSSARY, PLUGIN,
			PREFERENCE, PROCESS_WIZARD };

	/**
	 * The map must hold a String under "type", since equals is called on it. INTENT returns null
	 * without logging anything, while an unrecognised type is logged as an event and also returns
	 * null.
	 */
	public static AnswerSource createFromMap(final Map map) {
		String type = ((String) map.get(TYPE_STRING));
		AnswerSource as = null;
		if (type.equals(DATABASE)) {
			as = new DatabaseAnswerSource();
		} else if (type.equals(DOCUMENTS)) {
			as = new DocumentsAnswerSource();
		} else if (type.equals(EXACT_ANSWER)) {
			as = new ExactAnswerSource();
		} else if (type.equals(GLOSSARY)) {
			as = new GlossaryAnswerSource();
		} else if (type.equals(CUSTOM_TEXT)) {
			as = new CustomTextAnswerSource();
		} else if (type.equals(PLUGIN)) {
			as = new PluginAnswerSource();
		} else if (type.equals(PREFERENCE)) {
			as = new PreferenceAnswerSource();
		} else if (type.equals(PROCESS_WIZARD)) {
			as = new PluginAnswerSource();
		} else if (type.equals(URL)) {
			as = new UrlAnswerSource();
		}else if(type.equals(INTENT)){
			as = null;
		}else {
			Execution.context().log().event(0, "DATASOURCE_TYPE_NOT_FOUND", type);
			return null;
		}
		if (as != null) {
			as.fillinValuesFromMap(map);
		}
		return as;
	}
}

/*
 * Keeps three alias maps, for labels, words and variables, plus a metadata map, all stored as
 * named values of the underlying XML domain object, and reads them back with getValue. putAlias
 * and removeAlias normalise a key before touching a map, and getAlias tries up to three spellings
 * of a key to find it. getAttributeValue exposes the keys and values of the maps through the
 * UserDataAttribute constants, both per map and combined across all three. An absent map reads as
 * empty or zero rather than null.
 */
package com.renrevia.dictionary.rules.userdata;

import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.domain.XMLDomainDataObject;
import com.renrevia.userdata.find.AttributeType;
import com.renrevia.userdata.find.UserDataAttribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps labels, words and variables to their aliases
 * 
 */
public class AliasList extends XMLDomainDataObject {

	/**
	 * Type of domain objects
	 */
	public static final String TYPE = "ALIAS_LIST";

	/**
	 * Names under which each alias map is stored in the value store; getValue returns null for a
	 * map that was never written.
	 */
	public static final String LABEL_MAP = "labels";
	public static final String WORD_MAP = "words";
	public static final String VARIABLE_MAP = "variables";

	public static final String META_DATA = "METADATA";

	/**
	 * Stored as a boolean value of its own, so removeAllEntries leaves it untouched.
	 */
	private static final String ENTRY_OVERRIDING_BOOL = "entry_overriding";

	/**
	 * KEYS and VALUES combine all three maps; the other attributes each cover one map.
	 */
	public static final UserDataAttribute KEYS = new UserDataAttribute("KEYS", "Keys", AttributeType.STRING_COLLECTION);
	public static final UserDataAttribute WORD_KEYS = new UserDataAttribute("WORD_KEYS", "Keys for the simple word aliases",
			AttributeType.STRING_COLLECTION);
	public static final UserDataAttribute LABEL_KEYS = new UserDataAttribute("LABEL_KEYS", "Keys for the concept aliases",
			AttributeType.STRING_COLLECTION);
	public static final UserDataAttribute VARIABLE_KEYS = new UserDataAttribute("VARIABLE_KEYS", "Keys for the variable aliases",
			AttributeType.STRING_COLLECTION);
	public static final UserDataAttribute VALUES = new UserDataAttribute("VALUES", "Values", AttributeType.STRING_COLLECTION);
	public static final UserDataAttribute WORD_VALUES = new UserDataAttribute("WORD_VALUES", "Values for the simple word aliases",
			AttributeType.STRING_COLLECTION);
	public static final UserDataAttribute LABEL_VALUES = new UserDataAttribute("LABEL_VALUES", "Values for the concept aliases",
			AttributeType.STRING_COLLECTION);
	public static final UserDataAttribute VARIABLE_VALUES = new UserDataAttribute("VARIABLE_VALUES", "Values for the variable aliases",
			AttributeType.STRING_COLLECTION);

	public AliasList() {
		super(null, TYPE, null);
	}

	@Override
	public UserDataObject copy() {
		AliasList res = new AliasList();
		// Creating an AliasList here keeps the copy's runtime type; the copying itself is done by
		// the superclass.
		super.copy(res);
		return res;
	}

	@Override
	public Object getAttributeValue(UserDataAttribute attribute) throws UserDataException {
		// A null attribute returns null here instead of going to the superclass.
		if (attribute == null) {
			return null;
		}

		if (attribute.equals(KEYS)) {
			return getAliasKeys();
		} else if (attribute.equals(WORD_KEYS)) {
			return getWords();
		} else if (attribute.equals(LABEL_KEYS)) {
			return getLabels();
		} else if (attribute.equals(VARIABLE_KEYS)) {
			return getVariables();
		} else if (attribute.equals(VALUES)) {
			return getAliasValues();
		} else if (attribute.equals(WORD_VALUES)) {
			return getWordValues();
		} else if (attribute.equals(LABEL_VALUES)) {
			return getLabelValues();
		} else if (attribute.equals(VARIABLE_VALUES)) {
			return getVariableValues();
		}

		// Attributes not declared in this class are answered by the superclass.
		return super.getAttributeValue(attribute);
	}

	@Override
	public Set getAvailableAttributes() {
		// Built as a new HashSet so the added attributes never go into the set the superclass
		// returned.
		Set attributes = new HashSet(super.getAvailableAttributes());
		attributes.add(KEYS);
		attributes.add(WORD_KEYS);
		attributes.add(LABEL_KEYS);
		attributes.add(VARIABLE_KEYS);
		attributes.add(VALUES);
		attributes.add(WORD_VALUES);
		attributes.add(LABEL_VALUES);
		attributes.add(VARIABLE_VALUES);
		return attributes;
	}

	public void setEntryOverriding(boolean overriding) {
		setBooleanValue(ENTRY_OVERRIDING_BOOL, overriding);
	}

	public boolean getEntryOverriding() {
		return getBooleanValue(ENTRY_OVERRIDING_BOOL);
	}

	private Map getWordMap() {
		return (Map) getValue(WORD_MAP);
	}

	private Map getLabelMap() {
		return (Map) getValue(LABEL_MAP);
	}

	private Map getVariableMap() {
		return (Map) getValue(VARIABLE_MAP);
	}

	public boolean wordMapExists() {
		return getWordMap() != null;
	}

	public boolean labelMapExists() {
		return getLabelMap() != null;
	}

	public boolean variableMapExists() {
		return getVariableMap() != null;
	}

	/**
	 * The length check keeps a lone quote character from counting as quoted: "\"" starts and ends
	 * with a quote but has length 1.
	 */
	public static boolean isQuoted(final String key) {
		return ((key.length() > 1) && (key.startsWith("\"") && key.endsWith("\"")));
	}

	/**
	 * Same rule with angle brackets: "<>" is a concept, "<" is not.
	 */
	public static boolean isConcept(final String key) {
		return ((key.length() > 1) && (key.startsWith("<") && key.endsWith(">")));
	}

	public static String quote(final String key) {
		return "\"" + key + "\"";
	}

	/**
	 * Tries the key as given, then its lowercase form unless caseSensitive, then the key wrapped
	 * in quotes; returns null if all miss. With "foo" stored, getAlias(map, "Foo", false) hits on
	 * the second try, while caseSensitive true misses twice and returns null. Concept keys are not
	 * rewritten here, so a caller must pass the '.' form that putAlias stored.
	 */
	public String getAlias(final String map, final String key, final boolean caseSensitive) {
		String res = (String) getMapItem(map, key);
		if (res != null) {
			return res;
		}
		if (!(caseSensitive)) {
			res = (String) getMapItem(map, key.toLowerCase());
			if (res != null) {
				return res;
			}
		}
		res = (String) getMapItem(map, quote(key));
		return res;
	}

	/**
	 * Normalises the key the way getAlias expects: "<Geo:City>" becomes "<Geo.City>" and keeps its
	 * case, "\"Hello\"" stays as given, and "Hello" becomes "hello". The concept check is repeated
	 * after the replace, which never changes the brackets.
	 */
	public void putAlias(final String map, String key, final String value) {

		if (isConcept(key)) {
			key = key.replace(':', '.');
		}
		key = (isQuoted(key) || isConcept(key)) ? key : key.toLowerCase();
		putMapItem(map, key, value);
	}

	/**
	 * Must normalise exactly as putAlias does, or the remove would miss the stored key.
	 */
	public void removeAlias(final String map, String key) {
		if (isConcept(key)) {
			key = key.replace(':', '.');
		}
		key = (isQuoted(key) || isConcept(key)) ? key : key.toLowerCase();
		removeMapItem(map, key);
	}

	/**
	 * The overloads without a flag look up case-insensitively.
	 */
	public String getLabelAlias(final String label) {
		return getAlias(LABEL_MAP, label, false);
	}

	public String getWordAlias(final String word) {
		return getAlias(WORD_MAP, word, false);
	}

	public String getVariableAlias(final String variable) {
		return getAlias(VARIABLE_MAP, variable, false);
	}

	public String getLabelAlias(final String label, final boolean caseSensitive) {
		return getAlias(LABEL_MAP, label, caseSensitive);
	}

	public String getWordAlias(final String word, final boolean caseSensitive) {
		return getAlias(WORD_MAP, word, caseSensitive);
	}

	public String getVariableAlias(final String variable, final boolean caseSensitive) {
		return getAlias(VARIABLE_MAP, variable, caseSensitive);
	}

	public void putLabelAlias(final String label, final String value) {
		putAlias(LABEL_MAP, label, value);
	}

	public void putWordAlias(final String word, final String value) {
		putAlias(WORD_MAP, word, value);
	}

	public void putVariableAlias(final String variable, final String value) {
		putAlias(VARIABLE_MAP, variable, value);
	}

	public void removeLabelAlias(final String label) {
		removeAlias(LABEL_MAP, label);
	}

	public void removeWordAlias(final String word) {
		removeAlias(WORD_MAP, word);
	}

	public void removeVariableAlias(final String variable) {
		removeAlias(VARIABLE_MAP, variable);
	}

	/** Set the metadata map **/
	public void setMetaData(final Map map) {
		// Replaces the whole metadata map.
		setValue(META_DATA, map);
	}

	/** Set a single metadata entry **/
	public void setMetaData(final String key, final Object value) {
		// getMetaData returns a copy, so the updated map has to be written back with setMetaData
		// or the new entry would be lost.
		Map map = getMetaData();
		if (map == null) {
			map = new HashMap();
		}
		map.put(key, value);
		setMetaData(map);
	}

	/** Get a copy of the metadata map **/
	public Map getMetaData() {
		// Returns a fresh HashMap so callers cannot change the stored map directly; with no map it
		// returns an empty one.
		Map map = (Map) getValue(META_DATA);
		if (map == null) {
			return new HashMap();
		}
		return new HashMap(map);
	}

	/**
	 * When the map exists this returns its own key set view, not a copy; when it is absent it
	 * returns a new empty set.
	 */
	public Set getLabels() {
		if (getLabelMap() != null) {
			return getLabelMap().keySet();
		} else {
			return new HashSet();
		}
	}

	public Set getWords() {
		if (getWordMap() != null) {
			return getWordMap().keySet();
		} else {
			return new HashSet();
		}
	}

	public Set getVariables() {
		if (getVariableMap() != null) {
			return getVariableMap().keySet();
		} else {
			return new HashSet();
		}
	}

	/**
	 * The value getters follow the same pattern and return an empty HashSet when the map is
	 * absent.
	 */
	public Collection getLabelValues() {
		if (getLabelMap() != null) {
			return getLabelMap().values();
		} else {
			return new HashSet();
		}
	}

	public Collection getWordValues() {
		if (getWordMap() != null) {
			return getWordMap().values();
		} else {
			return new HashSet();
		}
	}

	public Collection getVariableValues() {
		if (getVariableMap() != null) {
			return getVariableMap().values();
		} else {
			return new HashSet();
		}
	}

	/**
	 * Counts return 0 for a map that was never stored.
	 */
	public int getNumLabels() {
		Map m = getLabelMap();
		if (m == null) {
			return 0;
		} else {
			return m.size();
		}
	}

	public int getNumVariables() {
		Map m = getVariableMap();
		if (m == null) {
			return 0;
		} else {
			return m.size();
		}
	}

	public int getNumWords() {
		Map m = getWordMap();
		if (m == null) {
			return 0;
		} else {
			return m.size();
		}
	}

	/**
	 * Get all the values defined by this alias list (but not metadata)
	 */
	public List getAliasValues() {
		// Values are appended in the order words, labels, variables, and a list keeps duplicates,
		// so a value used in two maps appears twice.
		ArrayList values = new ArrayList();
		if (wordMapExists()) {
			values.addAll(getWordMap().values());
		}
		if (labelMapExists()) {
			values.addAll(getLabelMap().values());
		}
		if (variableMapExists()) {
			values.addAll(getVariableMap().values());
		}
		return values;
	}

	/**
	 * Get all the keys for all the aliases defined here.
	 */
	public List getAliasKeys() {
		// Keys are not merged either: a key present in both the word and label maps is listed
		// twice.
		ArrayList values = new ArrayList();
		if (wordMapExists()) {
			values.addAll(getWordMap().keySet());
		}
		if (labelMapExists()) {
			values.addAll(getLabelMap().keySet());
		}
		if (variableMapExists()) {
			values.addAll(getVariableMap().keySet());
		}
		return values;
	}

	/**
	 * Resets the alias list to empty, keeping all metadata intact
	 */
	public void removeAllEntries() {
		// Only the three alias maps are unset; the metadata map and the entry-overriding flag are
		// stored under other names and survive.
		unsetValue(WORD_MAP);
		unsetValue(LABEL_MAP);
		unsetValue(VARIABLE_MAP);
	}
}

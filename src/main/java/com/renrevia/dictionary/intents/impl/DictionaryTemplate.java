/*
 * Keeps an answer template's fields as DictionaryField objects in a live list. saveLocalObjects
 * turns each field into a map and stores the list under FIELDS, and createLocalObjects rebuilds
 * the fields from those maps. copy uses the same map round trip, so a copied template gets fields
 * of its own rather than shared ones. Field names are held per language name, and the execution
 * context's language is the one used when no language is given.
 */
package com.renrevia.dictionary.intents.impl;

import com.renrevia.dictionary.DictionaryDataObject;
import com.renrevia.dictionary.intents.Field;
import com.renrevia.dictionary.intents.Template;
import com.renrevia.dictionary.intents.Type;
import com.renrevia.infra.Execution;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.UserDataStore;
import com.renrevia.util.i18n.Language;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An answer template: the ordered fields an intent answer fills. The fields are stored under
 * FIELDS as a list of maps (ID, NAMES: language name -> name, TYPE, REQUIRED, DEFAULT).
 */
public class DictionaryTemplate
	extends DictionaryDataObject
	implements Template
{
	private static final long serialVersionUID = 8100L;

	private static final String FIELDS = "FIELDS";
	private static final String ID = "ID";
	private static final String NAMES = "NAMES";
	private static final String TYPE_KEY = "TYPE";
	private static final String REQUIRED = "REQUIRED";
	private static final String DEFAULT = "DEFAULT";

	/**
	 * Save and copy cast each entry to DictionaryField, so only that class may be put here.
	 * getField accepts any Field.
	 */
	private List _fields = new ArrayList();

	/**
	 * One field of a template; names are kept per language name.
	 */
	public static class DictionaryField implements Field, Serializable
	{
		private static final long serialVersionUID = 8100L;

		private final String _id;
		private Map _names = new HashMap();
		private Type _type;
		private boolean _required;
		private String _default;

		public DictionaryField(String id, Type type, boolean required, String defaultValue)
		{
			_id = id;
			_type = type;
			_required = required;
			_default = defaultValue;
		}

		DictionaryField(Map map)
		{
			// REQUIRED is read through String.valueOf, so a stored "true" in any case gives true,
			// while a missing value ("null") or anything else gives false.
			this((String) map.get(ID), Type.decode((String) map.get(TYPE_KEY)),
				 Boolean.valueOf(String.valueOf(map.get(REQUIRED))).booleanValue(),
				 (String) map.get(DEFAULT));
			// Names are copied in rather than shared with the stored map.
			if (map.get(NAMES) != null)
				_names.putAll((Map) map.get(NAMES));
		}

		Map toMap()
		{
			Map map = new HashMap();
			map.put(ID, _id);
			// A copy of the names, so the saved map does not change when the field is renamed
			// later.
			map.put(NAMES, new HashMap(_names));
			// The type must be set, or saving the field fails here.
			map.put(TYPE_KEY, _type.getName());
			map.put(REQUIRED, String.valueOf(_required));
			// A null default is left out and reads back as null.
			if (_default != null)
				map.put(DEFAULT, _default);
			return map;
		}

		public String getID()
		{
			return _id;
		}

		public String getName(Language language)
		{
			return (String) _names.get(language.getName());
		}

		/** The name in the language of the execution context, else in any language. */
		public String getName()
		{
			String name = getName(Execution.context().language());
			// Falls back to a name in any language. Which one is not defined, because HashMap
			// order is unspecified.
			if (name == null && !_names.isEmpty())
				name = (String) _names.values().iterator().next();
			return name;
		}

		public void setName(String name, Language language)
		{
			_names.put(language.getName(), name);
		}

		public void setName(String name)
		{
			setName(name, Execution.context().language());
		}

		public Type getType()
		{
			return _type;
		}

		public void setType(Type type)
		{
			_type = type;
		}

		public boolean isRequired()
		{
			return _required;
		}

		public void setRequired(boolean val)
		{
			_required = val;
		}

		public String getDefault()
		{
			return _default;
		}

		public void setDefault(String value)
		{
			_default = value;
		}

		public String toString()
		{
			return _id;
		}
	}

	public DictionaryTemplate()
	{
		super(null, TYPE, null);
	}

	public List getFields()
	{
		// The live list: changes made to it change the template.
		return _fields;
	}

	public void setFields(List fields)
	{
		// Keeps a copy of the given list; null gives an empty template.
		_fields = fields == null ? new ArrayList() : new ArrayList(fields);
	}

	public Field getField(String name)
	{
		for (Iterator i = _fields.iterator(); i.hasNext(); ) {
			Field f = (Field) i.next();
			// Compares field IDs and returns the first match, or null when no ID matches.
			if (f.getID().equals(name))
				return f;
		}
		return null;
	}

	/** A new field; it becomes part of the template only when added with setFields. */
	public Field newField(String id, Type type, boolean required)
	{
		return new DictionaryField(id, type, required, null);
	}

	public Field newField(String id, Type type, boolean required, String defaultValue)
	{
		return new DictionaryField(id, type, required, defaultValue);
	}

	public UserDataObject copy()
		throws UserDataException
	{
		DictionaryTemplate t = new DictionaryTemplate();
		copy(t);
		// Fields are rebuilt from their maps, so edits to the copy's fields leave this template
		// alone.
		t._fields = new ArrayList();
		for (Iterator i = _fields.iterator(); i.hasNext(); )
			t._fields.add(new DictionaryField(((DictionaryField) i.next()).toMap()));
		return t;
	}

	protected void saveLocalObjects(UserDataStore data)
	{
		super.saveLocalObjects(data);
		List list = new ArrayList(_fields.size());
		for (Iterator i = _fields.iterator(); i.hasNext(); )
			list.add(((DictionaryField) i.next()).toMap());
		// Replaces the whole stored list on every save.
		setValue(FIELDS, list);
	}

	protected void createLocalObjects(UserDataStore data)
		throws UserDataException
	{
		super.createLocalObjects(data);
		_fields = new ArrayList();
		// A template saved without FIELDS loads with no fields.
		List list = (List) getValue(FIELDS);
		if (list != null) {
			for (Iterator i = list.iterator(); i.hasNext(); )
				_fields.add(new DictionaryField((Map) i.next()));
		}
	}
}

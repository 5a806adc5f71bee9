/*
 * Holds a named, typed content element and converts it to and from a flat map with string keys.
 * toMap writes only non-null fields, and writes the value only when there is no IM reference.
 * fromMap builds an IMContent when an IM reference is present and a StaticContent otherwise, and
 * copy makes a new element through that round trip. getID always returns 0, and getDate and
 * getAuthor throw.
 */
package com.renrevia.dictionary.intents.impl;

import com.renrevia.dictionary.intents.ContentElement;
import com.renrevia.dictionary.intents.IntentException;
import com.renrevia.dictionary.intents.Type;
import com.renrevia.infra.RenreviaException;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class DictionaryContentElement
	implements ContentElement
{
	private static final String __ident = "$Revision: 1.2.2.2 $";

	// Keys for data map
	private static final String NAME = "NAME";
	private static final String DESCRIPTION = "DESCRIPTION";
	private static final String NOTES = "NOTES";
	private static final String TYPE = "TYPE";
	private static final String VALUE = "VALUE";
	private static final String IM_REF = "IM_REF";

	private String _name;
	private String _description;
	private String _notes;
	private String _IMReference;
	private Type _type;

	public DictionaryContentElement(String name, String desc, Type type)
	{
		this(name, desc, type, null);
	}

	public DictionaryContentElement(String name, String desc, Type type, String IMReference)
	{
		_name = name;
		_description = desc;
		_type = type;
		_IMReference = IMReference;
	}

	/**
	 * The type is stored by name and read back with Type.decode; if getValue throws, the error is
	 * printed and the map has no VALUE entry.
	 */
	public static Map toMap(DictionaryContentElement element)
	{
		Map map = new HashMap();
		addToMap(map, NAME, element.getName());
		addToMap(map, DESCRIPTION, element.getDescription());
		addToMap(map, NOTES, element.getNotes());
		addToMap(map, TYPE, element.getType().getName());
		
		addToMap(map, IM_REF, element.getIMReference());
		try{
			if (element.getIMReference() == null){
				addToMap(map, VALUE, element.getValue());
			}
		}catch(RenreviaException ex){
			ex.printStackTrace();
		}
		return map;
	}

	public static ContentElement fromMap(Map map)
		throws IntentException
	{
		String name = (String) map.get(NAME);
		String desc = (String) map.get(DESCRIPTION);
		String notes = (String) map.get(NOTES);
		String imReference = (String) map.get(IM_REF);
		Type type = Type.decode((String) map.get(TYPE));
		DictionaryContentElement dce = null;
		// The presence of IM_REF alone selects the subclass; without it, a StaticContent gets its
		// value from VALUE, which may be null.
		if (imReference != null) {
			dce = new IMContent(name, desc, type, imReference);
		}else{
			dce = new StaticContent(name, desc, type);
			dce.setValue((String) map.get(VALUE));
		}
		dce.setNotes(notes);
		return dce;
	}
	
	/**
	 * Null values are left out, so fromMap reads them back as null.
	 */
	private static void addToMap(Map map, String key, Object value)
	{
		if (value != null) {
			map.put(key, value);
		}
	}

	public ContentElement copy()
		throws IntentException
	{
		// Only name, description, notes, type, IM reference and value carry over to the copy.
		return fromMap(toMap(this));
	}
  
	// **************************************************************************
	// ContentElement
	// **************************************************************************

	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		_name = name;
	}

	public String getDescription()
	{
		return _description;
	}

	public void setDescription(String description)
	{
		_description = description;
	}
	
	public String getNotes()
	{
		return _notes;
	}

	public void setNotes(String notes)
	{
		_notes = notes;
	}


	public int getID()
	{
		return 0;
	}

	public String getIMReference()
	{
		return _IMReference;
	}

	public void setIMReference(String imReference)
	{
		_IMReference = imReference;
	}

	public Type getType()
	{
		return _type;
	}

	public Date getDate()
	{
		// Content elements carry no date or author, so callers get UnsupportedOperationException.
		throw new UnsupportedOperationException("Not implemented for content elements");
	}

	public String getAuthor()
	{
		throw new UnsupportedOperationException("Not implemented for content elements");
	}
}

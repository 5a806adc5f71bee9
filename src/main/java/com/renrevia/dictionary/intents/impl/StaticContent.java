package com.renrevia.dictionary.intents.impl;

import com.renrevia.dictionary.intents.Type;
import com.renrevia.util.i18n.Language;

/**
 * A content element whose value is the text stored with the answer, the same in every language.
 */
public class StaticContent extends DictionaryContentElement
{
	private String _value;

	public StaticContent(String name, String desc, Type type)
	{
		super(name, desc, type);
	}

	public String getValue()
	{
		return _value;
	}

	public String getValue(Language language)
	{
		// The language is ignored, so every language gets the same stored text.
		return _value;
	}

	public void setValue(String value)
	{
		_value = value;
	}

	public String toString()
	{
		// An unset value prints as "null" instead of throwing.
		return String.valueOf(_value);
	}
}

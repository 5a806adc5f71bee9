package com.renrevia.dictionary.intents.impl;

import com.renrevia.dictionary.intents.Translatable;
import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.infra.Execution;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.find.UserDataAttribute;
import com.renrevia.util.i18n.Language;

import gnu.trove.THashSet;

import java.util.Set;

/**
 * A rule whose language conditions and content are read in a language: the one the rule service
 * gave it for its domain list, else the language of the execution context.
 */
public abstract class LanguageBasedActionRule extends ActionRule implements Translatable
{
	public LanguageBasedActionRule(String type)
	{
		super(type);
	}

	public Language getLanguage()
	{
		Language language = super.getLanguage();
		// Never null while the execution context has a language, which getAttributeValue relies
		// on.
		return language != null ? language : Execution.context().language();
	}

	public Set getAvailableAttributes()
	{
		// A new set, so the parent's attributes are left unchanged.
		Set attrs = new THashSet(super.getAvailableAttributes());
		attrs.add(ATTR_LANGUAGE);
		return attrs;
	}

	public Object getAttributeValue(UserDataAttribute attribute)
		throws UserDataException
	{
		// Compared by identity: only the ATTR_LANGUAGE constant itself matches.
		if (attribute == ATTR_LANGUAGE)
			return getLanguage().getName();
		return super.getAttributeValue(attribute);
	}
}

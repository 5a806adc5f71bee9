package com.renrevia.dictionary.intents.impl;

import com.renrevia.dictionary.intents.ContentElement;
import com.renrevia.dictionary.rules.userdata.AnswerSource;
import com.renrevia.infra.RenreviaException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The answer source of an intent answer: the intents it answers, and the template fields with the
 * content to fill them per language (language name -> field ID -> ContentElement). It is built from
 * the answer each time and never stored in an answer book.
 */
public class IntentAnswerSource extends AnswerSource
{
	private static final long serialVersionUID = 8100L;

	private final Set _intents;
	private final String _template;
	private final List _fields;
	private final Map _contentElements;
	private final double _scoreBoost;

	public IntentAnswerSource(Set intents, String template, List fields, Map contentElements,
							  double scoreBoost)
	{
		// The collections are kept as given, not copied, so later changes by the caller show
		// through.
		_intents = intents;
		_template = template;
		_fields = fields;
		_contentElements = contentElements;
		_scoreBoost = scoreBoost;
	}

	public String getType()
	{
		return INTENT;
	}

	public Set getIntents()
	{
		return _intents;
	}

	/** The name of the template. */
	public String getTemplate()
	{
		return _template;
	}

	public List getFields()
	{
		return _fields;
	}

	public Map getContentElements()
	{
		return _contentElements;
	}

	public double getScoreBoost()
	{
		return _scoreBoost;
	}

	/**
	 * The stored values of the content in every language.
	 */
	public Set getTextStrings()
	{
		Set set = new HashSet();
		if (_contentElements == null)
			return set;
		for (Iterator i = _contentElements.values().iterator(); i.hasNext(); ) {
			Map langMap = (Map) i.next();
			for (Iterator j = langMap.values().iterator(); j.hasNext(); ) {
				try {
					// Collected in a set, so text that is the same in two languages is reported
					// once.
					String value = ((ContentElement) j.next()).getValue();
					if (value != null)
						set.add(value);
				} catch (RenreviaException e) {
					// content that cannot be read has no text to report
				}
			}
		}
		return set;
	}
}

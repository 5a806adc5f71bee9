package com.renrevia.dictionary.intents.impl;

import com.renrevia.dictionary.DictionaryException;
import com.renrevia.dictionary.intents.GenericAnswer;
import com.renrevia.dictionary.intents.Intent;
import com.renrevia.dictionary.intents.IntentException;
import com.renrevia.dictionary.intents.IntentUtil;
import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.log.ILogConstants;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.match.expression.IMLParseException;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;
import com.renrevia.userdata.UserDataStore;
import com.renrevia.util.i18n.Language;

import gnu.trove.THashSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DictionaryIntent extends ActionRule implements Intent, ILogConstants, Serializable
{
	private static final String __ident = "$Revision: 1.2.2.5 $";

	public static final String LANG_DESCRIPTION = "LANG_DESCRIPTION";
	public static final String DISPLAY_NAMES = "DISPLAY_NAMES";

	public static final String PARAMETERS = "PARAMETERS";
	public static final String PARAM_ID = "ID";
	public static final String MATCHING_EXAMPLES = "MATCHING_EXAMPLES";
	public static final String NON_MATCHING_EXAMPLES = "NON_MATCHING_EXAMPLES";
	public static final String PARAM_NAME = "NAME";
	public static final String PARAM_VARIABLE = "VARIABLE";
	public static final String PARAM_CONCEPT = "CONCEPT";

	THashSet _answers;
	THashSet _removedAnswers;

	/**
	 * A value of -1 means the score has not been computed. getScore then derives it from the
	 * hierarchies, and createLocalObjects resets it.
	 */
	double _score = -1;
	List _parameters;

	/**
	 * Get the default language, as defined by the Execution context
	 */
	public static Language getDefaultLanguage()
	{
		return Execution.context().language();
	}

	/**
	 * Holds the parameter's id, variable, root concept and per-language names, with names keyed by
	 * language name.
	 */
	public static class DictionaryParameter implements Intent.Parameter, Serializable
	{

		private String _id, _variable, _concept;
		private Map _names;

		/**
		 * Create the dictionary implementation instance for an intent parameter from basic values
		 */
		public DictionaryParameter(String id, String variable, String concept)
		{
			setID(id);
			setVariable(variable);
			setRootConcept(concept);
		}

		/**
		 * Create the dictionary implementation instance for an intent parameter from a Map
		 */
		public DictionaryParameter(Map map)
		{
			this((String)map.get(PARAM_ID), (String)map.get(PARAM_VARIABLE), (String)map.get(PARAM_CONCEPT));
			// The names map is adopted as stored, with no copy made.
			_names = (Map)map.get(PARAM_NAME);
		}

		/**
		 * Return a serializable map of this parameter
		 * 
		 * @return A map of this parameter that can be serialized
		 */
		public Map toMap()
		{
			HashMap map = new HashMap();
			map.put(PARAM_ID, getID());
			map.put(PARAM_NAME, getNames());
			map.put(PARAM_VARIABLE, getVariable());
			map.put(PARAM_CONCEPT, getRootConcept());

			return map;
		}

		/**
		 * @return The ID for this parameter
		 */
		public String getID()
		{
			return _id;
		}

		private void setID(String id)
		{
			_id = id;
		}

		/**
		 * @return The RenreVia variable name for this parameter
		 */
		public String getVariable()
		{
			return _variable;
		}

		/**
		 * Set the variable name for this parameter to be used in the intent sentence conditions
		 */
		public void setVariable(String variable)
		{
			_variable = variable;
		}

		/**
		 * @return The root concept associated with this parameter
		 */
		public String getRootConcept()
		{
			return _concept;
		}

		/**
		 * Set the root concept name associated with this parameter
		 */
		public void setRootConcept(String concept)
		{
			_concept = concept;
		}

		/**
		 * @return The name of this parameter
		 */
		public String getName()
		{
			return getName(getDefaultLanguage());
		}

		/**
		 * Set the names for this parameter
		 */
		public void setName(String name, Language language)
		{
			if (_names == null)
				_names = new HashMap();
			_names.put(language.getName(), name);
		}

		/**
		 * @return The name for this parameter for the given language
		 */
		public String getName(Language language)
		{
			if (_names == null)
				return null;
			else
				return (String)_names.get(language.getName());
		}

		/**
		 * @return A map of all names associated with this parameter with keys as the names of the
		 *         languages and values as the names.
		 */
		public Map getNames()
		{
			return _names;
		}

		/**
		 * Set the names for this parameter
		 */
		public void setNames(Map map)
		{
			_names = map;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object o)
		{
			// Equality depends only on the ID, and a null ID here throws. hashCode is not
			// overridden to match.
			if (o instanceof Intent.Parameter)
				return ((Intent.Parameter)o).getID().equals(getID());
			else
				return false;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString()
		{
			return getName();
		}
	}

	/**
	 * Create a new dictionary implementation instance of the intent class.
	 */
	public DictionaryIntent() throws IntentException
	{
		super("RULE/INTENT");
		setDomain(IntentUtil.getDefaultBaseIntentDomain());
	}

	/**
	 * Compute the score of this intent or just return the score if it has already been set.
	 * 
	 * @throws IntentException
	 */
	private void computeScore() throws IntentException
	{
		try
		{
			// The score is the highest normalized score of any node naming this intent across all
			// hierarchies, and it is 0 if no node names the intent.
			if (_score == -1)
			{
				Iterator hierarchies = Execution.context().intents().getIntentHierarchies();
				_score = 0;
				while (hierarchies.hasNext())
				{
					DictionaryHierarchy h = (DictionaryHierarchy)hierarchies.next();
					DictionaryHierarchy.DictionaryHierarchyNode node = (DictionaryHierarchy.DictionaryHierarchyNode)h
							.find(this);
					if (node != null)
					{
						_score = Math.max(_score, node.getNormalizedScore());
					}
				}

				//
				// adjust the score to map to the dictionary-level threshold
				//
				double minScore = Execution.context().intents().getMinimumIntentScore();
				if (minScore > 0)
				{
					// This rescales a score in the range 0 to 1 into the range minScore to 1. For
					// example, with minScore 0.4 and a score of 0.5, the result is 0.4 + 0.5 × 0.6
					// = 0.7.
					_score = minScore + _score * (1 - minScore);
				}
			}
		}
		catch (DictionaryException e)
		{
			throw new IntentException(e);
		}
	}

	private void assureAnswers() throws IntentException
	{
		try
		{
			// The set of answer UUIDs is built lazily by scanning every stored answer for this
			// intent's name. resetAnswers or createLocalObjects forces a rescan.
			if (_answers == null)
			{
				_answers = new THashSet();

				Iterator answers = Execution.context().domainDataService().getAll("RULE/ANSWER", false);
				String intentName = getName();
				while (answers.hasNext())
				{
					GenericAnswer answer = (GenericAnswer)answers.next();
					if(answer.containsIntent(intentName))
						_answers.add(answer.getUuid());					
				}
			}
		}
		catch (UserDataException e)
		{
			throw new IntentException(e);
		}
	}

	/**
	 * @override getParsedSentenceCondition in ActionRule
	 */
	public IMLExpression getParsedSentenceCondition()
	{
		// The parsed expression is cached. A blank condition returns null without being cached.
		if (_parsedIML == null)
		{
			String str = getSentenceCondition();
			if (str == null || str.equals(""))
				return null;

			try
			{
				// Bind the result of the sentence condition to this intent's variable
				str = "(" + str + ")=" + com.renrevia.dictionary.intents.IntentUtil.getVariable(getName());
				_parsedIML = IMLExpression.fromString(str, getLanguage());

				// do VIL expansion
				_parsedIML = _parsedIML.expandVIL();
			}
			catch (RenreviaException E)
			{
				try
				{
					// On a parse failure, an empty expression "()" is cached so the failing text
					// is not reparsed on every call. The error is logged once.
					_parsedIML = IMLExpression.fromString("()", getLanguage());
				}
				catch (IMLParseException e)
				{
					// do nothing
				}

				Execution.context().log().event(0, PARSE_ERROR, getUuid(), E);
			}
		}
		return _parsedIML;
	}

	/* (non-Javadoc)
	 * @see com.renrevia.dictionary.intents.Intent#getParameters()
	 */
	public List getParameters()
	{
		// Callers get a new list, so changes to it do not alter this intent's parameters.
		if (_parameters == null)
			return new ArrayList();
		else
			return new ArrayList(_parameters);
	}

	/* (non-Javadoc)
	 * @see com.renrevia.dictionary.intents.Intent#setParameters(java.util.List)
	 */
	public void setParameters(List parameters)
	{
		_parameters = parameters;
	}

	/* (non-Javadoc)
	 * @see com.renrevia.dictionary.intents.Intent#newIntentParameter(java.lang.String, java.lang.String, java.lang.String)
	 */
	public Intent.Parameter newIntentParameter(String id, String variable, String concept)
	{
		return new DictionaryParameter(id, variable, concept);
	}

	/* (non-Javadoc)
	 * @see com.renrevia.dictionary.intents.Intent#getScore()
	 */
	public double getScore() throws IntentException
	{
		if (_score == -1)
			computeScore();
		return _score;
	}

	/* (non-Javadoc)
	 * @see com.renrevia.dictionary.intents.Intent#setScore(double)
	 */
	public void setScore(double d)
	{
		_score = d;
	}

	// Return the stored value with the given id as a map
	private Map getMapValue(String id)
	{
		return (Map)getValue(id);
	}

	/* (non-Javadoc)
	 * @see com.renrevia.dictionary.intents.Intent#getMatchingExamples(com.renrevia.util.i18n.Language)
	 */
	public List getMatchingExamples(Language language)
	{
		return (List)getMapItem(MATCHING_EXAMPLES, language.getName());
	}

	/* (non-Javadoc)
	 * @see com.renrevia.dictionary.intents.Intent#setMatchingExamples(java.util.List, com.renrevia.util.i18n.Language)
	 */
	public void setMatchingExamples(List list, Language language)
	{
		putMapItem(MATCHING_EXAMPLES, language.getName(), list);		
	}

	/* (non-Javadoc)
	 * @see com.renrevia.dictionary.intents.Intent#getNonMatchingExamples(com.renrevia.util.i18n.Language)
	 */
	public List getNonMatchingExamples(Language language)
	{
		return (List)getMapItem(NON_MATCHING_EXAMPLES, language.getName());
	}

	/* (non-Javadoc)
	 * @see com.renrevia.dictionary.intents.Intent#setNonMatchingExamples(java.util.List, com.renrevia.util.i18n.Language)
	 */
	public void setNonMatchingExamples(List list, Language language)
	{
		putMapItem(NON_MATCHING_EXAMPLES, language.getName(), list);
	}

	/* (non-Javadoc)
	 * @see com.renrevia.dictionary.intents.Intent#setMatchingExamples(java.util.Map)
	 */
	public void setMatchingExamples(Map map)
	{
		// An empty or null map removes the stored value instead of storing an empty map.
		if (map == null || map.keySet().size() <= 0)
		{
			unsetValue(MATCHING_EXAMPLES);
		}
		else
		{
			setValue(MATCHING_EXAMPLES, map);
		}
	}

	/* (non-Javadoc)
	 * @see com.renrevia.dictionary.intents.Intent#setNonMatchingExamples(java.util.Map)
	 */
	public void setNonMatchingExamples(Map map)
	{
		if (map == null || map.keySet().size() <= 0)
		{
			unsetValue(NON_MATCHING_EXAMPLES);
		}
		else
		{
			setValue(NON_MATCHING_EXAMPLES, map);
		}
	}

	/* (non-Javadoc)
	 * @see com.renrevia.dictionary.intents.Intent#getMatchingExamples()
	 */
	public List getMatchingExamples()
	{
		return getMatchingExamples(getDefaultLanguage());
	}

	/* (non-Javadoc)
	 * @see com.renrevia.dictionary.intents.Intent#getNonMatchingExamples()
	 */
	public List getNonMatchingExamples()
	{
		return getNonMatchingExamples(getDefaultLanguage());
	}

	/* (non-Javadoc)
	 * @see com.renrevia.dictionary.intents.Intent#getLanguageCondition()
	 */
	public String getLanguageCondition()
	{
		//
		// The "language condition" is the sentence condition.
		//
		return getSentenceCondition();
	}

	/* (non-Javadoc)
	 * @see com.renrevia.dictionary.intents.Intent#setLanguageCondition(java.lang.String)
	 */
	public void setLanguageCondition(String string)
	{
		//
		// see getLanguageCondition for info on why this is a call to set sentenceCondition
		//
		setSentenceCondition(string);
	}

	/* (non-Javadoc)
	 * @see com.renrevia.dictionary.intents.Intent#addAnswer(com.renrevia.dictionary.intents.GenericAnswer)
	 */
	public void addAnswer(GenericAnswer answer) throws IntentException
	{
		assureAnswers();
		_answers.add(answer.getUuid());
		// The link is recorded on both sides, in this intent's set and in the answer's intent
		// list. The answer must be a DictionaryAnswer.
		addIntentToAnswer(answer);
	}

	private void addIntentToAnswer(GenericAnswer answer) throws IntentException
	{
		((DictionaryAnswer)answer).addIntent(getName());
	}

	/* (non-Javadoc)
	 * @see com.renrevia.dictionary.intents.Intent#removeAnswer(com.renrevia.dictionary.intents.GenericAnswer)
	 */
	public void removeAnswer(GenericAnswer answer) throws IntentException
	{
		assureAnswers();
		_answers.remove(answer.getUuid());
		removeIntentFromAnswer(answer);

		// Removed UUIDs are remembered so that save can also unlink this intent from those answers
		// in storage.
		if (_removedAnswers == null)
			_removedAnswers = new THashSet();
		_removedAnswers.add(answer.getUuid());
	}

	private void removeIntentFromAnswer(GenericAnswer answer) throws IntentException
	{
		((DictionaryAnswer)answer).removeIntent(getName());
	}

	/* (non-Javadoc)
	 * @see com.renrevia.dictionary.intents.Intent#getAnswers()
	 */
	public List getAnswers() throws IntentException
	{
		try
		{
			assureAnswers();

			List answers = new ArrayList();

			if (_answers.size() == 0)
				return answers;

			// get all the answers
			Iterator i = Execution.context().domainDataService().getAll("RULE/ANSWER", false);

			// iterate through all the answers and retain the ones that pertain to this intent
			while (i.hasNext())
			{
				// Each answer is copied, so the objects returned can be changed and saved without
				// touching the shared stored instance.
				GenericAnswer answer = (GenericAnswer)((GenericAnswer)i.next()).copy();
				if (_answers.contains(answer.getUuid()))
					answers.add(answer);
			}

			return answers;
		}
		catch (UserDataException e)
		{
			throw new IntentException(e);
		}
	}

	/**
	 * Reset the answers in this intent to null.
	 */
	public void resetAnswers()
	{
		_answers = null;
	}

	/* (non-Javadoc)
	 * @see com.renrevia.dictionary.intents.Intent#getDisplayName(com.renrevia.util.i18n.Language)
	 */
	public String getDisplayName(Language language)
	{
		Map names = getDisplayNames();
		if (names == null)
			return null;
		else
			return (String)names.get(language.getName());
	}

	/* (non-Javadoc)
	 * @see com.renrevia.dictionary.intents.Intent#getDisplayNames()
	 */
	public Map getDisplayNames()
	{
		return getMapValue(DISPLAY_NAMES);
	}

	/* (non-Javadoc)
	 * @see com.renrevia.dictionary.intents.Intent#setDisplayName(java.lang.String, com.renrevia.util.i18n.Language)
	 */
	public void setDisplayName(String name, Language language)
	{
		Map names = getDisplayNames();
		if (names == null)
			names = new HashMap();
		names.put(language.getName(), name);
		setDisplayNames(names);
	}

	/* (non-Javadoc)
	 * @see com.renrevia.dictionary.intents.Intent#setDisplayNames(java.util.Map)
	 */
	public void setDisplayNames(Map map)
	{
		if (map == null || map.keySet().size() <= 0)
		{
			unsetValue(DISPLAY_NAMES);
		}
		else
		{
			setValue(DISPLAY_NAMES, map);
		}
	}

	/* (non-Javadoc)
	 * @see com.renrevia.dictionary.intents.Intent#getDescription(com.renrevia.util.i18n.Language)
	 */
	public String getDescription(Language language)
	{
		Map descriptions = getDescriptions();
		if (descriptions == null)
			return null;
		else
			return (String)descriptions.get(language.getName());
	}

	/* (non-Javadoc)
	 * @see com.renrevia.dictionary.intents.Intent#getDescriptions()
	 */
	public Map getDescriptions()
	{
		return getMapValue(LANG_DESCRIPTION);
	}

	/* (non-Javadoc)
	 * @see com.renrevia.dictionary.intents.Intent#setDescription(java.lang.String, com.renrevia.util.i18n.Language)
	 */
	public void setDescription(String description, Language language)
	{
		Map descriptions = getDescriptions();
		if (descriptions == null)
			descriptions = new HashMap();
		descriptions.put(language.getName(), description);
		setDescriptions(descriptions);
	}

	/* (non-Javadoc)
	 * @see com.renrevia.dictionary.intents.Intent#setDescriptions(java.util.Map)
	 */
	public void setDescriptions(Map map)
	{
		if (map == null || map.keySet().size() <= 0)
		{
			unsetValue(LANG_DESCRIPTION);
		}
		else
		{
			setValue(LANG_DESCRIPTION, map);
		}
	}

	/* (non-Javadoc)
	 * @see com.renrevia.dictionary.DictionaryDataObject#save()
	 */
	public void save() throws UserDataException
	{
		// The intent is saved first, and then each linked answer is re-tagged with this intent's
		// name and saved.
		super.save();

		// get all the answers
		List answers = getAnswers();

		// iterate through all the answers and update them
		for (int i = 0; i < answers.size(); i++)
		{
			GenericAnswer answer = (GenericAnswer)answers.get(i);
			addIntentToAnswer(answer);
			answer.save();
		}

		assureAnswers();

		if (_removedAnswers != null)
		{
			// iterate through all the removed answers and update them if they're no longer included
			for (Iterator i = _removedAnswers.iterator(); i.hasNext();)
			{
				String answerID = (String)i.next();
				// An answer that was removed and then re-added stays linked, so it is skipped
				// here.
				if (!_answers.contains(answerID))
				{
					GenericAnswer answer = (GenericAnswer)Execution.context().domainDataService().get(
							"RULE/ANSWER/TEMPLATE", answerID);
					removeIntentFromAnswer(answer);
					answer.save();
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.renrevia.dictionary.DictionaryDataObject#copy()
	 */
	public UserDataObject copy() throws UserDataException
	{
		// The business condition is freed before copying.
		freeBusinessCondition();

		DictionaryIntent intent = new DictionaryIntent();

		if (_answers != null)
			intent._answers = new THashSet((java.util.Collection) _answers);
		if (_removedAnswers != null)
			intent._removedAnswers = new THashSet((java.util.Collection) _removedAnswers);
		if (_parameters != null)
			intent._parameters = new ArrayList(_parameters);

		intent._score = _score;

		super.copy(intent);
		return intent;
	}

	/**
	 * @param data  A data source for accessing local objects that have relationships to this
	 * object, perhaps across store boundaries.
	 */
	protected void saveLocalObjects(UserDataStore data)
	{
		super.saveLocalObjects(data);

		// Parameters are stored as a list of maps. With none present, the key is removed entirely.
		if (_parameters != null && _parameters.size() > 0)
		{
			List parameters = new ArrayList(_parameters.size());
			
			for (int i = 0; i < _parameters.size(); ++i) {
				parameters.add(((DictionaryParameter)_parameters.get(i)).toMap());
			}
			setValue(PARAMETERS, parameters);
		}
		else 
		{
			unsetValue(PARAMETERS);
		}
	}

	protected void createLocalObjects(UserDataStore data)
		throws UserDataException
	{
		super.createLocalObjects(data);

		_answers = null;
		_removedAnswers = null;
		// Cached answers and the cached score are discarded so that they are recomputed against
		// the reloaded data.
		_score = -1;
		
		List parameterMaps = (List)getValue(PARAMETERS);
		_parameters = new ArrayList();
		if (parameterMaps != null) {
			for (int i = 0; i < parameterMaps.size(); ++i)
				_parameters.add(new DictionaryParameter((Map)parameterMaps.get(i)));
		}
	}
}

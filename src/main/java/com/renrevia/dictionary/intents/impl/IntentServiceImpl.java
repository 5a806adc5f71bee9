package com.renrevia.dictionary.intents.impl;

import com.renrevia.dictionary.DictionaryException;
import com.renrevia.dictionary.DictionaryServiceAdapter;
import com.renrevia.dictionary.intents.GenericAnswer;
import com.renrevia.dictionary.intents.Hierarchy;
import com.renrevia.dictionary.intents.Intent;
import com.renrevia.dictionary.intents.IntentService;
import com.renrevia.dictionary.intents.Template;
import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.match.SentenceMatcher;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.nlp.Sentence;
import com.renrevia.userdata.domain.DomainDataServiceClient;
import com.renrevia.util.i18n.Language;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The "intentService": intents, their hierarchies, answers and answer templates of the dictionary,
 * read through the domain data service client for the domain list of the request (or the
 * default one), and the intents whose language condition matches a question.
 */
public class IntentServiceImpl
	extends DictionaryServiceAdapter
	implements IntentService
{
	private final double _minimumIntentScore;

	public IntentServiceImpl(DomainDataServiceClient client, Map domainLists, double minimumIntentScore)
	{
		super(client, domainLists, true);
		_minimumIntentScore = minimumIntentScore;
	}

	/**
	 * Loads the intents, hierarchies and templates of the default domain list (if there is one),
	 * so the first question does not pay for it.
	 */
	public void init() throws DictionaryException
	{
		String domainList = getDefaultDomainList();
		// Without a default domain list nothing is preloaded, and the objects load on first use.
		if (domainList == null)
			return;
		String[] types = {Intent.TYPE, Hierarchy.TYPE, Template.TYPE};
		for (int t = 0; t < types.length; t++) {
			// Walking each iterator to the end is what loads the objects; the values themselves
			// are dropped.
			for (Iterator i = getAll(types[t], domainList); i.hasNext(); )
				i.next();
		}
	}

	public double getMinimumIntentScore()
	{
		return _minimumIntentScore;
	}

	public Iterator getIntentHierarchies() throws DictionaryException
	{
		return getAll(Hierarchy.TYPE);
	}

	public Hierarchy getIntentHierarchyByName(String name) throws DictionaryException
	{
		return (Hierarchy) getByName(Hierarchy.TYPE, name);
	}

	public Hierarchy getIntentHierarchyByID(String id) throws DictionaryException
	{
		return (Hierarchy) getByID(Hierarchy.TYPE, id);
	}

	public Iterator getIntents() throws DictionaryException
	{
		return getAll(Intent.TYPE);
	}

	public Intent getIntentByName(String name) throws DictionaryException
	{
		return (Intent) getByName(Intent.TYPE, name);
	}

	public Intent getIntentByID(String id) throws DictionaryException
	{
		return (Intent) getByID(Intent.TYPE, id);
	}

	public Iterator getAnswers() throws DictionaryException
	{
		return getAll(GenericAnswer.TYPE);
	}

	public GenericAnswer getAnswerByName(String name) throws DictionaryException
	{
		return (GenericAnswer) getByName(GenericAnswer.TYPE, name);
	}

	public GenericAnswer getAnswerByID(String id) throws DictionaryException
	{
		return (GenericAnswer) getByID(GenericAnswer.TYPE, id);
	}

	public Iterator getTemplates() throws DictionaryException
	{
		return getAll(Template.TYPE);
	}

	public Template getTemplateByName(String name) throws DictionaryException
	{
		return (Template) getByName(Template.TYPE, name);
	}

	public Template getTemplateByID(String id) throws DictionaryException
	{
		return (Template) getByID(Template.TYPE, id);
	}

	public List findMatchingIntents(String query) throws DictionaryException
	{
		return findMatchingIntents(query, null);
	}

	/**
	 * The intents whose language condition matches the query, analysed in the language named by
	 * locale (or the default language when null). Intents without a condition are left out.
	 */
	public List findMatchingIntents(String query, String locale) throws DictionaryException
	{
		List matching = new ArrayList();
		try {
			// The query is analysed once, and the same matcher is used for every intent.
			Sentence sentence = locale == null
				? Execution.context().languageanalysis().newSentence(query)
				: Execution.context().languageanalysis().newSentence(query, Language.decode(locale));
			SentenceMatcher matcher = new SentenceMatcher(sentence);
			for (Iterator i = getIntents(); i.hasNext(); ) {
				Intent intent = (Intent) i.next();
				// Every intent must be an ActionRule; any other Intent implementation throws
				// ClassCastException here.
				IMLExpression iml = ((ActionRule) intent).getParsedSentenceCondition();
				// Any non-null match result adds the intent; no minimum intent score is applied
				// here.
				if (iml != null && matcher.match(iml, 1) != null)
					matching.add(intent);
			}
		} catch (DictionaryException e) {
			// Rethrown unchanged, so only other RenreviaExceptions, such as those from language
			// analysis, are wrapped with the query.
			throw e;
		} catch (RenreviaException e) {
			throw new DictionaryException("INTENT_MATCHING_FAILED", new Object[] {query}, e);
		}
		return matching;
	}
}

/*
 * Base for an answer rule that is attached to one or more intents. It keeps intents, parameter
 * values, purpose, profile IDs and two disable flags as stored values, and derives cached data
 * from them. getParsedSentenceCondition builds a match expression that ORs labels for the intents
 * and their sub-intents, taken from the intent hierarchies, and then ANDs in parameter-value
 * constraints. getBusinessCondition combines profile conditions and the expire date into one rule
 * condition. getScoreBoost ranks answers by how deep their parameter values sit in the ontology,
 * and getSuppressedIDs lists other answers and rules that this one hides. createLocalObjects
 * clears all caches, and the profile setters call freeBusinessCondition to clear the business
 * condition.
 */
package com.renrevia.dictionary.intents.impl;

import com.renrevia.dictionary.DictionaryException;
import com.renrevia.dictionary.intents.GenericAnswer;
import com.renrevia.dictionary.intents.Intent;
import com.renrevia.dictionary.intents.IntentException;
import com.renrevia.dictionary.intents.IntentUtil;
import com.renrevia.dictionary.intents.IntentService;
import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.dictionary.ontology.OntologyService;
import com.renrevia.dictionary.ontology.data.Concept;
import com.renrevia.dictionary.rules.bizrules.BizRuleException;
import com.renrevia.dictionary.rules.bizrules.DateValue;
import com.renrevia.dictionary.rules.bizrules.ProfileUtil;
import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.dictionary.rules.userdata.AnswerSource;
import com.renrevia.dictionary.rules.userdata.Profile;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.log.ILogConstants;
import com.renrevia.match.expression.IMLDoc;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.match.expression.IMLIs;
import com.renrevia.match.expression.IMLLabel;
import com.renrevia.match.expression.IMLOr;
import com.renrevia.match.expression.IMLSynSet;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataStore;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.domain.DomainDataService;
import com.renrevia.userdata.domain.DomainDataServiceClient;
import com.renrevia.userdata.domain.DomainList;
import com.renrevia.userdata.find.UserDataAttribute;
import com.renrevia.util.i18n.Language;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class DictionaryAnswer extends LanguageBasedActionRule
	implements GenericAnswer, ILogConstants
{
	private static final String __ident = "$Revision: 1.2.2.4 $";

	/**
	 * Keys under which the rule's stored values are read and written with getValue, setValue and
	 * their typed variants.
	 */
	public static final String PURPOSE = "PURPOSE";
	public static final String INTENTS = "INTENTS";
	public static final String PROFILES = "PROFILES";

	public static final String PARAMETER_VALUES = "PARAMETER_VALUES";

	public static final String DISABLE_SEARCH = "DISABLE_SEARCH";
	public static final String DISABLE_INHERIT = "DISABLE_INHERIT";

	public final static String OTHER = "other";

	// *****************************************************************************************
	// Non-persistent Attributes
	// *****************************************************************************************

	private Set _extendedIntents;
	/**
	 * Cached business condition; null means it is not built yet, or that it came out null, so
	 * getBusinessCondition builds it again.
	 */
	private String _businessCondition;
	/**
	 * -1 marks the boost as not yet computed; getScoreBoost replaces it with 0 or a small positive
	 * value.
	 */
	private double _scoreBoost = -1;
	/**
	 * Cached result of getSuppressedIDs; it stays null until the first call.
	 */
	private Set _suppressed;

	// *****************************************************************************************
	// C'ton
	// *****************************************************************************************
	
	public DictionaryAnswer(String type) throws IntentException
	{
		super(type);

		// init runs from the constructor, so an override of it runs before any subclass field
		// initialisers.
		init();
	}

	protected void init() throws IntentException
	{
		// New answers start with the sentence condition "()" and the default customer intent
		// domain.
		this.setSentenceCondition("()");
		this.setDomain(IntentUtil.getDefaultCustomerIntentDomain());
	}

	// *****************************************************************************************
	// UserDataObject
	// *****************************************************************************************

	public Set getAvailableAttributes()
	{
		// Adds ATTR_PROFILES to a new set built from the inherited attributes.
		Set attrs = new THashSet(super.getAvailableAttributes());
		attrs.add(ATTR_PROFILES);
		return attrs;
	}

	public Object getAttributeValue(UserDataAttribute attribute)
		throws UserDataException
	{
		// Compared by reference, so only the ATTR_PROFILES constant itself selects this branch;
		// its value is the set of profile names, resolved from the stored profile IDs by
		// getProfiles.
		if (attribute == ATTR_PROFILES) 
		{
			Set profiles = new THashSet();
			try 
			{
				for (Iterator i = getProfiles().iterator(); i.hasNext(); ) 
				{
					Profile p = (Profile) i.next();
					profiles.add(p.getName());
				}
				return profiles;
			} 
			catch (DictionaryException e) 
			{
				throw new UserDataException(e);
			}
		} 
		else 
		{
			return super.getAttributeValue(attribute);
		}
	}
	protected void createLocalObjects(UserDataStore data) throws UserDataException
	{
		super.createLocalObjects(data);

		// New data invalidates every derived cache; the -1 sentinel makes getScoreBoost compute
		// again.
		_extendedIntents = null;
		_businessCondition = null;
		_scoreBoost = -1;
		_suppressed = null;
	}

	public void copy(DictionaryAnswer answer) throws UserDataException
	{
		super.copy(answer);

		// Writes into the given answer, not into this one; cached sets are duplicated so that
		// later changes to one answer's caches leave the other's alone.
		answer._extendedIntents = (_extendedIntents == null) ? null : new THashSet(_extendedIntents);
		answer._businessCondition = _businessCondition;
		answer._scoreBoost = _scoreBoost;
		answer._suppressed = (_suppressed == null) ? null : new THashSet(_suppressed);
	}
		
	// **************************************************************************
	// Business Logic Operations
	// **************************************************************************
	
	public double getScoreBoost() 
		throws DictionaryException
	{
		// Computed once. The field is set to 0 before the calculation, so if the calculation
		// throws, later calls return 0 instead of trying again.
		if (_scoreBoost == -1) 
		{
			try 
			{
				_scoreBoost = 0;
				setScoreBoost();
			} 
			catch (OntologyException e) 
			{
				throw new DictionaryException(e);
			}
		}
		return _scoreBoost;
	}
	
	private void setScoreBoost() 
		throws DictionaryException, OntologyException
	{
		Set intents = getIntents();
		// Only answers with exactly one intent and some parameter values get a boost; every early
		// return leaves the boost at 0.
		if (intents == null || intents.size() != 1) {
			return;
		}

		Map parameterValues = getParameterValues();
		if (parameterValues == null) {
			return;
		}

		IntentService is = Execution.context().intents();
		OntologyService ontology = Execution.context().ontology();
		String intentName = (String) intents.iterator().next();
		Intent intent = is.getIntentByName(intentName);
		if (intent == null) {
			// An unknown intent is not treated as an error
			_scoreBoost = 0;
			return;
		}

		// For each intent parameter that has values, each value is looked up as an ontology
		// concept and the smallest positive depth is kept; values that don't resolve are skipped.
		List parameters = intent.getParameters();
		int minDepth = Integer.MAX_VALUE;
		for (int i = 0; i < parameters.size(); i++) {
			Intent.Parameter parameter = (Intent.Parameter) parameters.get(i);
			List values = (List) parameterValues.get(parameter.getID());
			if (values == null || values.size() == 0) {
				continue;
			}
			for (int j = 0; j < values.size(); j++) {
				Concept value = (Concept)
					ontology.getData().lookup(2, (String) values.get(j));
				if (value == null) {
					continue;
				}
				int depth = getDepth(value);
				// Depth 0 is a concept with no types, and it never lowers the minimum.
				if (depth > 0 && depth < minDepth) {
					minDepth = depth;
				}
			}				
		}
		if (minDepth != Integer.MAX_VALUE) {
			// Example: a minimum depth of 3 gives a boost of 3 * 0.000001 = 0.000003.
			_scoreBoost = ((double) minDepth) * 0.000001;
		} else {
			_scoreBoost = 0;
		}
	}

	/**
	 * Returns 0 for a concept with no types, otherwise one more than the shallowest of its types.
	 * A concept whose only type is typeless has depth 1, and one whose types have depths 2 and 4
	 * has depth 3.
	 */
	private final int getDepth(Concept value) 
	{
		Collection types = value.getTypesOf();
		if (types == null || types.size() == 0) {
			return 0;
		} else {
			int depth = Integer.MAX_VALUE;
			for (Iterator i = types.iterator(); i.hasNext(); ) {
				Concept next = (Concept) i.next();
				depth = Math.min(depth, getDepth(next));
			}
			return depth + 1;
		}
	}

	// **************************************************************************
	// Hierarchy Interaction
	// **************************************************************************

	/**
	 * Collects the given intent and all of its sub-intents, taken from every
	 * intent hierarchy, into the given set of intent names.
	 */

	private void getSubIntents(String intent, Set intents)
		throws DictionaryException
	{
		Language language = getLanguage();

		Iterator hierarchies = Execution.context().intents().getIntentHierarchies();
		while (hierarchies.hasNext()) 
		{
			DictionaryHierarchy h = (DictionaryHierarchy) hierarchies.next();
			// The same intent may appear in several hierarchies; the sub-intents found in each are
			// merged into one set.
			DictionaryHierarchy.DictionaryHierarchyNode node = (DictionaryHierarchy.DictionaryHierarchyNode) h.find(intent);
			if (node != null) 
			{
				getSubIntents(node, language, intents);
			}
		}
	}

	private void getSubIntents(DictionaryHierarchy.DictionaryHierarchyNode node, Language language, Set intents)
	{
		// Adds the node's own intent first and then recurses depth-first into its children, so the
		// set ends up holding the whole subtree.
		intents.add(node.getIntentName());
		List children = node.getChildren();
		if (children != null) 
		{
			for (int i = 0; i < children.size(); i++) {
				getSubIntents((DictionaryHierarchy.DictionaryHierarchyNode) children.get(i),
							  language, intents);
			}
		}
	}

	public IMLExpression getParsedSentenceCondition() 
	{
		// Built once and cached in _parsedIML. When no intents are set, a separate expression is
		// returned without caching, so it is built again on the next call.
		if (_parsedIML == null) {
			try {
				List labels = new ArrayList();

				Set baseIntents = (Set) getValue(INTENTS);
				if (baseIntents == null) {
					return IMLExpression.fromString("END BEGIN");
				}
				// The base intents are merged with their sub-intents, so every descendant intent
				// in the hierarchies gets a label too.
				Set intents = new HashSet(baseIntents);
				intents.addAll(getExtendedIntents());				

				for (Iterator i = intents.iterator(); i.hasNext();) {
					String intent = (String) i.next();
					if (intent == null) continue;

					String intentVariable = com.renrevia.dictionary.intents.IntentUtil.getVariable(intent);
					// Labels use the variable name without the leading #
					intentVariable = intentVariable.substring(1);
					labels.add(new IMLLabel(intentVariable));
				}

				// All intent labels are alternatives: any one of them satisfies this part.
				_parsedIML = new IMLOr(labels);

				// Add conjunction for parameter values
				Map parameterValues = getParameterValues();
				// Parameter constraints are added only when at least one intent label exists. The
				// OR becomes the first member of the conjunction list given to IMLDoc, and one
				// IMLIs per parameter is appended to that same list below.
				if (labels.size() != 0 && parameterValues != null && parameterValues.size() > 0) {
					List conjunction = new ArrayList();
					conjunction.add(_parsedIML);
					_parsedIML = new IMLDoc(conjunction);

					for (Iterator parameterIterator = parameterValues.keySet().iterator();
						 parameterIterator.hasNext();)
					{
						String parameterID = (String) parameterIterator.next();
						
						List values = (List) parameterValues.get(parameterID);

						// A parameter whose ID matches no parameter of the answer's intents adds
						// no constraint.
						String variable = getParameterVariable(parameterID, intents);
						if (variable == null) {
							continue;
						}

						if (variable.startsWith("#")) {
							variable = variable.substring(1);
						}
						// Collect synsets for all values and their ancestor types
						List synsets = new ArrayList();
						for (int j = 0; j < values.size(); j++) {
							String value = (String) values.get(j);
							IMLSynSet synset = new IMLSynSet(value);
							synsets.add(synset);
							Concept e = synset.getConcept();
							if (e != null) {
								// Each ancestor type of a resolved value is added as a further
								// alternative synset; a value that doesn't resolve to a concept
								// adds only its own synset.
								Collection types = e.getHasTypesAll();
								for (Iterator k = types.iterator(); k.hasNext(); ) {
									Concept anc = (Concept) k.next();
									synsets.add(new IMLSynSet(anc));
								}
							}
						}

						List isList = new ArrayList();
						isList.add(new IMLLabel(variable));
						isList.add(new IMLOr(synsets));

						// Each parameter's constraint pairs the variable label with the OR of all
						// collected synsets.
						conjunction.add(new IMLIs(isList));
					}
				}
			}
			catch (RenreviaException e)
			{
				// Parse failures are logged against this answer's UUID and are not rethrown;
				// whatever _parsedIML holds at that point, possibly null, is returned.
				Execution.context().log().event(0, PARSE_ERROR,
												getUuid(), e);
			}
		}
		
		return _parsedIML;
	}

	public String getBusinessCondition()
		throws BizRuleException
	{
		try 
		{
			// Cached until freeBusinessCondition resets the field; when the result is null (no
			// profiles and no expire date), it is built again on every call.
			if (_businessCondition == null) 
			{
				Set profiles = getProfiles();
				StringBuffer sb = new StringBuffer();
				int profileCount = profiles.size();
				// With no profiles the condition stays null, with one profile it is that profile's
				// condition, and with several it is wrapped in an (or ...) expression.
				if (profileCount == 0) 
				{
					_businessCondition = null;
				} 
				else if (profileCount == 1) 
				{
					Profile profile = (Profile) profiles.iterator().next();
					_businessCondition = ProfileUtil.nameToCondition(profile.getName());
					_businessCondition = profile.getCondition();
				} 
				else 
				{
					sb.append("(or");
					for (Iterator i = profiles.iterator(); i.hasNext(); ) 
					{		
						Profile profile = (Profile) i.next();
						profile.getName();
						sb.append(profile.getCondition());
					}
					sb.append(")");
					_businessCondition = sb.toString();
				}
					
				// An expire date adds a check that today is before that date, joined to any
				// profile condition with and. Example: profile condition C and expire date D give
				// "(and C (< date:today date:D))".
				Date expire = getExpireDate();
				if (expire != null) 
				{
					String expireCond 
						= "(< date:today date:" + new DateValue(expire).toString() + ")";
					if (_businessCondition == null) 
					{
						_businessCondition = expireCond;
					} 
					else 
					{
						_businessCondition = "(and " + _businessCondition + " " + expireCond + ")";
					}
				}
			}

			return _businessCondition;
		} 
		catch (DictionaryException e) 
		{
			throw new BizRuleException(e);
		}
	}

	public Set getSuppressedIDs() throws DictionaryException
	{
		// Computed once and cached; later changes to the flags, intents or rules show up only
		// after createLocalObjects resets _suppressed.
		if (_suppressed != null) 
		{
			return _suppressed;
		}

		HashSet ids = new HashSet();

		// With inheritance disabled, every answer attached to an ancestor intent of any of this
		// answer's intents, in any hierarchy, is suppressed.
		if (getBooleanValue(DISABLE_INHERIT)) 
		{
			getLanguage();
			
			Set intents = (Set) getValue(INTENTS);
			for (Iterator i = intents.iterator(); i.hasNext(); ) 
			{
				String intentName = (String) i.next();
			
				Iterator hierarchies = Execution.context().intents().getIntentHierarchies();
				while (hierarchies.hasNext()) 
				{
					DictionaryHierarchy h = (DictionaryHierarchy) hierarchies.next();
					DictionaryHierarchy.DictionaryHierarchyNode node = (DictionaryHierarchy.DictionaryHierarchyNode) h.find(intentName);
					if (node != null) 
					{
						// Walks up from the intent's node to the root; the continue still moves
						// upward, because the loop condition steps to the parent.
						while ((node = (DictionaryHierarchy.DictionaryHierarchyNode) node.getParent()) != null) 
						{
							try 
							{
								String name = node.getIntentName();
								if (name == null) 
								{
									continue;
								}

								Intent intent = Execution.context().intents().getIntentByName(name);
								if (intent != null) 
								{
									List answers = intent.getAnswers();
									for (int k = 0; k < answers.size(); k++) 
									{
										GenericAnswer answer = (GenericAnswer) answers.get(k);
										// Ancestor answers are suppressed by their UUID.
										ids.add(answer.getUuid());
									}
								}
							} 
							catch (IntentException e) 
							{
								throw new DictionaryException(e);
							}
						}
					}
				}
			}
		}

		// With search disabled, a rule in the default domain list is suppressed when one of its
		// answer-book entries has this answer's purpose and one of the three listed source types.
		if (getBooleanValue(DISABLE_SEARCH))
		{
			int purpose = getIntValue(PURPOSE);

			try
			{
				DomainDataService dds = Execution.context().domainDataService();
				String domainListName = Execution.context().ontology().getDefaultDomainList();
				DomainList domainList = dds.getDomainListByName(domainListName);
				List domains = domainList.getDomains(dds);
				
				for (int domainIndex = 0; domainIndex < domains.size(); domainIndex++)
				{
					Domain domain = (Domain) domains.get(domainIndex);

					Iterator rules = dds.getAll("RULE", domain);

					while (rules.hasNext())
					{
						ActionRule rule = (ActionRule) rules.next();
						
						List answerBook = rule.getAnswerBookEntries();
						if (answerBook != null)
						{
							for (int j = 0; j < answerBook.size(); j++)
							{
								AnswerPart part = (AnswerPart) answerBook.get(j);
								AnswerSource source = part.getSource();
								
								if (purpose == part.getPurpose() && 
									 (source.getType() == "DATABASE_ANSWERSOURCE" ||
									  source.getType() == "EXACT_ANSWER_ANSWERSOURCE" ||
									  source.getType() == "DOCUMENTS_ANSWERSOURCE"))
								{
									ids.add(rule.getUuid());
								}
							}
						}
					}
				}
			} 		
			catch (UserDataException e) 
			{
				throw new DictionaryException(e);
			} 
			catch (OntologyException e)
			{
				throw new DictionaryException(e);
			}
		}

		// Both passes add to one set, so an ID found by both appears only once.
		_suppressed = ids;
		return ids;
	}

	public void freeBusinessCondition() 
	{
		super.freeBusinessCondition();

		_businessCondition = null;
	}

	// **************************************************************************
	// Helpers
	// **************************************************************************

	private String getParameterVariable(String parameterID, Set intents)
		throws DictionaryException
	{
		// Returns the variable of the first intent parameter whose ID matches, searching the
		// intents in set iteration order; an intent name that resolves to no intent ends the
		// search with null.
		IntentService is = Execution.context().intents();
		for (Iterator i = intents.iterator(); i.hasNext();) {
			String intentName = (String) i.next();

			Intent intent = is.getIntentByName(intentName);

			if (intent == null) {
				return null;
			}
			List parameters = intent.getParameters();
			for (int j = 0; j < parameters.size(); j++) {
				Intent.Parameter parameter = (Intent.Parameter) parameters.get(j);
				if (parameter.getID().equals(parameterID)) {
					return parameter.getVariable();
				}
			}
		}
		return null;
	}


	// **************************************************************************
	// Business Operations
	// **************************************************************************

	void addIntent(String intentName)
	{
		// Null or empty names are ignored; if no intent set exists, one is created and stored
		// before the name is added to it.
		if (intentName != null && intentName.length() > 0) {
			Set intents = (Set) getValue(INTENTS);
			if (intents == null) {
				intents = new HashSet();
				setValue(INTENTS, intents);
			}
			intents.add(intentName);
		}
	}

	void removeIntent(String intentName)
	{
		Set intents = (Set) getValue(INTENTS);
		if (intents == null) {
			return;
		}
		intents.remove(intentName);
	}

	public boolean containsIntent(String intentName)
	{
		Set intents = (Set) getValue(INTENTS);
		if (intents == null) {
			return false;
		} else {
			return intents.contains(intentName);
		}
	}

	public void renameIntent(String oldName, String newName)
	{
		Set intents = (Set) getValue(INTENTS);
		// Acts only when the old name is present; the set is changed in place and then stored
		// again.
		if (intents != null && intents.contains(oldName)) {
			intents.remove(oldName);
			intents.add(newName);
			setValue(INTENTS, intents);
		}
	}

	/**
	 * Get intents. There can be many intents per answer
	 *
	 * @return value of intents.
	 */
	public Set getIntents()
	{
		return (Set) getValue(INTENTS);
	}

	/**
	 * Set value of intents.
	 *
	 * @param intents Value to assign to intents.
	 */
	public void setIntents(Set intents)
	{
		setValue(INTENTS, intents);

	}

	public Set getExtendedIntents() throws DictionaryException
	{
		// Computed once from the stored intents, which must be set. Each intent expands to itself
		// plus its sub-intents in every hierarchy; an intent found in no hierarchy adds nothing
		// here.
		if (_extendedIntents == null) {
			Set baseIntents = (Set) getValue(INTENTS);
			new HashSet(baseIntents);
			_extendedIntents = new HashSet();

			for (Iterator i = baseIntents.iterator(); i.hasNext(); ) {
				String intent = (String) i.next();
				getSubIntents(intent, _extendedIntents);
			}
		}
		return _extendedIntents;
	}

	/**
	 * Get value of parameterValues.
	 * @return value of parameterValues.
	 */
	public Map getParameterValues()
	{
		return (Map) getValue(PARAMETER_VALUES);
	}

	/**
	 * Get value of parameterValues for a given parameter.
	 *
	 * @param parameterID ID of the parameter for which values are asked for.
	 * @return values that the given parameter has.
	 */
	public List getParameterValues(String parameterID) 
	{
		return (List) getParameterValues().get(parameterID);
	}

	/**
	 * Set value of parameterValues.
	 * @param values  Value to assign to parameterValues.
	 */
	public void setParameterValues(Map values)
	{
		// A null or empty map removes the stored value instead of keeping an empty map.
		if (values == null || values.keySet().size() <= 0) {
			unsetValue(PARAMETER_VALUES);
		} else {
			setValue(PARAMETER_VALUES, values);
		}
	}

	/**
	 * Set values for a given parameter.
	 *
	 * @param parameterID ID of the parameter for which values are set.
	 * @param values values to set for given parameter.
	 */
	public void setParameterValues(String parameterID, List values)
	{
		Map paramValues = getParameterValues();
		if (paramValues == null) {
			paramValues = new HashMap();
			// The new map is stored directly so the put that follows lands in the stored map.
			setValue(PARAMETER_VALUES, paramValues);
		}
		// Replaces any earlier values for the same parameter ID.
		paramValues.put(parameterID, values);
	}

	/**
	 * Set value for a given parameter.
	 *
	 * @param parameterID ID of the parameter for which values are set.
	 * @param value value to set for given parameter.
	 */
	public void setParameterValue(String parameterID, String value)
	{
		// Wraps the single value in a one-element list.
		List l = new ArrayList();
		l.add(value);
		setParameterValues(parameterID, l);
	}

	/**
	 * Get value of purpose.
	 * @return value of purpose.
	 */
	public int getPurpose() 
	{
		return getIntValue(PURPOSE);
	}

	/**
	 * Set value of purpose.
	 * @param p  Value to assign to purpose.
	 */
	public void setPurpose(int p)
	{
		setIntValue(PURPOSE, p);
	}

	/**
	 * Get value of profiles.
	 * @return value of profiles.
	 */
	public Set getProfiles() throws DictionaryException
	{
		// Profiles are stored as IDs and resolved through the runtime client on every call. IDs
		// that no longer resolve are dropped, and with no IDs the result is an empty set.
		Set profiles = new HashSet();

		Set profileIDs = (Set) getValue(PROFILES);
		if (profileIDs != null) 
		{
			try 
			{
				DomainDataService dds = Execution.context().domainDataService();
				DomainDataServiceClient ddc = dds.getRuntimeClient();

				for (Iterator i = profileIDs.iterator(); i.hasNext(); ) 
				{
					String id = (String) i.next();
					Profile profile = (Profile) ddc.getByID("PROFILE", id, false);
					if (profile != null) 
					{
						profiles.add(profile);
					}
				}
			} 
			catch (UserDataException e) 
			{
				throw new DictionaryException(e);
			}
		}
		return profiles;
	}
	
	public Set getProfileIDs() 
	{
		return (Set) getValue(PROFILES);
	}

	/**
	 * Set value of profiles.
	 *
	 * @param profiles  Value to assign to profiles.
	 */
	public void setProfiles(Set profiles)
	{
		// Only the profiles' UUIDs are stored; a null or empty set removes the value.
		if (profiles != null && profiles.size() > 0) 
		{
			Set profileIDs = new HashSet();
			if (profiles != null) 
			{
				for (Iterator i = profiles.iterator(); i.hasNext(); ) 
				{
					Profile profile = (Profile) i.next();
					profileIDs.add(profile.getUuid());
				}
			}

			setValue(PROFILES, profileIDs);
		} 
		else 
		{
			unsetValue(PROFILES);
		}
		// Dropping the cached business condition makes the next getBusinessCondition build it from
		// the new profiles.
		freeBusinessCondition();
	}

	public void addProfile(Profile profile)
	{
		Set profileIDs = (Set) getValue(PROFILES);
		if (profileIDs == null) 
		{
			profileIDs = new HashSet();
			// A new ID set is stored first and then filled in place.
			setValue(PROFILES, profileIDs);
		}
		profileIDs.add(profile.getUuid());
		freeBusinessCondition();
	}		

	public void removeProfile(Profile profile)
	{
		Set profileIDs = (Set) getValue(PROFILES);
		if (profileIDs == null) {
			return;
		}
		profileIDs.remove(profile.getUuid());

		// Removing the last ID removes the value, so no empty set is kept.
		if (profileIDs.size() > 0) 
		{
			setValue(PROFILES, profileIDs);
		} 
		else 
		{
			unsetValue(PROFILES);
		}
		freeBusinessCondition();
	}

	public void setDisableSearch(boolean disable)
	{
		// false is recorded by removing the value, not by storing false.
		if (disable) {
			this.setBooleanValue(DISABLE_SEARCH, disable);
		} else {
			unsetValue(DISABLE_SEARCH);
		}
	}

	public boolean getDisableSearch()
	{
		return getBooleanValue(DISABLE_SEARCH);
	}

	public void setDisableInheritance(boolean disable)
	{
		this.setBooleanValue(DISABLE_INHERIT, disable);
		// Disabling stores true; enabling removes the value.
		if (disable) {
			this.setBooleanValue(DISABLE_INHERIT, disable);
		} else {
			unsetValue(DISABLE_INHERIT);
		}
	}

	public boolean getDisableInheritance()
	{
		return getBooleanValue(DISABLE_INHERIT);
	}
}

package com.renrevia.evaluator;

import com.renrevia.nlp.Sentence;
import com.renrevia.request.RequestContext;

import java.util.Collection;
import java.util.List;

/**
 * Restricts which collections and attributes later search steps may use.
 */
public class SetContentRestrictionAction extends Action implements AffectsResultsHandler
{
	Collection _collections = null;
	Collection _attributes = null;

	/**
	 * Create an action that will restrict the search for this call.
	 * <p>The restriction will only be set if the condition passed in
	 * evaluates to true. This condition is also optional.
	 *
	 * @param collections The collections to restrict the search to. null for no restriction.
	 * @param attributes The attributes to restrict the search to. null for no restriction.
	 * @param condition The condition statement
	 */
	public SetContentRestrictionAction(Collection collections, Collection attributes, Condition condition)
	{
		super(condition);

		_collections = collections;
		_attributes = attributes;
	}

	/**
	 * @see #SetContentRestrictionAction(Collection, Collection, Condition)
	 * @param collections The collections to restrict the search to. null for no restriction.
	 * @param attributes The attributes to restrict the search to. null for no restriction.
	 */
	public SetContentRestrictionAction(Collection collections, Collection attributes)
	{
		this(collections, attributes, null);
	}

	/**
	 * Returns null because affects other purposes
	 */
	public String getPurpose()
	{
		// A null purpose marks this as an action that changes settings for other purposes rather
		// than producing its own results.
		return null;
	}

	/**
	 * Not Used
	 */
	public void logAnalyticsInfo() {}

	/**
	 * Sets the collection and attribute restrictions on the
	 * request context
	 * @param results The result list
	 * @param context The request context
	 */
	public boolean performOperation(List results, RequestContext context, Sentence sentence)
	{

		// Both values are written even when null, so a null argument clears any restriction set
		// earlier in the request.
		context.setRestrictedCollections(_collections);
		context.setRestrictedAttributes(_attributes);

		return true;
	}

	/**
	 * @see Object#toString()
	 */
	public String toString()
	{
		return "SetCollectionsAction{"
			+ "collections = " + _collections
			+ "attributes = " + _attributes
			+ "}";
	}
}

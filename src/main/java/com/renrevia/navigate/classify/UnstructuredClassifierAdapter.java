/*
 * Base class for classifiers over unstructured document collections. It resolves which collections
 * to use from the COLLECTIONS setting, falling back to every configured collection, and runs index
 * queries over them, uniting the per-collection matches into one MatchLite. forEachDocument visits
 * every document id of the given collections, together with their extra document data, through a
 * DocumentProcedure.
 */
package com.renrevia.navigate.classify;

import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.navigate.NavigationException;
import com.renrevia.retrieve.index.ComputedMatchLite;
import com.renrevia.retrieve.index.IndexQueryResult;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.index.cache.LRUQueryCache;
import com.renrevia.retrieve.newIndex.ExtraDocData;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;
import com.renrevia.util.StringIterator;
import com.renrevia.util.StringSet;
import com.renrevia.util.TStringHashSet;
import com.renrevia.util.i18n.Language;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class UnstructuredClassifierAdapter extends ClassifierAdapter
{
	static
	{
		final String rcsid = "$Id: UnstructuredClassifierAdapter.java 42649 2012-06-18 16:26:55Z developer@vendor.example $";
	}

	public boolean isAdHoc()
	{
		return false;
	}

	public Set getClassifiedCollections()
	{
		// An unset or empty COLLECTIONS means every unstructured collection.
		List collections = (List) getSetting("COLLECTIONS");
		if ((collections == null) || (collections.size() == 0))
			collections = Execution.context().getUDS().getAllUnstructuredCollectionNames();
		return new HashSet(collections);
	}

	/**
	 * Runs the procedure for every document id in each collection, in list order; any
	 * RenreviaException stops the loop and comes back as a NavigationException.
	 */
	public static void forEachDocument(DocumentProcedure procedure, List collections) throws NavigationException
	{
		try
		{
			for (Iterator i = collections.iterator(); i.hasNext();)
			{
				String coll = (String) i.next();
				ExtraDocData edd = Execution.context().navigation().getExtraDocData(coll);

				int[] docIDs = edd.getDocumentIds();
				for (int c = 0; c < docIDs.length; c++)
				{
					int id = docIDs[c];
					procedure.execute(id, edd);
				}
			}
		}
		catch (RenreviaException e)
		{
			throw new NavigationException(e);
		}
	}

	/**
	 * Copies the names of all configured unstructured collections into a string set sized to their
	 * count.
	 */
	public static StringSet getSearchableCollections() throws RenreviaException
	{
		List configuredCollections = Execution.context().getUDS().getAllUnstructuredCollectionNames();

		StringSet searchableCollections = new TStringHashSet(configuredCollections.size());
		for (Iterator it = configuredCollections.iterator(); it.hasNext();)
		{
			searchableCollections.add((String) it.next());
		}
		return searchableCollections;
	}

	/**
	 * With a type, the result is that type alone when COLLECTIONS is empty or contains it, and an
	 * empty list otherwise; for example, COLLECTIONS [news, blogs] with type "wiki" gives [].
	 * Without a type, the setting is returned as it is, or an empty list if it is null.
	 */
	public List getConfiguredCollections(String type)
	{
		List collections = (List) getSetting("COLLECTIONS");
		if (type != null)
		{
			if ((collections == null) || (collections.size() == 0) || (collections.contains(type)))
				collections = Collections.singletonList(type);
			else
				collections = new ArrayList();
		}
		else if (collections == null)
			collections = new ArrayList();
		return collections;
	}

	public MatchLite executeIML(String iml, List collections) throws RenreviaException
	{
		ArrayList results = new ArrayList();
		Language language = Execution.context().language();
		UnstructuredDataService uds = Execution.context().getUDS();
		for (int i = 0; i < collections.size(); i++)
		{
			String collection = (String) collections.get(i);
			// Collections whose id is 0 are skipped without running the query.
			if (uds.getCollectionId(collection) == 0)
				continue;
			try
			{
				IndexQueryResult result = Execution.context().index().evaluateUnscored(iml, collection, language);
				// Empty results are left out of the union.
				if ((result.getData() == null) || (result.getData().isEmpty()))
					continue;
				results.add(result.getData());
			}
			finally
			{
				// Clears the query cache after each collection's query, including when the query
				// throws or its result is skipped.
				LRUQueryCache lruCache = (LRUQueryCache) Execution.context().getUDS().getQueryCache();
				lruCache.clearHashMap();
			}
		}
		// If the union gives null, EMPTY_MANDATORY is returned, so callers get a MatchLite in
		// every case.
		MatchLite m = MatchLite.union(results);
		if (m == null)
			return ComputedMatchLite.EMPTY_MANDATORY;
		return m;
	}

	public MatchLite executeIML(String iml, String collection) throws RenreviaException
	{
		List l = new ArrayList();
		l.add(collection);
		return executeIML(iml, l);
	}

	/**
	 * Queries every configured unstructured collection and ignores the COLLECTIONS setting.
	 */
	public MatchLite executeIML(String iml) throws RenreviaException
	{
		List l = new ArrayList();
		for (StringIterator i = getSearchableCollections().iterator(); i.hasNext();)
		{
			String collection = i.next();
			l.add(collection);
		}
		return executeIML(iml, l);
	}

	/**
	 * Callback for forEachDocument, called once per document id with the ExtraDocData of that
	 * document's collection.
	 */
	public static abstract interface DocumentProcedure
	{
		public abstract void execute(int id, ExtraDocData edd) throws NavigationException;
	}
}

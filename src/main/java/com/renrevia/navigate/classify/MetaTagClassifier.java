/*
 * Classifies documents by their meta-tag values: the classifier reads the configured tags from
 * each collection's meta index and passes the ids and values to the configured taxonomy builder.
 * getIDsAndValues selects the documents carrying the first tag and aligns each tag's values to
 * that sorted id list. classify then hands the ids and the per-tag value lists to the builder and
 * returns EMPTY_MANDATORY. The facet is produced as the builder's side effect.
 */
package com.renrevia.navigate.classify;

import com.renrevia.infra.RenreviaException;
import com.renrevia.navigate.NavigationException;
import com.renrevia.retrieve.index.ComputedMatchLite;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.newIndex.MetaIndex;
import com.renrevia.util.Setting;
import com.renrevia.util.StringIterator;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;
import gnu.trove.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MetaTagClassifier extends UnstructuredClassifierAdapter {
	private static final long serialVersionUID = 8100L;
	static {
		String revision = "$Id: MetaTagClassifier.java 42649 2012-06-18 16:26:55Z maintainer@example.com $";
	}

	public static final String META_TAGS_LABEL = "META_TAGS";
	private static Map defaultSettings;
	static {
		try {
			Setting s = createSetting(META_TAGS_LABEL, new ArrayList());
			s.setValidator(NON_EMPTY_LIST_VALIDATOR);
			defaultSettings = createDefaultSettings(new Setting[] { s,
					getTaxonomyBuilderSetting() });
		} catch (NavigationException e) {
			e.printStackTrace();
		}
	}

	protected Map getDefaultSettings() {
		return defaultSettings;
	}

	protected String getID() {
		return "METATAG";
	}

	public boolean isAdHoc() {
		return false;
	}

	/**
	 * An empty tag list ends early without calling the builder.
	 */
	public MatchLite classify(String collectionName) throws RenreviaException {
		List tags = (List) getSetting(META_TAGS_LABEL);
		if (tags.size() == 0)
			return ComputedMatchLite.EMPTY_MANDATORY;
		TaxonomyBuilder builder = (TaxonomyBuilder) getSetting("TAXONOMY_BUILDER");
		Object[] idsAndValues = getIDsAndValues(tags, collectionName);
		TIntArrayList ids = (TIntArrayList) idsAndValues[0];
		List[] values = (List[]) idsAndValues[1];

		// and build the taxonomy
		builder.createTaxonomy(ids, values, getClassifiedCollections(),
				getFacet(), new ArrayList());

		return ComputedMatchLite.EMPTY_MANDATORY;
	}

	/**
	 * Returns ids and per-tag value lists as a two-element array. Each list is indexed like the
	 * ids list, with null where a document lacks that tag. After each tag, the candidate set
	 * shrinks to documents that also carry it, so later tags only fill values for documents having
	 * all earlier tags.
	 */
	public Object[] getIDsAndValues(List tags, String requestingCollection) throws RenreviaException {
		ArrayList metaIndexes = new ArrayList();
		TIntArrayList ids = new TIntArrayList();

		// first get all matching documents
		String firstTag = (String) tags.get(0);
		for (StringIterator i = getSearchableCollections().iterator(); i
				.hasNext();) {
			String collection = i.next();
			// A non-null requesting collection restricts the scan to that one collection; null
			// scans every searchable collection.
			if (requestingCollection != null && !requestingCollection.equals(collection)) continue;
			MetaIndex index = new MetaIndex(collection);
			// Collections without a meta index are skipped and are not shut down later.
			if (!index.exists())
				continue;
			metaIndexes.add(index);
			index.getMetaDocs(ids, firstTag);
		}
		// sort the ids
		ids.sort();
		// The set gives quick membership tests and is narrowed tag by tag, while the sorted list
		// fixes each value's position.
		TIntHashSet idSet = new TIntHashSet(ids.toNativeArray());
		// now get the values for these ids
		List[] result = new List[tags.size()];
		// for each tag
		for (int i = 0; i < tags.size(); i++) {
			// get all documents with that tag
			String tag = (String) tags.get(i);
			ArrayList col = new ArrayList();
			result[i] = col;
			// Merges the tag's values across all open indexes, keyed by document id.
			TIntObjectHashMap metaInfo = new TIntObjectHashMap();
			for (int j = 0; j < metaIndexes.size(); j++)
				((MetaIndex) metaIndexes.get(j)).getMetaInfo(metaInfo, tag);
			// sort the docs for this tag
			int[] docs = metaInfo.keys();
			// Values are visited in ascending id order, matching the sorted ids list, so positions
			// can only move forward.
			Arrays.sort(docs);
			// and for each doc
			for (int pos = 0; pos < docs.length; pos++) {
				int id = docs[pos];
				// ignore if not in our id set
				if (!idSet.contains(id))
					continue;
				// fill in any blanks
				int currentID = ids.get(col.size());
				// Pads with nulls until the list position reaches this id; for example, ids [3, 5,
				// 9] and tag docs [5, 9] give [null, v5, v9]. The loop ends because every id in
				// the set is also in the ids list.
				while (id != currentID) {
					col.add(null);
					currentID = ids.get(col.size());
				}
				// and set the next value
				col.add(metaInfo.get(id));
			}
			// make sure that only those left that match "tag"
			idSet.retainAll(docs);
		}
		// shutdown meta indexes
		for (int j = 0; j < metaIndexes.size(); j++)
			((MetaIndex) metaIndexes.get(j)).shutdown();

		// The first element is the sorted id list, the second the value lists, in the order
		// classify casts them.
		return new Object[] { ids, result };
	}

}

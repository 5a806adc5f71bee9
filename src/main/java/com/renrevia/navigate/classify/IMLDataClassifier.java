package com.renrevia.navigate.classify;

import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.navigate.NavigationException;
import com.renrevia.retrieve.index.ComputedMatchLite;
import com.renrevia.retrieve.index.IndexQueryResult;
import com.renrevia.retrieve.index.IndexUtils;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.index.RangeSetLite;
import com.renrevia.util.Setting;
import com.renrevia.util.i18n.Language;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Classifies documents by the text that IML expressions mark, and passes one value list per match
 * to the configured taxonomy builder.
 */
public class IMLDataClassifier extends UnstructuredClassifierAdapter {
	private static final long serialVersionUID = 8100L;
	static {
		String revision = "$Id: IMLDataClassifier.java 42649 2012-06-18 16:26:55Z maintainer@example.com $";
	}

	private static final String IMLS = "IMLS";
	private static Map defaultSettings;
	static {
		Setting imls = createSetting(IMLS, new ArrayList());
		imls.setValidator(IMLClassifier.IML_VALIDATOR);
		try {
			defaultSettings = createDefaultSettings(new Setting[] {
					getCollectionsSetting(), imls, getTaxonomyBuilderSetting() });
		} catch (NavigationException e) {
			e.printStackTrace();
		}
	}

	protected Map getDefaultSettings() {
		return defaultSettings;
	}

	protected String getID() {
		return "IMLDATA";
	}

	public MatchLite classify(String collectionName) throws RenreviaException {
		ArrayList data = new ArrayList();
		Language language = Execution.context().language();
		ArrayList toUnion = new ArrayList();
		List imls = getListSetting(IMLS);
		List collections = getConfiguredCollections(collectionName);
		// First evaluate all iml's and take the union of the results
		for (int i = 0; i < imls.size(); i++) {
			String iml = (String) imls.get(i);
			toUnion.clear();
			for (int j = 0; j < collections.size(); j++) {
				String collection = (String) collections.get(j);
				IndexQueryResult result = Execution.context().index()
						.evaluateUnscored(iml, collection, language, null, true);
				Map vars = result.getContext().getVariableBindings();
				if (vars == null)
					toUnion.add(result.getData());
				else {
					// A result with zero or several variable bindings is skipped, so it adds
					// nothing to the union or to data.
					if (vars.size() != 1)
						continue;
					toUnion.add(vars.values().iterator().next());
				}
			}
			// The union covers the results of this expression over all collections.
			if (toUnion.size() > 0) {
				MatchLite unioned = MatchLite.union(toUnion);
				data.add(unioned);
			}
		}

		// Now prepare the arguments to createTaxonomy
		// First identify the docIds
		TIntHashSet idSet = new TIntHashSet();
		for (int i = 0; i < data.size(); i++) {
			MatchLite match = (MatchLite) data.get(i);
			idSet.addAll(match.getDocumentSet().toArray());
		}
		TIntArrayList ids = new TIntArrayList(idSet.toArray());
		ids.sort();
		// If there are no ids selected then return
		if (ids.size() == 0) {
			return ComputedMatchLite.EMPTY_MANDATORY;
		}

		// Now for each of the input matches, get the values
		List[] allValues = new List[data.size()];
		// Every values list is aligned to the sorted ids: one slot per id, with null where that
		// match has no document.
		int currentIdPos = 0;
		int currentId = ids.get(0);
		for (int i = 0; i < data.size(); i++) {
			currentIdPos = 0;
			currentId = ids.get(0);
			ArrayList values = new ArrayList();
			MatchLite match = (MatchLite) data.get(i);
			for (int pos = match.getStartPos(); pos >= 0; pos = match
					.getNextPos(pos)) {
				int id = match.getDocId(pos);
				// The fill walks forward only, so document ids from getNextPos must rise; if an id
				// were missing from ids, get would run past the end.
				while (id != currentId) {
					// fill in missing ids with nulls
					values.add(null);
					currentIdPos++;
					currentId = ids.get(currentIdPos);
				}

				RangeSetLite ranges = match.getRangeSet(pos);
				// With one match each range adds a value, so that list can hold more than one
				// entry per id.
				if (allValues.length == 1) {
					// if there is only one match record, then add each imlData
					// found
					for (int j = 0; j < ranges.size(); j++) {
						String t = getValue(ranges, j, id);
						values.add(t);
					}
				} else {
					// otherwise just take the first one
					String t = getValue(ranges, 0, id);
					values.add(t);
				}
				currentIdPos++;
				// exit if we are done.
				if (currentIdPos >= ids.size())
					break;
				currentId = ids.get(currentIdPos);
			}

			// add any final ids which have no values
			for (int j = currentIdPos; j < ids.size(); j++)
				values.add(null);

			allValues[i] = values;
		}

		// createTaxonomy records the facets itself; the returned match is always empty.
		TaxonomyBuilder tb = ((TaxonomyBuilder) getSetting("TAXONOMY_BUILDER"));
		// apply the taxonomy builder
		tb.createTaxonomy(ids, allValues, getClassifiedCollections(),
				getFacet(), null);

		return ComputedMatchLite.EMPTY_MANDATORY;
	}

	/**
	 * Utility to get string based on range
	 */
	private String getValue(RangeSetLite ranges, int pos, int id)
			throws RenreviaException {
		int start = ranges.getStart(pos);
		int stop = ranges.getStop(pos);
		try {
			String value = IndexUtils.reconstituteSentence(id, start, stop)
					.trim();
			return value;
		} catch (IOException e) {
			throw new NavigationException(e);
		}
	}
}

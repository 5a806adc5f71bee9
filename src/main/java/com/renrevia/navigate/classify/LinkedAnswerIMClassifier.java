/*
 * Builds a facet of the documents in a collection whose IM record ids appear in the case-linking
 * data of the collection's channel. Control passes through PopularityUtil to resolve the channel,
 * load the case-link data and read the channel's record ids. Then every document of the collection
 * is scanned, and the matches go to a string taxonomy builder. Every path, including every
 * failure, returns EMPTY_MANDATORY, so the facet exists only through the taxonomy builder's side
 * effect.
 */
package com.renrevia.navigate.classify;

import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.navigate.NavigationException;
import com.renrevia.retrieve.index.ComputedMatchLite;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.newIndex.ExtraDocData;
import com.renrevia.util.Setting;

import gnu.trove.TIntArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LinkedAnswerIMClassifier extends PopularityIMClassifier {
	static {
		String revision = "$Id: LinkedAnswerIMClassifier.java 42649 2013-02-01 16:26:55Z contributor@example.com $";
	}
	
	public static final String LINKED_ANSWER_LABEL = "LINKED_CONTENT";

	/**
	 * Only the collections setting is configurable; if creating it throws, the map stays null.
	 */
	private static Map defaultSettings;
	static {
		try {
			defaultSettings = createDefaultSettings(new Setting[] { getCollectionsSetting() });
		} catch (NavigationException e) {
			e.printStackTrace();
		}
	}

	protected Map getDefaultSettings() {
		return defaultSettings;
	}

	public String getID() {
		return "LinkedAnswerIMClassifier"; //$NON-NLS-1$
	}

	public boolean isAdvanced() {
		return false;
	}

	/**
	 * A new builder on each call, so no builder state carries across classifications.
	 */
	private StringTaxonomyBuilder getTaxonomyBuilder() {
		return new StringTaxonomyBuilder();
	}

	public MatchLite classify(String collectionName) throws RenreviaException {
		Execution.context().getUDS();
		TIntArrayList linkedDocIds = new TIntArrayList();
		List<String> values = new ArrayList<String>();
		// Skipped collections and a null name produce no facet.
		if (collectionName == null || this.shouldBeSkipped(collectionName)) {
			return ComputedMatchLite.EMPTY_MANDATORY;
		}

		String channelName = PopularityUtil.getChannelRefKeyForCollection(collectionName);

		if (channelName == null) {
			return ComputedMatchLite.EMPTY_MANDATORY;
		}
		// A resolved but empty channel key is logged as an error, unlike a null key, which returns
		// silently.
		if (channelName.length() < 1) {
			Execution.context().log().event(0, "ERROR_MESSAGE",
					"Channel Name could not be resolved. Skipping Case-Linking classification", collectionName);
			return ComputedMatchLite.EMPTY_MANDATORY;
		}
		// The case-link data must load before the channel data is read; a navigation failure or
		// any other exception logs an error and aborts with an empty result.
		try {
			PopularityUtil.getCaseLinkData(PopularityUtil.getIMWSConfiguredRepository(), collectionName);
		} catch (NavigationException ne) {
			Execution.context()
					.log()
					.event(0, "ERROR_MESSAGE",
							"Could not get IMWS data. Make sure IM service is running, check authentication. Cancelling Case-Linking Classification");
			return ComputedMatchLite.EMPTY_MANDATORY;
		} catch (Exception e) {
			Execution.context().log().event(0, "ERROR_MESSAGE", "Could not get IMWS data");
			return ComputedMatchLite.EMPTY_MANDATORY;
		}

		List<String> imwsChannelData = PopularityUtil.getChannelData(channelName);

		if (imwsChannelData != null && imwsChannelData.size() >= 1) {

			// go through all documents and collect those linked in the channel
			ExtraDocData edd = Execution.context().navigation().getExtraDocData(collectionName);
			int[] docIDs = edd.getDocumentIds();
			if (Execution.context().log().severity() >= 2) {
				Execution.context().log()
						.event(2, "LinkedAnswerIMClassifier: Case-Linking classification starts",
								collectionName);
			}

			// Tests every document id in the collection's extra data; a document is linked when
			// its record id is non-empty and listed in the channel data.
			for (int c = 0; c < docIDs.length; c++) {
				int id = docIDs[c];

				String recordID = PopularityUtil.getIMRecordId(id, edd);

				if (recordID.length() > 0 && imwsChannelData.contains(recordID)) {
					// One null value per linked id keeps the value list parallel to the id list;
					// the taxonomy builder then groups all of them under the facet itself rather
					// than under child values.
					values.add(null);
					linkedDocIds.add(id);
				}
			} // for all docs
			if (Execution.context().log().severity() >= 2) {
				Execution.context().log()
						.event(4, "LinkedAnswerIMClassifier: articles classified: ",
								Integer.valueOf(linkedDocIds.size()));
			}
			StringTaxonomyBuilder tb = getTaxonomyBuilder();
			// A failure while building the taxonomy is printed and swallowed, so classify still
			// returns normally.
			try {
				tb.createTaxonomy(linkedDocIds, new List[] { values }, getClassifiedCollections(), getFacet(),

				null);
			} catch (NavigationException ne) {
				ne.printStackTrace();
			}
			return ComputedMatchLite.EMPTY_MANDATORY;
		} else {
			if (Execution.context().log().severity() >= 2) {
				Execution.context().log()
						.event(4, "No new Case-linking data found for channel. Skipping", collectionName);
			}
			return ComputedMatchLite.EMPTY_MANDATORY;
		}
	}
}

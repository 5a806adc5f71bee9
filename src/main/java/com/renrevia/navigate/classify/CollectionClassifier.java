package com.renrevia.navigate.classify;

import com.renrevia.infra.RenreviaException;
import com.renrevia.navigate.NavigationException;
import com.renrevia.retrieve.newIndex.ExtraDocData;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.util.Setting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Selects every document of the collections (data sources) named in the COLLECTIONS setting, each
 * as one range over the whole document. With no collections set it selects the documents of all
 * searchable collections, unless EXPLICIT_CLASSIFY is set: then only the collections named
 * explicitly count (so an empty list selects nothing).
 */
public class CollectionClassifier extends DocumentMetaDataClassifier
{
	private static final long serialVersionUID = 8100L;

	public static final String EXPLICIT_CLASSIFY_LABEL = "EXPLICIT_CLASSIFY";

	private static Map defaultSettings;
	static
	{
		try
		{
			// Defaults to false, so an empty COLLECTIONS falls back to all searchable collections.
			Setting explicit = createSetting(EXPLICIT_CLASSIFY_LABEL, Boolean.FALSE, true);
			explicit.setIsHidden(true);
			defaultSettings = createDefaultSettings(new Setting[] { getCollectionsSetting(), explicit });
		}
		catch (NavigationException e)
		{
			// If the collections setting cannot be built, both settings are still defined, with an
			// empty collection list in place of the usual one.
			e.printStackTrace();
			defaultSettings = createDefaultSettings(new Setting[] {
					createSetting(COLLECTIONS_LABEL, new ArrayList()),
					createSetting(EXPLICIT_CLASSIFY_LABEL, Boolean.FALSE, true) });
		}
	}

	public CollectionClassifier()
	{
	}

	protected Map getDefaultSettings()
	{
		return defaultSettings;
	}

	protected String getID()
	{
		return "COLLECTION";
	}

	/**
	 * The collections this classifier selects, as set (null or empty when none are).
	 */
	public List getDataSources()
	{
		return (List) getSetting(COLLECTIONS_LABEL);
	}

	protected boolean matches(int id, ExtraDocData edd) throws NavigationException
	{
		// classify() only hands over documents of the selected collections
		return true;
	}

	public MatchLite classify(String type) throws RenreviaException
	{
		List selected = getDataSources();
		boolean explicit = getBooleanSetting(EXPLICIT_CLASSIFY_LABEL);
		if ((selected == null) || (selected.size() == 0))
		{
			if (explicit)
				return new com.renrevia.retrieve.index.RangeEntryLite(0);
			return super.classify(type);
		}
		// A type outside a non-empty selection gets the same empty result as an explicit empty
		// selection.
		if ((type != null) && (!selected.contains(type)))
			return new com.renrevia.retrieve.index.RangeEntryLite(0);
		if (type != null)
			return super.classify(type);
		// all selected collections: one pass per collection, merged in document order
		List parts = new ArrayList();
		// Selected names that are not searchable collections are skipped rather than failing; with
		// none left the union has no parts.
		List searchable = getCollections();
		for (int i = 0; i < selected.size(); i++)
		{
			String collection = (String) selected.get(i);
			if (searchable.contains(collection))
				parts.add(super.classify(collection));
		}
		return MatchLite.union(parts);
	}
}

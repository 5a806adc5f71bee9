/*
 * Carries values from structured rows over to unstructured documents. For each row, the value in
 * the bridge column is passed to the PARASITE template to get a classifier, and every document
 * that classifier matches receives a copy of that row's other column values. The result keeps the
 * ids-then-columns layout of the superclass, so the usual taxonomy building runs over documents
 * instead of rows. getClassifier(Facet, int) builds such a classifier from a facet's column
 * classifier by copying its settings and adding the bridge to its columns and to the select list
 * of its view.
 */
package com.renrevia.navigate.classify;

import com.renrevia.infra.RenreviaException;
import com.renrevia.navigate.Facet;
import com.renrevia.navigate.NavigationException;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.util.Setting;

import gnu.trove.TIntArrayList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StructuredToUnstructuredClassifier extends ColumnClassifier implements Parasitic
{
	private static final long serialVersionUID = 8100L;
	static
	{
		final String rcsid = "$Id: StructuredToUnstructuredClassifier.java 42649 2012-06-18 16:26:55Z developer@vendor.example $";
	}
	protected static final String BRIDGE_FIELD = "BRIDGE_FIELD";

	private static Map defaultSettings = createLocalDefaultSettings();
	static
	{
		// Hides every local default setting before PARASITE and BRIDGE_FIELD are put in below.
		for (Iterator i = defaultSettings.values().iterator(); i.hasNext();)
		{
			Setting setting = (Setting) i.next();
			setting.setIsHidden(true);
		}

		Setting parasite = null;
		try
		{
			parasite = getParasiteSetting();
		}
		catch (NavigationException e)
		{
			e.printStackTrace();
		}
		ArrayList listValues = new ArrayList();
		for (Iterator listIt = parasite.getListValues().iterator(); listIt.hasNext();)
		{
			Parasitic p = (Parasitic) listIt.next();
			// Leaves this class and AdHocColumnClassifier out of the PARASITE choices.
			if ((!(p instanceof StructuredToUnstructuredClassifier)) && (!(p instanceof AdHocColumnClassifier)))
			{
				listValues.add(p);
			}
		}
		parasite.setListValues(listValues);
		defaultSettings.put("PARASITE", parasite);

		defaultSettings.put("BRIDGE_FIELD", createSetting("BRIDGE_FIELD", null, ""));
	}

	protected Map getDefaultSettings()
	{
		return defaultSettings;
	}

	protected String getID()
	{
		return "STRUCTURED_TO_UNSTRUCTURED";
	}

	public Set getClassifiedCollections()
	{
		Parasitic template = (Parasitic) getSetting("PARASITE");
		if ((template instanceof Classifier))
		{
			return ((Classifier) template).getClassifiedCollections();
		}
		return new HashSet();
	}

	public boolean isAdHoc()
	{
		return false;
	}

	public boolean isAdvanced()
	{
		return true;
	}

	/**
	 * Reads the superclass result as ids at index 0 followed by column i of COLUMNS at index i+1.
	 * The bridge column's list is split out and the remaining columns are packed into values,
	 * which is why values has two fewer slots than that result.
	 */
	protected Object[] getIdsAndValues(String type) throws RenreviaException
	{
		Object[] idsAndValues = super.getIdsAndValues(type);
		List[] values = new List[idsAndValues.length - 2];
		List bridgeValues = null;
		List columns = new ArrayList((List) getSetting("COLUMNS"));
		String bridge = (String) getSetting("BRIDGE_FIELD");
		for (int i = 0, vPos = 0; i < columns.size(); i++)
		{
			String column = (String) columns.get(i);
			if (!column.equals(bridge))
				values[(vPos++)] = ((List) idsAndValues[(i + 1)]);
			else
				bridgeValues = (List) idsAndValues[(i + 1)];
		}
		Parasitic template = (Parasitic) getSetting("PARASITE");

		TIntArrayList ids = new TIntArrayList();
		List[] newValues = new List[values.length];
		for (int i = 0; i < newValues.length; i++)
		{
			newValues[i] = new ArrayList();
		}
		// Each row expands into one output entry per matched document. A row whose bridge value
		// matches documents 7 and 9 adds ids 7 and 9, each paired with that row's other values. A
		// row with no classifier or no matches adds nothing, and a document appears once for every
		// row that matches it.
		for (int i = 0; i < bridgeValues.size(); i++)
		{
			String bridgeValue = bridgeValues.get(i).toString();
			Classifier c = template.getClassifier(bridgeValue);
			if (c != null)
			{
				MatchLite docs = c.classify(type);
				// Walks the match positions until getNextPos gives a negative value.
				for (int pos = docs.getStartPos(); pos >= 0; pos = docs.getNextPos(pos))
				{
					int doc = docs.getDocId(pos);
					ids.add(doc);
					for (int j = 0; j < values.length; j++)
					{
						newValues[j].add(values[j].get(i));
					}
				}
			}
		}
		// Index 0 holds document ids, followed by one list per non-bridge column.
		Object[] result = new Object[newValues.length + 1];
		result[0] = ids;
		for (int i = 0; i < newValues.length; i++)
		{
			result[(i + 1)] = newValues[i];
		}
		// This changes only the local copy of the COLUMNS list; the list held in the settings keeps
		// the bridge among its columns after this call.
		columns.remove(bridge);
		return result;
	}

	public void getUsedFields(Set fields) throws NavigationException
	{
	}

	public Classifier getClassifier(Facet facet, int depth) throws NavigationException
	{
		List classifiers = facet.getClassifiers();
		if (classifiers == null)
			return null;
		for (Iterator i = classifiers.iterator(); i.hasNext();)
		{
			Classifier c = (Classifier) i.next();
			if ((c instanceof ColumnClassifier))
			{
				// Only the first ColumnClassifier in the facet is used. Each of its settings is
				// cloned before being applied to the copy of this classifier.
				StructuredToUnstructuredClassifier classifier = (StructuredToUnstructuredClassifier) clone();
				Setting[] settings = c.getSettings();
				for (int s = 0; s < settings.length; s++)
				{
					Setting setting = (Setting) settings[s].clone();

					settings[s] = setting;
				}
				classifier.setSettings(settings);
				List columns = new ArrayList((List) classifier.getSetting("COLUMNS"));
				String bridge = (String) getSetting("BRIDGE_FIELD");
				// Adds the bridge as the last column so that getIdsAndValues can find its values.
				columns.add(bridge);
				classifier.setSetting("COLUMNS", columns);
				String view = (String) classifier.getSetting("VIEW");
				if ((view != null) && (!view.equals("")))
				{
					// Rewrites the first "select" word, in any letter case, to put the bridge
					// first in the view's select list; with bridge "b", "SELECT a FROM t" becomes
					// "select b, a FROM t".
					view = view.replaceFirst("[sS][eE][lL][eE][cC][tT]", "select " + bridge + ",");
					classifier.setSetting("VIEW", view);
				}
				return classifier;
			}
		}
		return null;
	}

	public Classifier getClassifier(String value)
	{
		return null;
	}
}

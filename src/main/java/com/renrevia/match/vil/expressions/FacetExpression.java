package com.renrevia.match.vil.expressions;

import com.renrevia.infra.Execution;
import com.renrevia.match.vil.VILData;
import com.renrevia.match.vil.VILException;
import com.renrevia.match.vil.VILExpression;
import com.renrevia.navigate.Facet;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * This expression that outputs all the currently active facets.  It takes a number of attributes
 * to determine what to print, including taxonomy name.
 * 
 *
 */

public class FacetExpression extends VILExpression {

	private static final String _DEFAULT_NAME = "facet";
	private static final String _TAXONOMIES = "taxonomy";
	private static final String _ID = "id";
	
	private static final String[] _VALIDKEYS = new String[]{ _TAXONOMIES, _ID };
	private static final String[] _REQUIREDKEYS = null;
	private static final String[][] _DEFAULTS = new String[][]{{_TAXONOMIES,""},{_ID,"true"}};
	
	@Override
	protected String[] getValidKeys() {
		return _VALIDKEYS;
	}

	@Override
	protected String[] getRequiredKeys() {
		return _REQUIREDKEYS;
	}

	@Override
	protected String[][] getDefaultSettings() {
		return _DEFAULTS;
	}
	
	@Override
	public boolean handlesEmptyInput() { return true; }
	public FacetExpression() {
		super(_DEFAULT_NAME);
	}

	@Override
	protected void evaluateSelf(VILData data, boolean onlyAdditive) throws VILException {
		
		try {
			String taxonomy = getArgument(_TAXONOMIES);
			boolean id = getBooleanArgument(_ID);
			int len = data.size();
			// The input span is nulled first, so the output holds only facet values.
			data.setToNull(0,len-1);
			
			Collection facets = Execution.context().navigation().getFacetContainer().getInEffect();
			HashSet facetNames = new HashSet();
			Iterator i = facets.iterator();

			// for each facet in effect
			while (i.hasNext()) {
				Facet facet = (Facet) i.next();
				
				// if should output, do so
				if ((taxonomy.equals("")) || (facet.getTopLevelName().equals(taxonomy))) {		
					// output ID or name
					if (id) {
						facetNames.add(facet.getFullName());
					}
					else {
						facetNames.add(facet.getDescription());
					}					
				}
			}

			// output the data to the VIL
			data.addAll(facetNames);
		} catch (Exception e) {
			throw new VILException("ERROREVALUATINGEXPRESSION1", getName(),e);
		}
	}

}

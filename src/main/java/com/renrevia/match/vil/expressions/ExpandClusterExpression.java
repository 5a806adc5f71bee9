package com.renrevia.match.vil.expressions;

import com.renrevia.dictionary.ontology.OntologyServiceImpl;
import com.renrevia.dictionary.ontology.data.Cluster;
import com.renrevia.dictionary.ontology.data.Concept;
import com.renrevia.dictionary.ontology.data.OntologyData;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.match.vil.VILData;
import com.renrevia.match.vil.VILException;
import com.renrevia.match.vil.VILExpression;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * This expression generates a list of concepts from a given cluster name
 * 
 *
 */

public class ExpandClusterExpression extends VILExpression {

	private static final String _DEFAULT_NAME = "cluster";
	private static final String _CLUSTER = "clustername";
	
	private static final String[] _VALIDKEYS = new String[]{ _CLUSTER };
	private static final String[] _REQUIREDKEYS = new String[] { _CLUSTER };
	/**
	 * A blank default name finds no cluster and so adds nothing.
	 */
	private static final String[][] _DEFAULTS = new String[][]{{_CLUSTER,""}};
	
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
	
	/**
	 * Returning true lets this run when the input data is empty, as output does not depend on it.
	 */
	@Override
	public boolean handlesEmptyInput() { return true; }
	public ExpandClusterExpression() {
		super(_DEFAULT_NAME);
	}

	@Override
	protected void evaluateSelf(VILData vilData, boolean onlyAdditive) throws VILException {
		
		try {
			//get the cluster that matches the argument cluster
			String clusterName = getArgument(_CLUSTER);
			List concepts = null;
			HashSet conceptName = new HashSet();
			OntologyServiceImpl ont = (OntologyServiceImpl)Execution.context().ontology();
			OntologyData data = ont.getData();
			// lookup type 3 is used for clusters
			Cluster cluster = (Cluster)data.lookup(3, clusterName);
			
			if(cluster != null){
				// The cast assumes getConcepts returns an ArrayList, otherwise a
				// ClassCastException escapes the catch below.
				concepts = (ArrayList)cluster.getConcepts();
				for(int i=0; i<concepts.size(); i++){
					// Names are wrapped in angle brackets to match concept label form; the set
					// drops duplicates.
					String concept = "<" + ((Concept)concepts.get(i)).getName() + ">";
					conceptName.add(concept);
				}
			}
			
			//add the names of the concepts to the vilData if the cluster is not empty
			//otherwise, leave vilData the same
			vilData.addAll(conceptName);
		} catch (RenreviaException e) {
			throw new VILException("ERROREVALUATINGEXPRESSION1", getName(),e);
		}
		
		
		
	}

}

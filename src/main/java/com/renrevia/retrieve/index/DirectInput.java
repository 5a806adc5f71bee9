/*
 * Holds a set of parameters as a serializable bean: an IML string, a language, a facet
 * restriction, an attribute collection, two result limits, a combiner code and a purpose code.
 * Callers fill it through a constructor or setters and read it back through getters.
 */
package com.renrevia.retrieve.index;

import com.renrevia.util.i18n.Language;

import java.io.Serializable;
import java.util.Collection;

public class DirectInput implements Serializable {
	
	private static final long serialVersionUID = 8100L;
	private String iml;
	private Language language;
	private int maxResults;
	private String facetRestriction;
	private java.util.Collection attributes;
	private int combiner;
    private int purpose;
    /**
     * Defaults to 1, and only the eight-argument constructor or setMaxResultsPerDoc changes it, so
     * the seven-argument constructor keeps 1.
     */
    private int maxResultsPerDoc = 1;	
	
	/**
	 * Leaves references null and ints zero, except maxResultsPerDoc at 1; setters must fill the
	 * rest, and purpose has no setter.
	 */
	public DirectInput() {
	} 
	public DirectInput(String iml, Language language, String facetRestriction, Collection attributes, int maxResults, int combiner, int purpose) {
		this.iml = iml;
		this.language = language;
		this.maxResults = maxResults;
		this.facetRestriction = facetRestriction;
		// Stores the caller's collection reference as is, so later changes to it show through
		// getAttributes.
		this.attributes = attributes;
		this.combiner = combiner;
    	this.purpose = purpose;
	}
	public DirectInput(String iml, Language language, String facetRestriction, Collection attributes, int maxResults, int combiner, int purpose,int maxResultsPerDoc) {
		this.iml = iml;
		this.language = language;
		this.maxResults = maxResults;
		this.facetRestriction = facetRestriction;
		this.attributes = attributes;
		this.combiner = combiner;
    	this.purpose = purpose;
    	this.maxResultsPerDoc = maxResultsPerDoc;
	}
	public String getIML() {
		return iml;
	}
	
	public int getPurpose(){
		return purpose;
	}
	public void setIML(String iml) {
		this.iml = iml;
	}
	public Language getLanguage() {
		return language;
	}
	public void setLanguage(Language language) {
		this.language = language;
	}
	public int getMaxResults() {
		return maxResults;
	}
	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}
	public int getMaxResultsPerDoc(){ return maxResultsPerDoc;  }
	public void setMaxResultsPerDoc(int max){ maxResultsPerDoc = max;  }
	public String getFacetRestriction() {
		return facetRestriction;
	}
	public void setFacetRestriction(String facetRestriction) {
		this.facetRestriction = facetRestriction;
	}
	public java.util.Collection getAttributes() {
		return attributes;
	}
	public void setAttributes(Collection attributes) {
		this.attributes = attributes;
	}
	public int getCombiner() {
		return combiner;
	}
	public void setCombiner(int combiner) {
		this.combiner = combiner;
	}
	
}

/*
 * Holds the navigation service's settings: a raw map of taxonomy searchers plus six boolean
 * switches for zero-count restrictions, reference loading, facet labels, facet paths, dot
 * compatibility and category sort order. The single constructor sets every field, and the getters
 * and setters then read and change them one at a time. SimpleLanguageLabel.addFacetLabels reads
 * the default-local-label switch through the navigation service's getParameters().
 */
package com.renrevia.navigate;

import java.util.Map;

public class NavigationParameters {

	static {
		new String("$Id: NavigationParameters.java 61317 2014-05-29 10:52:23Z author1@vendor.example $");
	}
	/**
	 * Every field is assigned here from its argument, and the map is kept by reference, not
	 * copied.
	 */
	public NavigationParameters(
			Map argTaxonomySearchers,
			boolean showZeroCountFacetRestrictions, 
			boolean forceLoadRef,
			boolean facetLabelUseDefaultLocalLabelNotRefKey,
			boolean facetPathUseLabelNotRefKey,
			boolean facetDotCompatibleWith812,
			boolean sortCategoryFacetsByLanguageLabel) {
		
		super();
		_taxonomySearchers = argTaxonomySearchers;
		_showZeroCountFacetRestrictions = showZeroCountFacetRestrictions;
		_forceLoadRef = forceLoadRef;
		_facetLabelUseDefaultLocalLabelNotRefKey = facetLabelUseDefaultLocalLabelNotRefKey;
		_facetPathUseLabelNotRefKey = facetPathUseLabelNotRefKey;
		_facetDotCompatibleWith812 = facetDotCompatibleWith812;
		_sortCategoryFacetsByLanguageLabel = sortCategoryFacetsByLanguageLabel;
	}
	/**
	 * Raw Map, so the key and value types are fixed by whoever builds it, not by this class.
	 */
	private Map _taxonomySearchers;
	public Map getTaxonomySearchers() {
		return _taxonomySearchers;
	}
	public void setTaxonomySearchers(Map argTaxonomySearchers) {
		_taxonomySearchers = argTaxonomySearchers;
	}
	/**
	 * The true or false initializers on these fields never take effect, because the only
	 * constructor overwrites each field after they run.
	 */
	private boolean _showZeroCountFacetRestrictions = true;
	public final boolean showZeroCountFacetRestrictions() {
		return _showZeroCountFacetRestrictions;
	}
	public final void setShowZeroCountFacetRestrictions(boolean argShowZeroCountFacetRestrictions) {
		_showZeroCountFacetRestrictions = argShowZeroCountFacetRestrictions;
	}
	
	/**
	 * Getter and setter share the name forceLoadRef and differ only by the boolean argument.
	 */
	private boolean _forceLoadRef = true;
	public final boolean forceLoadRef(){
		return _forceLoadRef;
	}
	public final void forceLoadRef(boolean forceLoadRef){
		_forceLoadRef = forceLoadRef;
	}

	private boolean _facetLabelUseDefaultLocalLabelNotRefKey = false;

	public final boolean facetLabelUseDefaultLocalLabelNotRefKey() {
		return _facetLabelUseDefaultLocalLabelNotRefKey;
	}

	public final void setFacetLabelUseDefaultLocalLabelNotRefKey(
			boolean facetLabelUseDefaultLocalLabelNotRefKey) {
		_facetLabelUseDefaultLocalLabelNotRefKey = facetLabelUseDefaultLocalLabelNotRefKey;
	}

	private boolean _facetPathUseLabelNotRefKey = false;

	public final boolean facetPathUseLabelNotRefKey() {
		return _facetPathUseLabelNotRefKey;
	}
	public final void setFacetPathUseLabelNotRefKey(
			boolean facetPathUseLabelNotRefKey) {
		_facetPathUseLabelNotRefKey = facetPathUseLabelNotRefKey;
	}
	
	private boolean _facetDotCompatibleWith812 = false;
	public final void setFacetDotCompatibleWith812(boolean facetDotCompatibleWith812){
		_facetDotCompatibleWith812 = facetDotCompatibleWith812;
	}
	public final boolean isFacetDotCompatibleWith812() {
		return _facetDotCompatibleWith812;
	}

	/**
	 * No setter exists for this switch, so it can change only through the constructor.
	 */
	public boolean sortCategoryFacetsByLanguageLabel() {
		return _sortCategoryFacetsByLanguageLabel;
	}
	private boolean _sortCategoryFacetsByLanguageLabel = false;
}

package com.renrevia.workbench.navigation;

import com.renrevia.navigate.Facet;

/**
 *
 * This allows us to place additional UI-only properties on the facet so we 
 * can show them in the dialog box when editing a facet
 * 
 */
public class UiFacet {
	
	private Facet mFacet;
	private boolean mShowOnWebSet; // Is showOnWeb defined for this facet? If false, use inherited setting
	private boolean mAutoGenerateSet; // Is autoGenerate defined for this facet? If false, use inherited setting
	private boolean mAutoGenerate;
	private boolean mUseDatabaseSet; // Is useDatabase defined for this facet? If false, use inherited setting
	private boolean mUseDatabase;
	
	/**
	 * Basic constructor
	 * @param pName Facet name
	 */
	public UiFacet(String pName) {
		// A new facet starts with every "Set" flag false, so all settings are inherited.
		mFacet = new Facet(pName);
	}
	/**
	 * Basic constructor
	 * @param pFacet Facet object
	 */	
	public UiFacet(Facet pFacet) {
		// A wrapped existing facet starts with every "Set" flag true, so its own values apply; the
		// two flag values start false.
		mFacet = pFacet;
		mShowOnWebSet = true;
		mAutoGenerateSet = true;
		mUseDatabaseSet = true;
	}
	/**
	 * Get the facet object reference that this UiFacet object wraps
	 * @return Facet object
	 */
	public Facet getFacet() {
		return mFacet;
	}
	/** 
	 * Get the status flag for whether showOnWeb is defined for this facet
	 * @return true if defined for this facet, false if inherited
	 */
	public boolean showOnWebSet() {
		return mShowOnWebSet;
	}
	/** 
	 * Get the status flag for whether autoGenerate is defined for this facet
	 * @return true if defined for this facet, false if inherited
	 */
	public boolean autoGenerateSet() {
		return mAutoGenerateSet;
	}
	/** 
	 * Get the flag for whether or not autoGenerate is enabled
	 * @return true if autoGenerate is enabled
	 */
	public boolean autoGenerate() {
		return mAutoGenerate;
	}
	/** 
	 * Get the status flag for whether useDatabase is defined for this facet
	 * @return true if defined for this facet, false if inherited
	 */	
	public boolean useDatabaseSet() {
		return mUseDatabaseSet;
	}
	/** 
	 * Get the flag for whether or not useDatabase is enabled
	 * @return true if useDatabase is enabled
	 */
	public boolean useDatabase() {
		return mUseDatabase;
	}
	/**
	 * Set the flag for whether showOnWeb is defined for this Facet
	 * @param pShowOnWebSet true if global showOnWeb setting is ignored in favor of this local setting
	 */
	public void setShowOnWebSet(boolean pShowOnWebSet) {
		mShowOnWebSet = pShowOnWebSet;
	}
	/**
	 * Set the flag for whether autoGenerate is defined for this Facet
	 * @param pAutoGenerateSet true if global autoGenerate setting is ignored in favor of this local setting
	 */
	public void setAutoGenerateSet(boolean pAutoGenerateSet) {
		mAutoGenerateSet = pAutoGenerateSet;
	}
	/**
	 * Set the flag for whether to auto-generate this Facet (if mAutoGenerateSet is true).
	 * If mAutoGenerateSet is false, value is ignored.
	 * @param pAutoGenerate true to auto-generate the facet
	 */
	public void setAutoGenerate(boolean pAutoGenerate) {
		mAutoGenerate = pAutoGenerate;
	}
	/**
	 * Set the flag for whether useDatabase is defined for this Facet
	 * @param pUseDatabaseSet true if global useDatabase setting is ignored in favor of this local setting
	 */
	public void setUseDatabaseSet(boolean pUseDatabaseSet) {
		mUseDatabaseSet = pUseDatabaseSet;
	}
	/**
	 * Set the flag for whether to use the database to generate this Facet (if mUseDatabaseSet is true).
	 * If mUseDatabaseSet is false, value is ignored.
	 * @param pUseDatabase true to use the database to generate the facet
	 */
	public void setUseDatabase(boolean pUseDatabase) {
		mUseDatabase = pUseDatabase;
	}
	/** 
	 * Return the string form of the wrapped facet
	 */
	@Override
	public String toString() {
		// Tree labels show this text, and NavigationTree compares it with container names and the
		// "New (" prefix.
		return mFacet.toString();
	}
}

package com.renrevia.contentmap;

import java.io.Serializable;

/**
 * Class for a trivial "id card" data structure. Used for storing id number and name
 * for collections and sources.
 *
 */

public class CollectionIdCard extends IdCard
		implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int FILE_TYPE = 0;
	public static final int HTTP_TYPE = 1;
	public static final int IM_TYPE = 2;
	public static final int SIEBEL_TYPE = 3;
	public static final int DATABASE_TYPE = 4;
	public static final int UNKNOWN_TYPE = 5;
	public static final int TYPE_COUNT = 6;

	/**
	 * Lazily built by getSourceTypes; the check-then-create there is unsynchronized, so concurrent
	 * first calls may each build a table.
	 */
	static IdCard[] sSourceTypes = null;

	private int mTypeID;
	private int mDocCount;

	/**
	 * A negative pDocCount makes toString show the name alone, with no count suffix.
	 */
	public CollectionIdCard(int pID, String pName, int pTypeID, int pDocCount) {
		super(pID, pName);
		mTypeID = pTypeID;
		mDocCount = pDocCount;
	}

	public void setTypeID(int pTypeID) {
		mTypeID = pTypeID;
	}

	public void setDocCount(int pDocCount) {
		mDocCount = pDocCount;
	}

	public int getTypeID() {
		return mTypeID;
	}

	public int getDocCount() {
		return mDocCount;
	}

	// Returns a string representation of the object.
	// This is required to ensure that the objects of this class
	// get correctly displayed in any container (combobox, list, table cell).
	public String toString() {
		// Example: name "Docs" with count 12 gives "Docs (12)"; a count of -1 gives "Docs".
		return (mDocCount >= 0 ? (mName + " (" + mDocCount + ")"):mName);
	}

	// Returns an array of id cards for the possible source types
	public static IdCard[] getSourceTypes() {
		if (sSourceTypes == null) {
			// Each entry's position must equal its type constant, because getSourceTypeName
			// indexes this array by type ID.
			sSourceTypes = new IdCard[TYPE_COUNT];
			sSourceTypes[0] = new IdCard(FILE_TYPE, "File");
			sSourceTypes[1] = new IdCard(HTTP_TYPE, "Web");
			sSourceTypes[2] = new IdCard(IM_TYPE, "Information Manager");
			sSourceTypes[3] = new IdCard(SIEBEL_TYPE, "Siebel");
			sSourceTypes[4] = new IdCard(DATABASE_TYPE, "Database");
			sSourceTypes[5] = new IdCard(UNKNOWN_TYPE, "Unknown");
		}
		return sSourceTypes;
	}

	// Returns the correct source type name, or "Unknown" in an error case
	static String getSourceTypeName(int pSourceTypeID) {
		IdCard[] collectionTypes = getSourceTypes();
		String sourceName = "Unknown";
		// Out-of-range IDs, including negatives, fall back to "Unknown" rather than throwing.
		if (pSourceTypeID >= 0 && pSourceTypeID < collectionTypes.length) {
			sourceName = collectionTypes[pSourceTypeID].getName();
		}
		return sourceName;
	}
}

package com.renrevia.dictionary;

/**
 * Two items are equal when their types match, whatever their names; the name serves only for
 * display through toString.
 */
public class ChoiceItem {

	int mType;

	String mName;

	public ChoiceItem ( int pType, String pName ) {
		this.mType = pType;
		this.mName = pName;
	}

	/**
	 * Leaves the name null, so toString returns null for items built this way.
	 */
	public ChoiceItem ( int pType ) {
		this.mType = pType;
	}

	public int getType () {
		return this.mType;
	}

	public String getName () {
		return this.mName;
	}

	public String toString () {
		return this.mName;
	}

	/**
	 * Compares the specified Object with this ChoiceItem.
	 * 
	 * @param pObj
	 *            the Object to be compared.
	 * @return true if the specified Object is a ChoiceItem and has a type which equals this ChoiceItem's;
	 *         false otherwise.
	 */
	public boolean equals ( Object pObj ) {
		if (pObj instanceof ChoiceItem) {
			ChoiceItem other_item = (ChoiceItem) pObj;
			return other_item.getType() == this.mType;
		} else {
			return false;
		}
	}

	/**
	 * Returns a hash code value for the object.
	 * 
	 * @return a hash code value for the object.
	 */
	public int hashCode () {
		// Hashes the decimal string of the type, keeping hashCode consistent with equals, which
		// compares only the type.
		return ("" + getType()).hashCode();
	}
}

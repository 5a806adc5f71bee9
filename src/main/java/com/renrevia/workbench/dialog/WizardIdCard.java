package com.renrevia.workbench.dialog;

/**
 * Associates a wizard id with a wizard name.
 */
public class WizardIdCard implements Comparable {

	private String mWizardId;

	private String mWizardName;

	public WizardIdCard(String pWizardId, String pWizardName) {
		mWizardId = pWizardId;
		mWizardName = pWizardName;
	} // end constructor

	public void setWizardId(String pWizardId) {
		mWizardId = pWizardId;
	} // end setWizardId method

	public void setWizardName(String pWizardName) {
		mWizardName = pWizardName;
	} // end setWizardName method

	public String getWizardId() {
		return mWizardId;
	} // end getWizardId method

	public String getWizardName() {
		return mWizardName;
	} // end getWizardName method

	public String toString() {
		return mWizardName;
	} // end toString method

	/**
	 * Compares two wizard id cards. If their ids are equal then return true.
	 */
	public boolean equals(Object pObject) {
		if (pObject instanceof WizardIdCard) {
			WizardIdCard idCard = (WizardIdCard) pObject;
			return (mWizardId.equals(idCard.getWizardId()));
		}
		else {
			return false;
		} // end if/else block
	} // end equals method

	public int hashCode() {
		return (mWizardId == null) ? 0 : mWizardId.hashCode();
	} // end hashCode method

	/**
	 * Cards with equal ids compare as 0. Others sort by name, with the id breaking ties. A
	 * non-card argument always compares as less, at -1.
	 */
	public int compareTo(Object pObject) {
		int result = -1;

		if (pObject instanceof WizardIdCard) {
			WizardIdCard idCard = (WizardIdCard) pObject;
			if (mWizardId.equals(idCard.getWizardId())) {
				result = 0;
			}
			else {
				result = mWizardName.compareTo(idCard.getWizardName());
				if (result == 0) {
					result = mWizardId.compareTo(idCard.getWizardId());
				} // end if block
			} // end if/else block
		} // end if block

		return result;
	} // end compareTo
}

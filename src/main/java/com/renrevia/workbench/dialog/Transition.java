package com.renrevia.workbench.dialog;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A transition points from its step to the step with id mStepId, guarded by a list of Condition
 * objects. It is Transferable so a table row can be dragged to reorder the transitions.
 */
public class Transition implements Serializable, Transferable {

	public static final DataFlavor TRANSITION_FLAVOR = new DataFlavor(Transition.class, "Transition");
	private static final DataFlavor[] sFlavors = { TRANSITION_FLAVOR };

	private String mStepId;
	private List mConditionsList;

	public Transition(String pStepId, List pConditionsList) {
		mStepId = pStepId;
		mConditionsList = pConditionsList;
	} // end constructor

	public String getStepId() {
		return mStepId;
	} // end getStepId method

	public List getConditionsList() {
		return mConditionsList;
	} // end getConditionsList method

	public void setStepId(String pStepId) {
		mStepId = pStepId;
	} // end setStepId method

	public void setConditionsList(List pConditionsList) {
		mConditionsList = pConditionsList;
	} // end setConditionsList method

	public void addCondition(Condition pCondition) {
		if (pCondition != null) {
			if (mConditionsList == null) {
				mConditionsList = new ArrayList();
			}
			mConditionsList.add(pCondition);
		} // end if block
	} // end addCondition method

	/**
	 * Gets the step ids of the transitions in the list whose conditions match this one's, skipping the first entry
	 * that has this transition's step id.
	 */
	public List getDuplicatesInList(List pTransitionsList) {

		// Create list for storing the step ids to be
		// returned.
		ArrayList dupList = new ArrayList();

		if (pTransitionsList != null) {
			Iterator i = null;
			Transition listTransition = null;
			List ltConditionsList = null;
			String ltStepId = null;
			boolean foundSelf = false;

			i = pTransitionsList.iterator();
			while (i.hasNext()) {
				listTransition = (Transition) i.next();
				ltConditionsList = listTransition.getConditionsList();

				// Only transitions whose conditions match this one's count as duplicates; the step
				// id plays no part in matching.
				if (conditionsMatch(ltConditionsList)) {
					ltStepId = listTransition.getStepId();

					// At least 1 entry has the same step id so
					// make sure to ignore it.
					if ((!foundSelf) && (mStepId.equals(ltStepId))) {
						foundSelf = true;
					}
					else {
						dupList.add(ltStepId);
					} // end if/else block
				} // end if block
			} // end while block
		} // end if block

		return dupList;
	} // end getDuplicatesInList

	/**
	 * Two lists match when their sizes are equal and every one of our conditions occurs at least
	 * once in the other list. A null list counts as empty, so null and empty match each other.
	 */
	private boolean conditionsMatch(List pConditionsList) {
		boolean conditionsMatch = false;
		Condition condition = null;
		int conditionCount = (mConditionsList != null) ? mConditionsList.size() : 0;
		int pConditionCount = (pConditionsList != null) ? pConditionsList.size() : 0;
		int matchedConditionCount = 0;
		Iterator i = null;

		if (conditionCount == pConditionCount) {

			if (conditionCount == 0) {
				conditionsMatch = true;
			}
			else {
				i = mConditionsList.iterator();
				while (i.hasNext()) {
					condition = (Condition) i.next();
					// This check only tests presence, not multiplicity. For example, [a, a]
					// matches [a, b] because both have size 2 and a occurs in the second list.
					if (condition.getCountInList(pConditionsList) == 0) {
						break;
					}
					else {
						matchedConditionCount++;
					} // end if/else block
				} // end while block

				if (matchedConditionCount == conditionCount) {
					conditionsMatch = true;
				} // end if block
			} // end if/else block
		} // end if block

		return conditionsMatch;
	} // end conditionsMatch

	private void writeObject(ObjectOutputStream pOut) throws IOException {
		pOut.defaultWriteObject();
	} // end writeObject

	private void readObject(ObjectInputStream pIn) throws IOException, ClassNotFoundException {
		pIn.defaultReadObject();
	} // end readObject

	// ----- interface Transferable methods ----- //

	public boolean isDataFlavorSupported(DataFlavor pDataFlavor) {
		// This throws NullPointerException on a null flavor.
		return pDataFlavor.equals(TRANSITION_FLAVOR);
	} // end isDataFlavorSupported method

	public Object getTransferData(DataFlavor pDataFlavor) throws UnsupportedFlavorException, IOException {
		if (pDataFlavor.equals(TRANSITION_FLAVOR)) {
			// The transfer hands over this same instance, not a copy. A drop therefore works on
			// the live transition.
			return this;
		}
		else {
			throw new UnsupportedFlavorException(pDataFlavor);
		} // end if/else block
	} // end getTransferData method

	public DataFlavor[] getTransferDataFlavors() {
		return sFlavors;
	} // end getTransferDataFlavors method

}

/*
 * Orders Object arrays by the element at objIndex, which defaults to 1, comparing Strings,
 * Integers and Longs in natural order and reversing that order when shouldReverse is set.
 */
package com.renrevia.find;

import java.util.Comparator;

//compare on position 1 of the object array by default
public class ObjectArrayComparator implements Comparator {
	int objIndex = 1;
	boolean shouldReverse = false;

	public ObjectArrayComparator() {
	}

	public int compare(Object o1,Object o2) {
		Object[] ao1 = (Object[]) o1;
		Object[] ao2 = (Object[]) o2;

		Object elem1 = ao1[objIndex];
		Object elem2 = ao2[objIndex];

		// The first array's element picks the branch, and the second must then be of the same
		// type; any other type, or null, makes the arrays compare as equal.
		if (elem1 instanceof String) {
			if (shouldReverse) {
				String r = (String)elem2;
				return r.compareTo((String) elem1);
			} else {
				String r = (String)elem1;
				return r.compareTo((String) elem2);
			}	
		} else if (elem1 instanceof Integer) {
			if (shouldReverse) {
				int r = ((Integer)elem1).compareTo((Integer)elem2);
				return -r;
			} else {
				return ((Integer)elem1).compareTo((Integer)elem2);
			}
		} else if (elem1 instanceof Long) {
			if (shouldReverse) {
				int r = ((Long)elem1).compareTo((Long)elem2);
				return -r;
			} else {
				return ((Long)elem1).compareTo((Long)elem2);
			}
		} else
			return 0;
	}

	public void setObjectIndex(int index) {
		objIndex = index;
	}
	
	public void setShouldReverse(boolean reverse) {
		shouldReverse = reverse;
	}
}

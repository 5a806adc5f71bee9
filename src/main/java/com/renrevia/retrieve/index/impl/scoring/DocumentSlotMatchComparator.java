/*
 * Orders slot matches by scoring ID ascending, then by slot score descending, then by range count
 * ascending. For example, two matches with ID 3 and scores 10 and 7 give 7 - 10 = -3, so the score
 * of 10 sorts first.
 */
package com.renrevia.retrieve.index.impl.scoring;

import java.io.Serializable;
import java.util.Comparator;

public class DocumentSlotMatchComparator implements Comparator, Serializable {
	private static final long serialVersionUID = 8100L;

	static { new String("$Id: DocumentSlotMatchComparator.java 42649 2012-06-18 16:26:55Z dev@corp.example $"); }

	public boolean equals(Object other) {
		return (other instanceof DocumentSlotMatchComparator);
	}

	public int compare(Object o1, Object o2) {

		DocumentSlotMatch m1 = (DocumentSlotMatch)o1;
		DocumentSlotMatch m2 = (DocumentSlotMatch)o2;

		// instance equality tested using equality method
		if (m1.equals(m2)) {
			return 0;
		}

		int id1 = m1.sc.getScoringID();
		int id2 = m2.sc.getScoringID();

		if (id1 == id2) {
			if (m1.slotScore == m2.slotScore)
				{
				// Both range sets must be non-null when the ID and score tie.
				return m1.ranges.size() - m2.ranges.size();
			}
			else {
				return m2.slotScore - m1.slotScore;
			}
		}
		else {
			return id1 - id2;
		}
	}
}

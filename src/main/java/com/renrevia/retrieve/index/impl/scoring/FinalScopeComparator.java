/*
 * Orders Result entries by score descending, then by unique id ascending, then by start and end
 * positions through RangesLite.compare. Equally scored scopes of one document therefore sit next
 * to each other in position order.
 */
package com.renrevia.retrieve.index.impl.scoring;

import com.renrevia.retrieve.index.RangesLite;

import java.io.Serializable;
import java.util.Comparator;

class FinalScopeComparator implements Comparator, Serializable {
	private static final long serialVersionUID = 8100L;

	static { new String("$Id: FinalScopeComparator.java 42649 2012-06-18 16:26:55Z dev@corp.example $"); }

	public boolean equals(Object other) {
		return (other instanceof FinalScopeComparator);
	}

	public int compare(Object o1, Object o2) {
		Result r1 = (Result)o1;
		Result r2 = (Result)o2;

		if (r1.score == r2.score) {
			if (r1.uniqueID == r2.uniqueID)
				{
				return RangesLite.compare(r1.start, r1.end, r2.start, r2.end);
			}
			else {
				return r1.uniqueID - r2.uniqueID;
			}
		}
		else if (r2.score > r1.score) {
			return 1;
		}
		else {
			return -1;
		}
	}
}

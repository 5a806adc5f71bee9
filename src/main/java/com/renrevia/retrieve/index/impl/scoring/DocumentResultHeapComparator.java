package com.renrevia.retrieve.index.impl.scoring;

import java.io.Serializable;
import java.util.Comparator;

/**
 *  Comparator for DocumentResult instances that only looks at the minimum score, in descending order.
 */
public class DocumentResultHeapComparator implements Comparator, Serializable {
	
	private static final long serialVersionUID = 8100L;

	static { new String("$Id: DocumentResultHeapComparator.java 42649 2012-06-18 16:26:55Z dev@corp.example $"); }

	public boolean equals(Object other) {
		return (other instanceof DocumentResultHeapComparator);
	}

	/**
	 * Only minScore is compared; equal minimum scores compare as 0 whatever the documents.
	 */
	public int compare(Object o1, Object o2) {
		double score1 = ((DocumentResult)o1).minScore;
		double score2 = ((DocumentResult)o2).minScore;

		// higher minimum score orders first
		if (score1 > score2) {
			return -1;
		} else if (score1 < score2) {
			return 1;
		} else {
			return 0;
		}
	}
}

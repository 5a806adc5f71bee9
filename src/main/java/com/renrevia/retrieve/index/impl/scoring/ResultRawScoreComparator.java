/*
 * Orders Result objects by descending raw score, breaking ties with the results' own natural
 * ordering so equal scores still sort consistently.
 */
package com.renrevia.retrieve.index.impl.scoring;

import java.io.Serializable;
import java.util.Comparator;

class ResultRawScoreComparator implements Comparator, Serializable 
{
	private static final long serialVersionUID = 8100L;
	static { new String("$Id: ResultRawScoreComparator.java 42649 2012-06-18 16:26:55Z dev.user@mail.example $"); }
	
	public boolean equals(Object obj)
	{
		return (obj instanceof ResultRawScoreComparator);
	}

	public int compare(Object o1, Object o2)
	{

		Result r1 = (Result) o1;
		Result r2 = (Result) o2;

		// A higher raw score sorts first, so 0.9 against 0.4 returns -1.
		if (r1.rawScore > r2.rawScore) {
			return -1;
		}
		else if (r1.rawScore < r2.rawScore) {
			return 1;
		}
		return r1.compareTo(r2);
	}
}

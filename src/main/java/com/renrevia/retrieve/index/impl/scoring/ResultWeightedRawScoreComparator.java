/*
 * Orders Result objects by descending raw score multiplied by weight, falling back to the results'
 * natural ordering when the two products are equal.
 */
package com.renrevia.retrieve.index.impl.scoring;

import java.io.Serializable;
import java.util.Comparator;

class ResultWeightedRawScoreComparator implements Comparator, Serializable 
{
	private static final long serialVersionUID = 8100L;
	static { new String("$Id: ResultWeightedRawScoreComparator.java 42649 2012-06-18 16:26:55Z dev.user@mail.example $"); }

	public boolean equals(Object obj)
	{
		return (obj instanceof ResultWeightedRawScoreComparator);
	}

	public int compare(Object o1, Object o2)
	{

		Result r1 = (Result) o1;
		Result r2 = (Result) o2;

		// Raw 0.5 at weight 2.0 gives 1.0, so it outranks raw 0.8 at weight 1.0.
		double s1 = r1.rawScore * r1.weight;
		double s2 = r2.rawScore * r2.weight;
		
		if (s1 > s2) {
			return -1;
		}
		else if (s1 < s2) {
			return 1;
		}
		return r1.compareTo(r2);
	}
}

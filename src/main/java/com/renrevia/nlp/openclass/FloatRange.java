/*
 * Holds a closed float interval with a label, and orders intervals by lower bound, then upper
 * bound, then label, so that a sorted list of them ascends by lower bound.
 */
package com.renrevia.nlp.openclass;

public class FloatRange implements Comparable {

	static {
		String _id = "$Id: FloatRange.java 42649 2012-06-18 16:26:55Z builder@vendor.example $";
	}

	float _lower;
	float _upper;
	String _name;
	
	public FloatRange(float lower, float upper, String name) {
		_lower = lower;
		_upper = upper;
		_name = name;
	}


	float getLower() { return _lower; }
	float getUpper() { return _upper; }
	String getName() { return _name; }

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append( "( " + _lower );
		sb.append( ",  " + _upper );
		sb.append( ", " + _name );
		sb.append( " )" );
		return sb.toString();
	}


	/**
	 * Bounds are compared first and the name only breaks ties, so (1,2,"b") sorts before (1,3,"a")
	 * and (2,0,"a") sorts after both; the argument must be a FloatRange, and the name comparison
	 * needs a non-null name when both bounds are equal.
	 */
	public int compareTo(Object obj) {
		FloatRange other = (FloatRange)obj;
		if ( _lower < other._lower ) return -1;
		if ( _lower > other._lower ) return 1;
		if ( _upper < other._upper ) return -1;
		if ( _upper > other._upper ) return 1;
		return _name.compareTo( other._name );
	}

}

/*
 * Declares the fixed set of comparison operators as shared constants, each registered once in the
 * IQEnum registry under the display string passed to add. The two decode methods look a constant
 * up again by numeric id or by that string, which is how a configured comparator text such as ">="
 * becomes an operator.
 */
package com.renrevia.content.statistics;

import com.renrevia.util.IQEnum;

public class ComparisonOperator extends IQEnum {
	static
	{ 
		new String("$Id: ComparisonOperator.java 42649 2012-06-18 16:26:55Z dev@vendor.example $"); 
	}
	private static final long serialVersionUID = 8100L;
	
	/**
	 * Default operator of both condition types; each of them treats it as a condition that always
	 * passes.
	 */
	public static final ComparisonOperator NULL_CONDITION = add("NULL_CONDITION");
    public static final ComparisonOperator GREATER_THAN = add(">");
    public static final ComparisonOperator GREATER_THAN_OR_EQUAL_TO = add(">=");
    public static final ComparisonOperator LESS_THAN = add("<");
    public static final ComparisonOperator LESS_THAN_OR_EQUAL_TO = add("<=");
    public static final ComparisonOperator EQUAL_TO = add("==");
    public static final ComparisonOperator NOT_EQUAL_TO = add("!=");
    public static final ComparisonOperator SET_CONTAINS = add("CONTAINS");
    public static final ComparisonOperator SET_DOES_NOT_CONTAIN = add("DOES NOT CONTAIN");
    
    public static ComparisonOperator add(String name) {
    	return (ComparisonOperator)add(ComparisonOperator.class, name);
    }
    public static ComparisonOperator decode(int id) {
    	return (ComparisonOperator)decode(ComparisonOperator.class, id);
    }
    public static ComparisonOperator decode(String name) {
    	return (ComparisonOperator)decode(ComparisonOperator.class, name);
    }
}

/*
 * Defines the comparison operators as SQLEnum constants, each registered with its SQL text. tag()
 * gives the XML element name that SQLAtomicCondition.toXML uses. paraphrase() gives the words
 * placed between the two operands in English output. Both methods match a constant by identity, so
 * only the constants defined here produce non-empty text.
 */
package com.renrevia.util.sql.parser;

public class SQLComparator extends SQLEnum
{
	private static final long serialVersionUID = 8100;

	static 
	{
		new String("$Id: SQLComparator.java 42649 2012-06-18 16:26:55Z developer@corp.example $");
	}

	public final static SQLComparator LT  = add("<");
	public final static SQLComparator LTE = add("<=");
	public final static SQLComparator GT  = add(">");
	public final static SQLComparator GTE = add(">=");
	public final static SQLComparator EQ  = add("=");
	public final static SQLComparator NE  = add("!=");
	public final static SQLComparator LIKE = add("LIKE");
	public final static SQLComparator IS_NOT = add("IS NOT");
	public final static SQLComparator NOT_LIKE = add("NOT LIKE");
	public final static SQLComparator IN = add("IN");
	
	private static SQLComparator add(String name)
	{
		return (SQLComparator)add(SQLComparator.class, name);
	}

	/**
	 * Tags are plain words with no spaces, so IS NOT becomes ISNOT and NOT LIKE becomes NOTLIKE.
	 */
	public String tag()
	{
		if(this == LIKE) return "LIKE";
		else if(this == IS_NOT) return "ISNOT";
		else if(this == NOT_LIKE) return "NOTLIKE";
		else if(this == IN) return "IN";
		else if(this == NE) return "NE";
		else if(this == LT) return "LT";
		else if(this == LTE) return "LTE";
		else if(this == GT) return "GT";
		else if(this == GTE) return "GTE";
		else if(this == EQ) return "EQ";
		else return "";
	}
	
	/**
	 * NE and IS_NOT both read "not", and EQ reads "is", so industry = 'nonmet' paraphrases as
	 * "industry is nonmet".
	 */
	public String paraphrase()
	{
		if (this == LIKE) return "similar to";
		else if(this == IS_NOT) return "not";
		else if(this == IN) return "in";
		else if(this == NE) return "not";
		else if(this == LT) return "less than";
		else if(this == LTE) return "less than or equal";
		else if(this == GT) return "greater than";
		else if(this == GTE) return "greater than or equal" ;
		else if(this == EQ) return "is";
		else return "";
	}
	
}

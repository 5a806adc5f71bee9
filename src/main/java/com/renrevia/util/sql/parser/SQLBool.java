/*
 * Defines the two boolean connectives, AND and OR, as constants registered through SQLEnum's
 * shared add helper.
 */
package com.renrevia.util.sql.parser;

public class SQLBool extends SQLEnum
{
	private static final long serialVersionUID = 8100;

	static
	{
		new String("$Id: SQLBool.java 42649 2012-06-18 16:26:55Z developer@corp.example $");
	}

	public final static SQLBool AND  = add("AND");
	public final static SQLBool OR   = add("OR");
	
	private static SQLBool add(String name)
	{
		return (SQLBool)add(SQLBool.class, name);
	}


}

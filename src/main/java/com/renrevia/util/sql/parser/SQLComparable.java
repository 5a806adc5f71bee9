package com.renrevia.util.sql.parser;

import com.renrevia.retrieve.structured.Schema;
import com.renrevia.util.xml.Node;

/**
 * Value that can stand on either side of an atomic condition.
 */
public interface SQLComparable 
{
	/** Value comparison. */
	int compareTo(Object condition);
	
	/** Add value to object - e.g. arith for int fields. */
	SQLComparable add(int value);
	String paraphrase(Schema schema, String table);
	Node toXML();
}

/*
 * Describes an item in a select list: its alias, the fields it adds to a caller's list, and its
 * English and XML renderings.
 */
package com.renrevia.util.sql.parser;

import com.renrevia.retrieve.structured.Schema;
import com.renrevia.util.xml.Node;

import java.util.List;

public interface SQLColumn 
{
	void setAlias(String alias);
	void getFields(List fields);
	String getAlias();
	String paraphrase(Schema schema, String table);
	Node toXML();
}

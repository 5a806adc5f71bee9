/*
 * Represents the NULL literal: "NULL" in SQL text, "null" when paraphrased, and a NULL element in
 * XML.
 */
package com.renrevia.util.sql.parser;

import com.renrevia.retrieve.structured.Schema;
import com.renrevia.util.xml.Node;

/**
 * <p>Internal class to represent the NULL value when parsing.</p>
 */
public class SQLNull implements SQLComparable
{
    static {
        String version = "$Id: SQLNull.java 42649 2012-06-18 16:26:55Z dev@vcs.example $";
    }
    public String toString() { return "NULL"; }
    /**
     * Equal only to another SQLNull; it ranks above every other value.
     */
    public int compareTo(Object o) {
        if (o instanceof SQLNull) {
            return 0;
        }
        else {
            return 1;
        }
    }
    /**
     * Offsetting NULL leaves the same instance.
     */
    public SQLComparable add(int i) { return this; }

    public String paraphrase(Schema schema, String table) {
	return "null";
    }

    public Node toXML() {
        return new Node("NULL");
    }
}

package com.renrevia.util.sql.parser;

import com.renrevia.retrieve.structured.Schema;
import com.renrevia.util.xml.Node;

import java.util.Map;
import java.util.Set;

/**
 * <p>A condition kept as literal text; it is not checked against
 * the schema.</p>
 */
public class SQLLiteralCondition extends SQLCondition
{
    /**
     * The text is kept verbatim and is re-parsed only when toXML is called.
     */
    String condition = null;

    public SQLLiteralCondition(String c) {
	condition=c;
    }

    public String toString()
    {
	return condition;
    }

    public SQLCondition clean()
    {
        return this;
    }

    /**
     * Literal text is not checked against the schema, so it passes through reduction unchanged.
     */
    public SQLCondition reduceToSchema(Schema schema, String table, Set unavailable, Map changed)
    {
        return this;
    }

    public String paraphrase(Schema schema, String table, String keyField, boolean first)
    {
	// Literal conditions contribute nothing to a paraphrase.
	return "";
    }

    // Returns null when the text cannot be parsed.
    public Node toXML() {
	try {
	    // Any exception from parsing yields null, so callers must handle a missing node.
	    return SQL.parseCondition(condition).toXML();
	} catch (Exception e) {
	    return null;
	}
    }
}

package com.renrevia.util.sql.parser;

import com.renrevia.retrieve.structured.Schema;
import com.renrevia.util.xml.Node;

import java.util.Map;
import java.util.Set;

/**
 * <p>A specification of a search clause in a WHERE clause that
 * produces a reduced set of entities.</p>
 */
public abstract class SQLCondition
{
    static {
        String version = "$Id: SQLCondition.java 42649 2012-06-18 16:26:55Z dev@vcs.example $";
    }

    public abstract SQLCondition clean();
    public abstract SQLCondition reduceToSchema(Schema schema, String table, Set unavailable, Map changed);

    /**
     * Paraphrases this condition as the outermost one, so the result is not wrapped in
     * parentheses.
     */
    public String paraphrase(Schema schema, String table, String keyField)
    {
        return paraphrase(schema, table, keyField, true);
    }

    /**
     * first is true only at the top level; nested conditions pass false so composites wrap
     * themselves in parentheses.
     */
    public abstract String paraphrase(Schema schema, String table, String keyField, boolean first);

    public abstract Node toXML();
}

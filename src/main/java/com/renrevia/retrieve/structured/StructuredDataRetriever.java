/*
 * Declares the contract a structured-data backend implements. This covers evaluating a parsed SQL
 * statement against a schema table and key map into a StructuredResult, and building a table's
 * KeyMap and numeric key set from its key fields. It also covers turning a condition into a
 * MatchLite and fetching field values. Every operation reports failure as StructuredException.
 */
package com.renrevia.retrieve.structured;

import com.renrevia.response.StructuredResult;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.util.sql.Datasource;
import com.renrevia.util.sql.parser.SQLStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface StructuredDataRetriever
{
    public abstract StructuredResult evaluate(Schema schema, String table, KeyMap keymap, SQLStatement sql, Datasource datasource, MatchLite match, Map options)
        throws StructuredException;

    public abstract KeyMap getKeyMap(Schema schema, String tablename, Datasource datasource, ArrayList keyFields, String keySQL)
        throws StructuredException;

    public abstract Set getNumericKeys(ArrayList keyFields, String table, Datasource datasource)
        throws StructuredException;

    public abstract MatchLite evaluateCondition(String table, String imlCondition, Schema schema, Datasource datasource, KeyMap keymap)
        throws StructuredException;

    public abstract Object[] getFieldValues(String table, List fields, String condition, Schema schema, Datasource datasource, KeyMap keymap)
        throws StructuredException;
}

/*
 * Gives typed read access to a table-configuration map keyed by table name. Each table's value is
 * itself a map holding the datasource, datasource table name, description, crawler collection
 * config and ordered key field list. It also holds chart configs under "chart" and SchemaField
 * objects under "field". The accessors cast these entries and turn a missing field or chart into
 * null or false. The map is supplied at construction and nothing here modifies it.
 */
package com.renrevia.retrieve.structured;

import com.renrevia.content.CrawlerConfig;
import com.renrevia.content.db.DBCrawlerConfig;
import com.renrevia.util.DecimalUnit;
import com.renrevia.util.sql.Datasource;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Schema
{

    static
    {
        new String("$Id: Schema.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
    }

    /**
     * This may be null. getTables then returns an empty set, while every other accessor
     * dereferences it directly.
     */
    Map data;

    Schema(Map tables)
    {
        data = tables;
    }

    public Set getTables()
    {
        return data != null ? data.keySet() : ((Set) (new HashSet()));
    }

    public Map getTable(String table)
    {
        // Returns null for an unknown table. Apart from getCollection, the accessors built on this
        // call methods on the result, so they expect the table to exist.
        return (Map)data.get(table);
    }

    public Map getCharts(String table)
    {
        return (Map)getTable(table).get("chart");
    }

    public String getTableForCollection(String collection)
    {
        // Scans tables in the map's iteration order and returns the first whose crawler collection
        // name equals the argument, or null. If several tables share a collection, which one is
        // returned depends on that order.
        for(Iterator tableIterator = data.keySet().iterator(); tableIterator.hasNext();)
        {
            String table = (String)tableIterator.next();
            String tableCollection = getCollection(table);
            if(tableCollection != null && tableCollection.equals(collection))
                return table;
        }

        return null;
    }

    public boolean contains(String table)
    {
        return data.get(table) != null;
    }

    public Datasource getDatasource(String table)
    {
        return (Datasource)getTable(table).get("datasource");
    }

    public String getDatasourceTable(String table)
    {
        return (String)getTable(table).get("datasourceTable");
    }

    public String getCollection(String table)
    {
        Map tableMap = getTable(table);
        if(tableMap == null)
            return null;
        CrawlerConfig crawler = (CrawlerConfig)tableMap.get("collection");
        if(crawler != null)
            return crawler.getCollectionName();
        else
            return null;
    }

    public String getCollectionQuery(String table)
    {
        CrawlerConfig crawler = (CrawlerConfig)getTable(table).get("collection");
        // Only a database crawler config carries a query; other crawler types and a missing
        // collection give null.
        if(crawler != null && (crawler instanceof DBCrawlerConfig))
            return ((DBCrawlerConfig)crawler).getQuery();
        else
            return null;
    }

    private SchemaField getField(String table, String field)
    {
        // Returns null when the table has no field map or does not list the field. Each public
        // field accessor below maps that case to null or false.
        Map fields = (Map)getTable(table).get("field");
        if(fields == null)
            return null;
        else
            return (SchemaField)fields.get(field);
    }

    public String getTranslation(String table)
    {
        return (String)getTable(table).get("description");
    }

    public String getFieldTranslation(String table, String field)
    {
        SchemaField schemaField = getField(table, field);
        if(schemaField == null)
            return null;
        else
            return schemaField.description;
    }

    public DecimalUnit getDecimalUnit(String table, String field)
    {
        SchemaField schemaField = getField(table, field);
        if(schemaField == null)
            return null;
        else
            return schemaField.decimalUnit;
    }

    public boolean useAutoUnit(String table, String field)
    {
        SchemaField schemaField = getField(table, field);
        if(schemaField == null)
            return false;
        else
            return schemaField.useAutoUnit;
    }

    public boolean hasField(String table, String field)
    {
        SchemaField schemaField = getField(table, field);
        // A field must be both listed and flagged exists; a listed field with exists false counts
        // as absent.
        return schemaField != null && schemaField.exists;
    }

    public String getKeyField(String table)
    {
        Map tableMap = getTable(table);
        // The first entry of the ordered key list is returned, so a table with a composite key
        // answers with only its first field.
        return (String)((List)tableMap.get("key")).get(0);
    }

    public ArrayList getKeys(String table)
    {
        Map tableMap = getTable(table);
        // A copy is returned, so callers may change the list without altering the schema.
        return new ArrayList((List)tableMap.get("key"));
    }

    public boolean isGroupable(String table, String field)
    {
        SchemaField schemaField = getField(table, field);
        return schemaField != null && schemaField.groupable;
    }

    public ChartConfig getChart(String table, String chart)
    {
        Map charts = getCharts(table);
        if(charts == null)
            return null;
        else
            return (ChartConfig)charts.get(chart);
    }

    public Map getValidCharts(String table, Set fields)
    {
        Map charts = getCharts(table);
        // Keeps only the charts whose configured field is in the given set. The result is always a
        // new map, which is empty when the table has no charts.
        Map validCharts = new THashMap();
        if(charts == null)
            return validCharts;
        for(Iterator chartIterator = charts.keySet().iterator(); chartIterator.hasNext();)
        {
            String key = (String)chartIterator.next();
            ChartConfig chartConfig = (ChartConfig)charts.get(key);
            if(fields.contains(chartConfig.getField()))
                validCharts.put(key, chartConfig);
        }

        return validCharts;
    }

    public String getAlternate(String table, String field)
    {
        SchemaField schemaField = getField(table, field);
        if(schemaField == null)
            return null;
        else
            return schemaField.alternate;
    }

    public String toString()
    {
        return data.toString();
    }

    public static void main(String args[])
        throws Exception
    {
    }

}

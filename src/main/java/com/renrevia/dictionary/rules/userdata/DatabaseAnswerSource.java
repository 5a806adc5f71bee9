/*
 * Holds the settings for an answer drawn from a database: query text in two forms (sql and iml), a
 * table title and description, a query type, result limits and a ranking flag. createMap and
 * fillinValuesFromMap convert these to and from a flat map. Both delegate to AnswerSource first
 * for the shared entries, so a map made by createMap and fed back restores the same values.
 * getTextStrings collects the four free-text fields.
 */
package com.renrevia.dictionary.rules.userdata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DatabaseAnswerSource
  extends AnswerSource
{
  private static final long serialVersionUID = 8100L;
  private static final String SQL_STRING = "sql";
  private static final String IML_STRING = "iml";
  private static final String TITLE_STRING = "title";
  private static final String DESCRIPTION_STRING = "description";
  private static final String MAX_RESULTS_STRING = "max_results";
  private static final String QUERY_TYPE_STRING = "query_type";
  private static final String ROWS_DISPLAYED_STRING = "rows_displayed";

  private static final String USE_DYNAMIC_RANKING = "use_dynamic_ranking";
  private String sql = null;
  private String iml = null;
  private String table_title = null;
  private String table_description = null;
  /**
   * Stays -1 when it is never set, and also when a map passed to fillinValuesFromMap has no
   * max_results entry.
   */
  private int max_results = -1;
  private String query_type;
  private int rows_displayed = 0;
  private boolean useDynamicRanking = false;

  public String getType()
  {
    return "DATABASE_ANSWERSOURCE";
  }

  public DatabaseAnswerSource()
  {
  }

  public DatabaseAnswerSource(String _sql, String _iml, String _table_title, String _table_description, String _query_type, int _max_results, int _rows_displayed, boolean _ranking)
  {
    this.sql = _sql;
    this.iml = _iml;
    this.table_title = _table_title;
    this.table_description = _table_description;
    this.query_type = _query_type;
    this.max_results = _max_results;
    this.rows_displayed = _rows_displayed;
    this.useDynamicRanking = _ranking;
  }

  public String getSQL()
  {
    return this.sql;
  }

  public String getIML()
  {
    return this.iml;
  }

  public String getTableTitle()
  {
    return this.table_title;
  }

  public String getTableDescription()
  {
    return this.table_description;
  }

  public int getMaxResults()
  {
    return this.max_results;
  }

  public String getQueryType()
  {
    return this.query_type;
  }

  public int getRowsDisplayed()
  {
    return this.rows_displayed;
  }

  public boolean getUseRanking() {
    return this.useDynamicRanking;
  }

  public void setSQL(String value) {
    this.sql = value;
  }

  public void setIML(String value) {
    this.iml = value;
  }

  public void setTableTitle(String value) {
    this.table_title = value;
  }

  public void setTableDescription(String value) {
    this.table_description = value;
  }

  public void setMaxResults(int value) {
    this.max_results = value;
  }

  public void setQueryType(String value) {
    this.query_type = value;
  }

  public void setRowsDisplayed(int value) {
    this.rows_displayed = value;
  }

  public void setUseRanking(boolean b) {
    this.useDynamicRanking = b;
  }

  /**
   * Numbers and the flag are boxed because map values must be objects. Entries are put after the
   * super map's, so any key shared with AnswerSource would end up holding this class's value.
   */
  public Map createMap()
  {
    Map map = new HashMap();
    map.putAll(super.createMap());
    map.put("sql", getSQL());
    map.put("iml", getIML());
    map.put("title", getTableTitle());
    map.put("description", getTableDescription());
    map.put("max_results", new Integer(getMaxResults()));
    map.put("query_type", getQueryType());
    map.put("rows_displayed", new Integer(getRowsDisplayed()));
    map.put("use_dynamic_ranking", getUseRanking() ? Boolean.TRUE : 
      Boolean.FALSE);
    return map;
  }

  /**
   * The string entries are applied even when absent, so a missing key clears that field to null.
   * The two counts and the ranking flag keep their current values when their key is missing. A
   * value of the wrong type fails with ClassCastException at its cast.
   */
  public void fillinValuesFromMap(Map map)
  {
    super.fillinValuesFromMap(map);
    String sql = (String)map.get("sql");
    String iml = (String)map.get("iml");
    String title = (String)map.get("title");
    String description = (String)map.get("description");
    String querytype = (String)map.get("query_type");
    Integer iMax = (Integer)map.get("max_results");
    Integer iRows = (Integer)map.get("rows_displayed");
    Boolean ranking = (Boolean)map.get("use_dynamic_ranking");
    setSQL(sql);
    setIML(iml);
    setTableTitle(title);
    setTableDescription(description);
    setQueryType(querytype);
    if (iMax != null) {
      setMaxResults(iMax.intValue());
    }
    if (iRows != null) {
      setRowsDisplayed(iRows.intValue());
    }
    if (ranking != null)
      this.useDynamicRanking = ranking.booleanValue();
  }

  /**
   * A null field is added as a null element, and equal strings collapse into one, so the set can
   * hold fewer than four items.
   */
  public Set getTextStrings()
  {
    HashSet set = new HashSet();
    set.add(getSQL());
    set.add(getIML());
    set.add(getTableTitle());
    set.add(getTableDescription());
    return set;
  }
}

package com.renrevia.retrieve.structured;

import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.log.Log;
import com.renrevia.response.StructuredResult;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.util.sql.Datasource;
import com.renrevia.util.sql.parser.SQLAtomicCondition;
import com.renrevia.util.sql.parser.SQLBool;
import com.renrevia.util.sql.parser.SQLColumn;
import com.renrevia.util.sql.parser.SQLCompoundCondition;
import com.renrevia.util.sql.parser.SQLCondition;
import com.renrevia.util.sql.parser.SQLDouble;
import com.renrevia.util.sql.parser.SQLField;
import com.renrevia.util.sql.parser.SQLLiteralCondition;
import com.renrevia.util.sql.parser.SQLStatement;

import gnu.trove.THashSet;
import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
  *
  * Generic database retriever with some optimizations.
  *
  */

public class NavigatableDatabaseRetriever
       implements StructuredDataRetriever,
                  ILogConstants
{
  static { new String("$Id: NavigatableDatabaseRetriever.java 42649 2012-06-18 16:26:55Z dev@host.example $"); }

  /** Prefix added to key names to make temp key aliases */
  private final static String TEMP_KEY_PREFIX = "tempkey_";

  /**
   * get the keymap for a given table
   * @param schemas the map of external names to schema for resolving table/field names
   * @param table table for which to get keymap
   * @param ds datasource to use
   * @param keys ArrayList of key names for table
   * @param query the SQL query to execute to get data for the keyset
   * @return the map of keys<->id's
   */
  public KeyMap getKeyMap(Schema schemas, String table, Datasource ds, ArrayList keys, String query)
    throws StructuredException
  {
    Connection conn = null;
    Statement stmt = null;
    ResultSet rs = null;
    try
    {
      conn = ds.getConnection();
      stmt = conn.createStatement();
      rs = stmt.executeQuery(query);
      // Numeric key types are looked up on this same connection before any rows are read. The
      // result set is already open at this point.
      SequentialKeyMap keyMap = new SequentialKeyMap(table, keys, getNumericKeys(keys, schemas.getDatasourceTable(table), conn));
      ArrayList values = new ArrayList();

      while (rs.next())
      {
        for (int i = 0; i < keys.size(); i++)
        {
          values.add(rs.getObject((String)keys.get(i)));
        }
        // The values list is reused for every row and cleared after each addKeys call.
        keyMap.addKeys(values);
        values.clear();
      }

      return keyMap;

    }
    catch (SQLException sql)
    {
      throw new StructuredException(sql);
    }
    finally
    {
      try
      {
        if (rs != null) rs.close();
        if (stmt != null) stmt.close();
        // end the read transaction (autocommit is off): Derby will not close a connection inside one
        if (conn != null) conn.commit();
        if (conn != null) conn.close();
      }
      catch (SQLException sql)
      {
        throw new StructuredException(sql);
      }
    }
  }


  /**
   * get the field values for a given field list and keyset
   *
   *  @param query the SQL query to execute to get field data
   *  @param fieldNames The field names to get data for
   *  @param table table for which field values are needed
   *  @param schemas  the map of external names to schema for resolving table/field names
   *  @param ds datasource to use
   *  @param keymap keymap for the fields' table
   *  @return a field values object that is correctly synced with the current KeyMap object
   */
  public Object[] getFieldValues(String query, List fieldNames, String table, Schema schemas, Datasource ds, KeyMap keymap)
    throws StructuredException
  {
    ArrayList keys = schemas.getKeys(table);

    // Layout: index 0 holds the row ids, and index i+1 holds the values of fieldNames[i], all in
    // row order. For example, two field names give an array of length 3.
    Object[] result = new Object[fieldNames.size() + 1];
    TIntArrayList ids = new TIntArrayList();
    result[0] = ids;

    for (int i = 1; i < result.length; i++)
    {
      result[i] = new ArrayList();
    }

    ArrayList keyList = null;
    
    // A composite key needs a reusable list for lookups. A single key is looked up by its bare
    // value in getRowId, so keyList stays null.
    if (keys.size() > 1)
    {
      keyList = new ArrayList(keys.size());
    }


    Connection c = null;
    Statement stmt = null;
    ResultSet rs = null;
    try
    {
      c  = ds.getConnection();
      stmt = c.createStatement();
      rs = stmt.executeQuery(query);

      while (rs.next())
      {
        ids.add(getRowId(keyList, rs, keymap, keys));

        for (int i = 0; i < fieldNames.size(); i++)
        {
          String field = (String)fieldNames.get(i);
          Object value = rs.getObject(field);
          
          // The class is matched by name, so the Oracle driver is not needed at compile time. Such
          // values are read again as java.sql.Timestamp.
          if (value != null && value.getClass().getName().equals("oracle.sql.TIMESTAMP"))
          {
            value = rs.getTimestamp(field);
          }

          ((ArrayList)result[i+1]).add(value);
        }
      }
      
      return result;
    }
    catch (SQLException sql)
    {
      throw new StructuredException(sql);
    }
    finally
    {
      try
      {
        if (rs != null) rs.close();
        if (stmt != null) stmt.close();
        // end the read transaction (autocommit is off): Derby will not close a connection inside one
        if (c != null) c.commit();
        if (c != null) c.close();
      }
      catch (SQLException sql)
      {
        throw new StructuredException(sql);
      }
    }
  }


  /**
   * evaluate a SQL WHERE condition statement against a keymap and return a match object of the resulting rows
   *
   *   @param condition the SQL Condition on which to filter table rows
   *   @param table table upon which to evaluate condition
   *   @param schemas  the map of external names to schema for resolving table/field names
   *   @param ds datasource to use
   *   @param keymap keymap for use matching rows with
   *   @return a valid MatchLite of all rows meeting the condition
   */
  public MatchLite evaluateCondition(String condition, String table, Schema schemas, Datasource ds, KeyMap keymap)
    throws StructuredException
  {

    ArrayList keys = schemas.getKeys(table);
    // A null or blank condition gives no WHERE clause, so every row of the table is matched.
    String whereClause = (condition != null && condition.trim().length() > 0) ? (" WHERE " + condition) : "";
    String query =  "SELECT " + SQLStatement.makeList(keys, ",") + " FROM " +
                    schemas.getDatasourceTable(table) + whereClause;
    
    TIntArrayList ids = new TIntArrayList();
    ArrayList keyList = null;
    if (keys.size() > 1)
    {
      keyList = new ArrayList(keys.size());
    }
    Connection c = null;
    Statement stmt = null;
    ResultSet rs = null;
    try
    {
      c = ds.getConnection();
      stmt = c.createStatement();
      rs = stmt.executeQuery(query);
      while (rs.next())
      {
        ids.add(getRowId(keyList, rs, keymap, keys));
      }
    }
    catch (SQLException sql)
    {
      throw new StructuredException(sql);
    }
    finally
    {
      try
      {
        if (rs != null) rs.close();
        if (stmt != null) stmt.close();
        // end the read transaction (autocommit is off): Derby will not close a connection inside one
        if (c != null) c.commit();
        if (c != null) c.close();
      }
      catch (SQLException sql)
      {
        throw new StructuredException(sql);
      }
    }
    return StructuredDataServiceHelper.createMatch(ids);
  }

  private int getRowId(ArrayList keyList, ResultSet rs, KeyMap keymap, ArrayList keys)
    throws SQLException
  {
    // The row id comes from the single key value, or from all key values in schema key order for
    // composite keys.
    if (keys.size() == 1)
    {
      return keymap.getId(rs.getObject((String)keys.get(0)));
    }
    else
    {
      // The same list is cleared and refilled for each row.
      keyList.clear();

      for (int i = 0; i < keys.size(); i++)
      {
        keyList.add(rs.getObject((String)keys.get(i)));
      }

      return keymap.getId(keyList);
    }
  }



  /**
   * evaluate a SQL statement and get an appropriate StructuredResult
   *
   *   @param schemas The map of externalname->schema identifying the schema space in which the SQLStatement lives
   *   @param table     the table name in schemas from which the statement should be evaluated
   *   @param statement the SQLStatemnt to evaluate
   *   @param ds the datasource to retrieve data from
   *   @param candidates a preexisting filter on table id's.  If not null, result will be strictly a subset of this Match
   *   @param keymap the keymap to use
   *   @param options options to consider when evaluating.  The default implementation uses the options<br>
   *      <ul>
   *        <li>"max-answers"=int: The maximum number of answers to return
   *        <li>"max-iml-results-in-query"=int: The absolute max number of results to pass int an IML query.  If the
   *        max-answers or number of candidates passed in is higher than this number, no IML restriction will be
   *        added to the query
   *      </ul>
   * @return StructuredResult the resultset, or null if there are no candidates or no data returned
   */
  public StructuredResult evaluate(Schema schemas, String table, KeyMap keymap, SQLStatement statement, Datasource ds,
                                   MatchLite candidates, Map options)
    throws StructuredException
  {
    Connection connection = null;
    try
    {
      Log log = Execution.context().log();
      // get options
      int maxResults = ((Integer)options.get("max-answers")).intValue();
      int maxIMLResultsInQuery = ((Integer)options.get("max-iml-results-in-query")).intValue();
      Boolean doSubs = (Boolean)options.get("do-subselects");

      Map xlateChangedFields = new HashMap();
      Set xlateUnavailableFields = new HashSet();

      boolean hasAdHoc = statement.hasAdHocConditions();

      // check if candidates are used & catch 0 results case early
      boolean candidateRestriction = (candidates != null);
      
      if (candidates != null)
      {
        log.event(3, "STRUCTURED_IML_RESTRICT", new Integer(candidates.getDocumentCount()));
      }
      // An empty candidate set can never match, so null is returned before any connection is
      // opened.
      if (candidateRestriction && candidates.getDocumentCount() == 0)
      {
        log.event(3, "STRUCTURED_EMPTY_CANDIDATES");
        return null;
      }

      connection = ds.getConnection();

      boolean postProcessRestrict = false;

      // The candidate restriction is applied before setLimit, because its return value decides
      // whether a SQL limit may be applied at all.
      if (candidateRestriction)
      {
        // add restriction on IML set if possible
        postProcessRestrict = integrateCandidateRestrictions(candidates,
                                                             statement,
                                                             maxResults,
                                                             maxIMLResultsInQuery,
                                                             keymap,
                                                             schemas.getKeys(table),
                                                             connection);
      }

      // add temp key fields
      addTempFields(schemas.getKeys(table), schemas.getDatasourceTable(table), statement);

      // set limit
      setLimit(statement, maxResults, postProcessRestrict);

      // Subselects run when do-subselects is absent or is Boolean.TRUE. They run after setLimit,
      // so a limit subselect can still override the count or start set there.
      if (doSubs == null || doSubs == Boolean.TRUE)
      {
        // evaluate any subselects IMMEDIATELY
        evaluateSubStatements(statement, connection);
      }
      
      
      //select results
      Object[] resultsA = getResults(statement,
                                     ds,
                                     connection,
                                     postProcessRestrict,
                                     maxResults,
                                     schemas,
                                     keymap,
                                     candidates,
                                     options,
                                     hasAdHoc);
      ArrayList headers = (ArrayList)resultsA[0];
      ArrayList results = (ArrayList)resultsA[1];
      boolean complete  = ((Boolean)resultsA[2]).booleanValue();

      // No rows gives null, not an empty result, matching the empty-candidate case.
      if (results.size() == 0)
      {
        log.event(3, "STRUCTURED_NO_RESULTS_RETURNED");
        return null;
      }
      return new StructuredResult(headers,
                                  results,
                                  table,
                                  getFieldsUsedInStatement(statement),
                                  statement.get_tables(),
                                  xlateUnavailableFields,
                                  xlateChangedFields,
                                  complete);
    }
    catch (Exception e)
    {
      Execution.context().log().logStackTrace(e);
      throw new StructuredException(e);
    }
    finally
    {
      try
      {
        // end the read transaction (autocommit is off): Derby will not close a connection inside one
        if (connection != null) connection.commit();
        if (connection != null) connection.close();
      }
      catch (SQLException sql)
      {
        throw new StructuredException(sql);
      }
    }
  }


  /**
   * Get the subset of the given key columns that have a numeric type
   *
   *  @param keys the key column names to check
   *  @param table the table holding the key columns
   *  @param ds Datasource to get information about keys from
   *  @return the set of key column names that are numeric (or whose type could not be looked up)
   *  @throws StructuredException If columns could not be retrieved
   */
  public Set getNumericKeys(ArrayList keys, String table, Datasource ds)
    throws StructuredException
  {
    Connection conn = null;
    try
    {
      conn = ds.getConnection();
      return getNumericKeys(keys, table, conn);
    }
    catch (SQLException sql)
    {
      throw new StructuredException(sql);
    }
    finally
    {
      try
      {
        // end the read transaction (autocommit is off): Derby will not close a connection inside one
        if (conn != null) conn.commit();
        if (conn != null) conn.close();
      }
      catch (SQLException sql)
      {
        throw new StructuredException(sql);
      }
    }
  }



  private Set getNumericKeys(ArrayList keys, String table, Connection conn)
    throws StructuredException
  {
    try
    {
      DatabaseMetaData dmd = conn.getMetaData();
      THashSet numKeys = new THashSet();

      for (int i = 0; i < keys.size(); i++)
      {
        // lookup type
        String col = (String)keys.get(i);
        ResultSet rs = dmd.getColumns(null, null, table, col);
        
        // Only the first metadata row is read. A column the metadata does not report is treated as
        // numeric.
        if (rs.next())
        {
          int type = rs.getInt("DATA_TYPE");
          
          // Integer and floating SQL types count as numeric. The set decides whether key values
          // are written unquoted in the candidate IN/OR lists.
          if (type == Types.BIGINT || type == Types.INTEGER || type == Types.DOUBLE || type == Types.NUMERIC || type == Types.FLOAT || type == Types.REAL || type == Types.SMALLINT || type == Types.TINYINT)
          {
            numKeys.add(col);
          }
        }
        else
        {
          // assume is a numeric type
          numKeys.add(col);
        }
        rs.close();
      }
      return numKeys;
    }
    catch (SQLException sql)
    {
      throw new StructuredException(sql);
    }
  }



  protected void setLimit(SQLStatement statement, 
                          int maxResults, 
                          boolean postProcessRestrict)
  {
    // -1 means unlimited. The limit subselect is also dropped, so it is never evaluated.
    if (maxResults == -1)
    {
      // ensure no limit is set
      statement.set_limitCount(-1);
      statement.set_limitStart(-1);
      statement.set_limitStatement(null);
    }
    else if (!postProcessRestrict)
    {
      // set limit if needed
      if (statement.get_limitCount() == -1 || statement.get_limitCount() > maxResults)
      {
        statement.set_limitCount(maxResults);

        if (statement.get_limitStart() == -1)
        {
          // make sure limit takes effect
          statement.set_limitStart(0);
        }
      }
    }
  }


  protected boolean integrateCandidateRestrictions(MatchLite candidates,
                                                   SQLStatement statement,
                                                   int maxResults,
                                                   int maxIMLResultsInQuery,
                                                   KeyMap keymap,
                                                   ArrayList keys,
                                                   Connection connection)
  {
    boolean postProcess = false;
    
    boolean hasAdHoc = statement.hasAdHocConditions();      
    
    // maxResults of -1 also passes the second test. The candidate list is then built without a
    // count cap.
    if ((candidates != null && candidates.getDocumentCount() < maxIMLResultsInQuery) ||
         (!hasAdHoc && maxResults < maxIMLResultsInQuery))
    {
      // construct condition limiting to possible candidates if:
      // 1.) # true results is less than maxIMLResultsInQuery
      //     This is to ensure that we don't insert inordinate numbers of keys
      //     into an IN statement
      // 2.) no ad-hoc conditions are present and max-answers is less than maxIMLResultsInQuery
      
      SQLCondition condition = getConditionForValidKeys(candidates, keymap, connection, maxResults);

      if (condition != null)
      {
        boolean existingCondition = (statement.get_condition() != null);

        // The candidate condition goes first and any existing condition second, both joined by
        // AND.
        SQLCompoundCondition newCondition = new SQLCompoundCondition();
        newCondition.setBool(SQLBool.AND);

        // add iml restriction
        newCondition.addCondition(condition);

        if (existingCondition)
        {
          // add existing restrictions
          newCondition.addCondition(statement.get_condition());
        }

        statement.set_condition(newCondition);
      }
      // A false return means any candidate filtering is done in SQL and setLimit may apply the
      // limit.
      postProcess = false;
    }
    else if (candidates != null && candidates.getDocumentCount() >= maxIMLResultsInQuery)
    {
      // do post-process filtering if # candidates is equal to or more than maxIMLResultsInQuery
      postProcess = true;
    }
    else
    {
      postProcess = false;
    }
    return postProcess;
  }

  /**
   * add temp keys columns to a statement
   *
   */
  public void addTempFields(ArrayList keys, String table, SQLStatement statement)
  {
    ArrayList columns = statement.get_columns();
    
    for (int i = 0; i < keys.size(); i++)
    {
      // The key column is qualified with the datasource table name. Its alias lets getId find it
      // by name.
      SQLField field = new SQLField(table + "." + (String)keys.get(i));
      field.setAlias(createTempKey((String)keys.get(i)));

      columns.add(field);
    }
  }


  private static String createTempKey(String key)
  {
    // temp key names must have no dots
    key = key.replaceAll("\\.", "_");
    
    return TEMP_KEY_PREFIX + key;
  }


  /**
   * double single quotes so a value can be placed inside a quoted SQL literal
   */
  private static String escapeQuotes(String value)
  {
    // Single quotes are doubled, so it's becomes it''s. Null is returned unchanged.
    return value == null ? null : value.replace("'", "''");
  }


  /**
   * render a key value of a numeric column as a SQL literal; values that are
   * not plain numbers are placed inside a quoted SQL literal instead
   */
  private static String numericLiteral(String value)
  {
    // Plain numbers such as 42, -3.5, .5 or 1e3 stay unquoted. Anything else, such as 12abc, is
    // quoted and escaped. Null is returned as is, and StringBuffer.append writes it as the text
    // null.
    if (value == null || value.matches("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?"))
    {
      return value;
    }
    return "'" + escapeQuotes(value) + "'";
  }


  /**
   * get a condition constraining results in a statement to all valid keys in candidates
   */
  protected SQLCondition getConditionForValidKeys(MatchLite candidates,
                                                  KeyMap keymap,
                                                  Connection connection,
                                                  int maxResults)
  {

    if (candidates.getDocumentCount() == 0)
    {
      return null;
    }

    ArrayList keys = keymap.getKeys();
    int numKeys = keys.size();

    Set numberTypes = keymap.getNumericKeys();
    boolean[] isNumeric = new boolean[numKeys];
    
    for (int i = 0; i < keys.size(); i++)
    {
      isNumeric[i] = (numberTypes.contains(keys.get(i)));
    }
    
    if (numKeys == 1)
    {
      // build single string list
      int count = 0;
      // With one key, a non-empty numeric set means that key is numeric.
      boolean number = numberTypes.size() > 0;
      StringBuffer sb = new StringBuffer();

      sb.append(keys.get(0));
      sb.append(" IN (");

      int pos = candidates.getStartPos();
      // Candidates are walked until the position goes negative or maxResults values are written.
      // For example, maxResults 3 gives "id IN (1,2,3)".
      while (pos >= 0 && (maxResults < 0 || count < maxResults))
      {
        int id = candidates.getDocId(pos);
        String value = keymap.getKey(id); 
        
        if (number)
        {
          sb.append(numericLiteral(value));
        }
        else
        {
          sb.append("'").append(escapeQuotes(value)).append("'");
        }
        sb.append(",");
        count++;
        pos = candidates.getNextPos(pos);
      }

      // Drops the comma after the last value.
      sb.deleteCharAt(sb.length() - 1);
      sb.append(")");

      return new SQLLiteralCondition(sb.toString());
    }
    else 
    {
      // build multiple key list
      int count = 0;
      StringBuffer sb = new StringBuffer();
      sb.append("(");

      int pos = candidates.getStartPos();
      while (pos >= 0 && (maxResults < 0 || count < maxResults))
      {
        int id = candidates.getDocId(pos);
        String[] keyValues =  keymap.getKeys(id);

        sb.append("(");
        for (int i = 0; i < keyValues.length; i++)
        {
          String field = (String)keys.get(i);
          String key = keyValues[i];
          
          // Each term is parenthesized, so no spaces are needed around AND. Two candidates give
          // "(((a=1)AND(b='x')) OR((a=2)AND(b='y')))".
          if (i > 0) sb.append("AND");
          
          sb.append("(").append(field).append("=");

          if (!isNumeric[i]) sb.append("'");
          sb.append(isNumeric[i] ? numericLiteral(key) : escapeQuotes(key));
          if (!isNumeric[i]) sb.append("'");
          sb.append(")");
        }
        sb.append(") OR");

        count++;
        pos = candidates.getNextPos(pos);
      }
      // Removes the three characters " OR" left after the last group.
      sb.delete(sb.length() - 3, sb.length()); // get rid of last " OR"
      sb.append(")");
      return new SQLLiteralCondition(sb.toString());
    }
  }


  /**
   * get results for a statement
   */
  protected Object[] getResults(SQLStatement statement,
                                   Datasource ds,
                                   Connection connection,
                                   boolean postProcessRestrict,
                                   int maxResults,
                                   Schema schemas,
                                   KeyMap keymap,
                                   MatchLite candidates,
                                   Map options,
                                   boolean hasAdHoc)
                                   throws Exception
  {
    String query = statement.toString(null, ds.getResourcePrefix());
    // The full query text goes to standard output.
    System.out.println("STATEMENT: " + query);

    Statement stmt = connection.createStatement();
    
    ResultSet rs = stmt.executeQuery(query);

    try
    {
      ResultSetMetaData metaData = rs.getMetaData();

      ArrayList result = new ArrayList();

      int numColumns = metaData.getColumnCount();

      ArrayList keys = keymap.getKeys();
      // addTempFields appended one column per key at the end. The last keys.size() columns are
      // ids, not data. For example, 3 selected columns with 2 keys give 5 columns, of which 1..3
      // become headers.
      numColumns -= keys.size(); //skip the key columns
      ArrayList headers = new ArrayList(numColumns);

      for (int i = 1; i <= numColumns; i++)
      {
        String header = metaData.getColumnLabel(i);

        if (schemas != null)
        {
          // Headers are translated through the keymap's table. A label with no translation is
          // kept.
          String headerTxln = schemas.getFieldTranslation(keymap.getTable(), header);
          if (headerTxln != null)
          {
            header = headerTxln;
          }
        }
        headers.add(header);
      }
      
      //dummy arraylist to hold primary keys for getting the id from the keymap
      ArrayList values = new ArrayList();

      // check for distinct
      boolean distinct = statement.getDistinct();
      THashSet seen = null;
      StringBuffer sb = null;
      
      if (distinct)
      {
        seen = new THashSet();
        sb = new StringBuffer();
      }

      if (!postProcessRestrict)
      {
        // get all rows from result set
        while (rs.next())
        {
          StructuredResult.Row data = new StructuredResult.Row(numColumns);
          
          if (distinct)
          {
            // delete old row's data
            sb.delete(0, sb.length());
          }

          for (int i = 1; i <= numColumns; i++)
          {
            Object o = rs.getObject(i);

            data.add(o);
            if (distinct)
            {
              // The dedupe string covers only the non-key columns. Rows that differ only in key
              // values collapse to the first one. For example, row (1,"a") gives "1||a||".
              sb.append(o + "||");
            }
          }
          
          if (distinct)
          {
            if (!seen.contains(sb.toString()))
            {
              result.add(data);
              seen.add(sb.toString());
            }
          }
          else
          {
            result.add(data);
          }
          
          // The id is read from the temp key aliases, so it works whatever the data column order
          // is.
          int id = getId(keymap, rs, keys, values);
          data.id = id;
        }
      }
      else
      {
        // Candidate ids are copied into a hash set, so each row's membership test does not walk
        // the match.
        TIntHashSet candidateSet = new TIntHashSet();

        int pos = candidates.getStartPos();
        
        while (pos >= 0)
        {
          int id = candidates.getDocId(pos);
          candidateSet.add(id);
          pos = candidates.getNextPos(pos);
        }

        int numResults = 0;
        int possibleResults = candidateSet.size();
        
        // The loop stops when maxResults rows are kept, every candidate could have appeared, or
        // the rows run out. No SQL limit was set in this branch.
        while (numResults < maxResults && numResults  < possibleResults && rs.next())
        {
          int id = getId(keymap, rs, keys, values);
          
          if (candidateSet.contains(id))
          {
            StructuredResult.Row data = new StructuredResult.Row(numColumns);
            data.id = id;

            if (distinct)
            {
              // delete old row's data
              sb.delete(0, sb.length());
            }

            for (int i = 1; i <= numColumns; i++)
            {
              Object o = rs.getObject(i);

              data.add(o);
              if (distinct)
              {
                sb.append(o).append("||");
              }
            }
            
            if (distinct)
            {
              // I have the row's data
              if (!seen.contains(sb.toString()))
              {
                result.add(data);
                seen.add(sb.toString());
                numResults++;
              }
            }
            else
            {
              result.add(data);
              numResults++;
            }
          }
        }
      }

      if (distinct)
      {
        seen.clear();
      }

      rs.close();
      stmt.close();

      // The result is marked incomplete only when it reached maxResults and the statement has
      // ad-hoc conditions. For example, 10 rows with maxResults 10 and an ad-hoc condition give
      // complete = false.
      boolean atLeast = result.size() >= maxResults && hasAdHoc;

      // Layout read by evaluate: [headers, rows, Boolean complete].
      return new Object[]{headers, result, !atLeast};
    }
    finally
    {
      rs.close();
      stmt.close();
    }
  }



  private int getId(KeyMap keymap, ResultSet rs, ArrayList keys, ArrayList values)
    throws SQLException
  {
    values.clear();
    for (int i = 0; i < keys.size(); i++)
    {
      // The names must match the aliases built in addTempFields.
      values.add(rs.getObject(createTempKey((String)keys.get(i))));
    }
    return keymap.getId(values);
  }


  /**
   * get a list of fields used in a statement
   *
   * @return list of ArrayLists of field names split into table & field objects
   */
  public List getFieldsUsedInStatement(SQLStatement stmt)
  {
    List columns = stmt.get_columns();

    List stmtFields = new ArrayList();
    for (int i = 0; i < columns.size(); i++)
    {
      ArrayList clist = new ArrayList();
      stmtFields.add(clist);
      ((SQLColumn)columns.get(i)).getFields(clist);
    }
    return stmtFields;
  }


  /**
   * reduce a statement according to its schema
   */
  private void reduceToSchema(SQLStatement statement,
                              Schema schemas,
                              String schemaName,
                              Map xlateChangedFields,
                              Set xlateUnavailableFields)
  {
    // do all table & field name translation/cleanup
    Map changedFields = new HashMap();
    Set unavailableFields = new HashSet();

    statement.reduceToSchema(schemas, unavailableFields, changedFields);
    Execution.context().log().event(3, "STRUCTURED_MODIFIED_QUERY_FIELDS", unavailableFields, changedFields, statement.toString());

    for (Iterator i = changedFields.keySet().iterator(); i.hasNext();)
    {
      String key = (String)i.next();
      String value = (String)changedFields.get(key);

      // Key and value are translated independently. An untranslated name is kept as is.
      String keyTranslation = schemas.getFieldTranslation(schemaName, key);
      if (keyTranslation != null)
      {
        key = keyTranslation;
      }

      String valueTranslation = schemas.getFieldTranslation(schemaName, value);
      if (valueTranslation != null)
      {
        value = valueTranslation;
      }

      xlateChangedFields.put(key, value);
    }

    for (Iterator i = unavailableFields.iterator(); i.hasNext(); )
    {
      String val = (String)i.next();
      String translation = schemas.getFieldTranslation(schemaName, val);
      if (translation != null)
      {
        xlateUnavailableFields.add(translation);
      }
      else
      {
        xlateUnavailableFields.add(val);
      }
    }
  }

  private void evaluateSubStatements(SQLStatement statement, Connection connection) throws SQLException
  {
    // evaluate all subconditions
    evaluateSubStatements(statement.get_condition(), connection);

    // evaluate the limit statement
    SQLStatement limitStatement = statement.get_limitStatement();
    if (limitStatement != null)
    {
      // evaluate constraints of limit
      evaluateSubStatements(limitStatement, connection);

      // evaluate the statement
      int result = getInt(connection, limitStatement);

      // A limit subselect with no count supplies the count starting at row 0. Otherwise its value
      // becomes the start offset.
      if (statement.get_limitCount() == -1)
      {
        statement.set_limitStart(0);
        statement.set_limitCount(result);
      }
      else
      {
        statement.set_limitStart(result);
      }
      // Cleared so the subselect is neither rendered into the query nor evaluated again.
      statement.set_limitStatement(null);
    }
  }

  private void evaluateSubStatements(SQLCondition condition, Connection connection)
    throws SQLException
  {
    if (condition == null)
    {
      return;
    }

    if (condition instanceof SQLAtomicCondition)
    {
      SQLAtomicCondition atom = (SQLAtomicCondition)condition;

      // Nested subselects are resolved first. The comparison side is then replaced by the scalar
      // value as a double.
      if (atom.get_lhs() instanceof SQLStatement)
      {
        SQLStatement stmt = (SQLStatement)atom.get_lhs();

        // evaluate statement
        evaluateSubStatements(stmt, connection);

        Number number = getNumber(connection, stmt);

        // set new value
        atom.set_lhs(new SQLDouble(number.doubleValue()));
      }

      if (atom.get_rhs() instanceof SQLStatement)
      {
        SQLStatement stmt = (SQLStatement)atom.get_rhs();

        // evaluate statement
        evaluateSubStatements(stmt, connection);
        Number number = getNumber(connection, stmt);

        // set new value
        atom.set_rhs(new SQLDouble(number.doubleValue()));
      }
    }
    else if (condition instanceof SQLCompoundCondition)
    {
      SQLCompoundCondition compcond = (SQLCompoundCondition)condition;

      for (int i = 0, s = compcond.size(); i < s; i++)
      {
        evaluateSubStatements(compcond.getCondition(i), connection);
      }
    }
  }

  private int getInt(Connection connection, SQLStatement sqlstmt) throws SQLException
  {
    Statement stmt = connection.createStatement();

    String sqlstr = sqlstmt.toString();
    // The subselect renders wrapped in parentheses. The first and last characters are removed so
    // it can run as a query on its own.
    if (sqlstr.startsWith("("))
    {
      sqlstr = sqlstr.substring(1, sqlstr.length() - 1);
    }
    ResultSet rs = stmt.executeQuery(sqlstr);


    // Only the first column of the first row is used.
    rs.next();
    return rs.getInt(1);
  }

  private Number getNumber(Connection connection, SQLStatement sqlstmt) throws SQLException
  {
    Statement stmt = connection.createStatement();

    String sqlstr = sqlstmt.toString();
    if (sqlstr.startsWith("("))
    {
      sqlstr = sqlstr.substring(1, sqlstr.length() - 1);
    }
    ResultSet rs = stmt.executeQuery(sqlstr);


    rs.next();
    // The first column must hold a Number. Any other type fails this cast.
    return (Number)rs.getObject(1);
  }

}

// EOF NavigatableDatabaseRetriever.java

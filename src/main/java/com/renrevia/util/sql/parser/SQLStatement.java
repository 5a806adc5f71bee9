package com.renrevia.util.sql.parser;

import com.renrevia.retrieve.structured.Schema;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The SQLStatement object represents a SQL Select statement.  It takes
 *  the SQL Statement and breaks it up into pieces which can be accessed
 *  and modified individually, and reconstructs the statement.
 */

public class SQLStatement implements SQLComparable {

  // Columns in the select list
  ArrayList m_columns = new ArrayList();

  // Tables in the from list
  ArrayList m_tables = new ArrayList();

  // Order By List
  ArrayList m_orders = new ArrayList();

  // Top level where condition
  SQLCondition m_condition = null;

  // Used to determine if this is a subselect query or not
  boolean m_isSubSelect = false;

  // If the query is using 'distinct', or not
  boolean m_distinct = false;

  // If the query has a limit statement, this is it
  int m_limitStart = -1;
  int m_limitCount = -1;

  // Sub query used as the start of the limit
  SQLStatement m_limitStatement = null;
  
  static {
    String rcsid = new String("$Id: SQLStatement.java 42649 2012-06-18 16:26:55Z dev@company.example $");
  }

  public boolean getDistinct() {
    return m_distinct;
  }

  public SQLColumn getColumn(int index) {
    return (SQLColumn) m_columns.get(index);
  }

  public ArrayList get_columns() {
    return m_columns;
  }

  public void set_columns(ArrayList arg_columns) {
    m_columns = arg_columns;
  }

  public ArrayList get_tables() {
    return m_tables;
  }

  public void set_tables(ArrayList arg_tables) {
    m_tables = arg_tables;
  }

  public ArrayList get_orders() {
    return m_orders;
  }

  public void set_orders(ArrayList arg_orders) {
    m_orders = arg_orders;
  }

  public SQLCondition get_condition() {
    return m_condition;
  }

  public void set_condition(SQLCondition arg_condition) {
    m_condition = arg_condition;
  }

  public boolean is_isSubSelect() {
    return m_isSubSelect;
  }

  public void set_isSubSelect(boolean arg_isSubSelect) {
    m_isSubSelect = arg_isSubSelect;
  }

  public int get_limitStart() {
    return m_limitStart;
  }

  public void set_limitStart(int arg_limitStart) {
    m_limitStart = arg_limitStart;
  }

  public int get_limitCount() {
    return m_limitCount;
  }

  public void set_limitCount(int arg_limitCount) {
    m_limitCount = arg_limitCount;
  }

  public SQLStatement get_limitStatement() {
    return m_limitStatement;
  }
  
  public boolean hasLimit() {
	  return m_limitStart != -1 || m_limitStatement != null;
  }

  public void set_limitStatement(SQLStatement arg_limitStatement) {
    m_limitStatement = arg_limitStatement;
  }

  /**
   *  This function creates a SQL Statement object from a Java String.
   *   
   * @param sql A set of string characters corresponding to a valid SQL statement.
   * @throws SQLParseException Returns an exception if the SQL input string is not well-formed.
   * @return The SQLStatement object corresponding to the SQL.
   */
  public static SQLStatement fromString(String sql) throws SQLParseException {
    try {
      SQLLexer lexer = new SQLLexer(new StringReader(sql));
      SQLParser parser = new SQLParser(lexer);
      return parser.start();
    } catch (Exception e) {
      throw new SQLParseException(e);
    }
  }

  public int compareTo(Object o) {
    if (o instanceof SQLStatement){
        return 0;
    }
    return 1;
  }

  /**
   * Tells whether the where condition contains anything other than
   *  field-to-field comparisons (any condition counts on a single table).
   *
   *@return true if the statement has ad hoc conditions
   */
  public boolean hasAdHocConditions() {

    SQLCondition cond = get_condition();

    if (cond == null) return false;

    // Any non-null condition counts as ad hoc on a single-table query, even a field-to-field
    // comparison, so the checks below only matter for joins.
    if (get_tables().size() == 1 && cond != null)
      return true;

    if (cond instanceof SQLAtomicCondition) {
      SQLAtomicCondition atom = (SQLAtomicCondition) cond;
      if (!(atom.get_lhs() instanceof SQLField) || !(atom.get_rhs() instanceof SQLField))
        return true;
      return false;
    }
    // A non-atomic condition is assumed to be a compound condition; any other subtype would throw
    // a ClassCastException here.
    SQLCompoundCondition compcond = (SQLCompoundCondition) cond;
    // Only an AND of plain field-to-field comparisons can be free of ad hoc parts; an OR or a
    // nested compound returns true.
    if (compcond.getBool() == SQLBool.AND) {
      for (int i = 0; i < compcond.size(); i++) {
        SQLCondition subcond = compcond.getCondition(i);
        if (!(subcond instanceof SQLAtomicCondition))
          return true;
        SQLAtomicCondition atom = (SQLAtomicCondition) subcond;
        if (!(atom.get_lhs() instanceof SQLField) || !(atom.get_rhs() instanceof SQLField))
          return true;
      }
      return false;
    }

    return true;
  }

  /* (non-Javadoc)
   * @see com.renrevia.util.sql.parser.SQLComparable#add(int)
   */
  public SQLComparable add(int i) {
    return this;
  }

  /**
   * Method used to reduce a SQL statement to only fields available in a schema
   * 
   * @param schema
   *            Passed in schema
   * @param unavailable
   *            The InOut set to add unavailable fields to
   * @param changed
   *            The InOut map to hold changed fields
   */
  public void reduceToSchema(Schema schema, Set unavailable, Map changed) {
	  // Only the first FROM table is considered
	  String table = (String) m_tables.get(0);
	  
	  // The select list is rebuilt rather than edited in place. An unknown field is swapped for
	  // the schema's alternate name when one exists, and dropped otherwise. Non-field columns such
	  // as constants are always kept.
	  ArrayList new_columns = new ArrayList();
	  for (Iterator iterator = m_columns.iterator(); iterator.hasNext();) {
	      SQLColumn column = (SQLColumn) iterator.next();
	      if (column instanceof SQLField && !schema.hasField(table, ((SQLField) column).getName())) {
		      // perform a translation before adding to the unavailables list
		      String name = ((SQLField) column).getName();
		      String alternate = schema.getAlternate(table, name);
		      if (alternate != null) {
				  new_columns.add(new SQLField(alternate));
				  changed.put(name, alternate);
		      } else {
		    	  unavailable.add(name);
		      }
	      } else {
		      new_columns.add(column);
	      }
	  }  
	  set_columns(new_columns);
    
	  if (m_condition != null) {
		  // The condition does its own reduction against the same table and may hand back a
		  // different object. That is why the result is reassigned before clean() tidies it.
		  m_condition = m_condition.reduceToSchema(schema, table, unavailable, changed);
		  // Clean up the where condition after the reduction
		  clean();
	  }
    
	  if (m_limitStatement != null) {
		  m_limitStatement.reduceToSchema(schema, unavailable, changed);
		  // A limit subquery that loses all its columns can no longer produce a start value, so it
		  // is discarded and the limit falls back to the numeric start, if any.
		  if (m_limitStatement.get_columns().size() == 0)
			  m_limitStatement = null;
	  }
    
	  if (m_orders != null) {
		  // The loop walks backwards so that removing an entry does not shift the indexes still to
		  // be visited. Unlike the columns, an order field with no match in the schema is dropped
		  // without trying an alternate name.
		  for (int i = m_orders.size() - 1; i >= 0; i--) {
			  SQLFieldOrder o = (SQLFieldOrder) m_orders.get(i);
			  if (!schema.hasField(table, o.field.getName())) {
				  m_orders.remove(i);
			  }
		  }        
	  }
  }
  
  /**
   * Cleans up the where condition, dropping it when it ends up as an empty
   * compound condition, and removes duplicate columns.
   */
  public void clean() {
	  if (m_condition != null) {
		  // Cleaning can leave a compound condition with no children, and printing that would
		  // produce an empty WHERE, so it becomes null instead.
		  m_condition = m_condition.clean();
		  if (m_condition instanceof SQLCompoundCondition) {
			  if (((SQLCompoundCondition) m_condition).size() == 0)
				  m_condition = null;
		  }
	  }
    
	  // perform a duplicate reduction
	  HashSet fields = new HashSet();
	  // The backward scan keeps the first occurrence of each column and removes later ones, which
	  // preserves the original select order. This relies on SQLColumn equals and hashCode to
	  // decide what counts as a duplicate.
	  for (int i = m_columns.size() - 1; i >= 0; i--) {
		  SQLColumn column = (SQLColumn) m_columns.get(i);
		  if (fields.contains(column))
			  m_columns.remove(i);
		  else
			  fields.add(column);
	  }
  }

  /**
   * Joins the elements of a list with a separator.
   * 
   * @param l
   *            The list to iterate over.
   * @param sep
   *            The string to use as the separator between elements.
   * @return The joined list.
   */
  public static String makeList(List l, String sep) {
    if (l.size() == 0) return "";
    StringBuffer sb = new StringBuffer();
    sb.append(l.get(0));
    for (int i = 1; i < l.size(); i++) {
      sb.append(sep).append(l.get(i));
    }
    return sb.toString();
  }

  static String makeList(Collection l, String sep, String conj) {
    return makeList(l, sep, conj, false);
  }

  /**
   * This joins a collection with the conjunction before the last element. With sepOnEnd false,
   * ["a","b","c"] gives "a, b and c" and ["a","b"] gives "a and b". With sepOnEnd true, the
   * separator also comes before the conjunction: "a, b, and c".
   */
  static String makeList(Collection l, String sep, String conj, boolean sepOnEnd) {
    if (l.size() == 0) return "";
    StringBuffer sb = new StringBuffer();
    int c = 0;
    for (Iterator iterator = l.iterator(); iterator.hasNext();) {
      if (c > 0 && (sepOnEnd || c < l.size() - 1))
        sb.append(sep + " ");
      if (c == l.size() - 1 && c != 0)
        sb.append(" " + conj + " ");
      // The elements must be Strings; any other type throws a ClassCastException.
      sb.append((String) iterator.next());
      c += 1;
    }
    return sb.toString();
  }

  /**
   * Create the list of tables
   * 
   * @return The comma-delimited table list
   */
  public String getTableList() {
    return makeList(m_tables, ", ");
  }

  public String toString() {
    return toString(null, "mysql");
  }

  public String toString(String extraCondition, String type) {
    StringBuffer sb = new StringBuffer();
    ArrayList cols = new ArrayList();
    for (int i = 0; i < m_columns.size(); i++) {
      SQLColumn col = (SQLColumn) m_columns.get(i);
      String alias = col.getAlias();
      cols.add(col + (alias== null ? "" : " AS " + alias));
    }
    
    sb.append("SELECT ");
    if (type != null && type.equals("mssql")) {
	    // SQL Server has no offset here, so TOP is only emitted when the start is unset or zero.
	    // Any other start is silently left out for this dialect.
	    if ((m_limitStart == -1 || m_limitStart == 0) && m_limitCount != -1) {
	    	sb.append("TOP ").append(m_limitCount).append(" ");
	    }
    }
    sb.append(makeList(cols, ", ")).append(" FROM ").append(getTableList());
    boolean hasCondition = false;
    if (extraCondition != null && !extraCondition.equals("")) {
      sb.append(" WHERE ");
      if (m_condition == null)
        sb.append(extraCondition);
      else
        sb.append("(" + m_condition + " AND " + extraCondition + ")");
      hasCondition = true;
    } else if (m_condition != null) {
      sb.append(" WHERE ").append(m_condition);
      hasCondition = true;
    }
    // On Oracle the limit becomes rownum bounds and must be added before ORDER BY, since rownum is
    // a WHERE predicate. For example, start 5 and count 10 give "rownum >= 5 AND rownum <= 15". A
    // limit subquery is not rendered for this dialect.
    if (type != null && type.equals("oracle")) {
	    if (m_limitStart != -1) {
	    	if (!hasCondition) {
	    		sb.append(" WHERE ");
	    	} else {
	    		sb.append(" AND ");
	    	}
	    	sb.append("rownum >= ");
	    	sb.append(m_limitStart);
	    	if (m_limitCount != -1) {
	    		sb.append(" AND rownum <= ").append(m_limitStart + m_limitCount);
	    	}
	    }
    }
    if (m_orders != null && m_orders.size() > 0) {
      sb.append(" ORDER BY ");
      sb.append(makeList(m_orders, ", "));
    }
    // MySQL puts LIMIT after ORDER BY as "start, count". For example, start 5 and count 10 give
    // "LIMIT 5, 10". A limit subquery is printed in parentheses in the start position.
    if (type != null && type.equals("mysql")) {
	    if (m_limitStart != -1) {
	      sb.append(" LIMIT ");
	      sb.append(m_limitStart);
	      if (m_limitCount != -1) {
	        sb.append(", ");
	        sb.append(m_limitCount);
	      }
	    } else if (m_limitStatement != null) {
	      sb.append(" LIMIT (").append(m_limitStatement).append(")");
	      if (m_limitCount != -1) {
	        sb.append(", ").append(m_limitCount);
	      }
	    }
    }
    return sb.toString();
  }

  public Node toXML() {
    return toXML("");
  }

  public Node toXML(String extraCondition) {
    Map attrs = new HashMap();
    attrs.put("op", "SELECT");
    Node queryNode = new Node("QUERY", attrs);
    for (int i = 0; i < m_columns.size(); i++) {
      SQLColumn col = (SQLColumn) m_columns.get(i);
      queryNode.addChild(col.toXML());
    }

    Node sources = new Node("SOURCES");
    for (int i = 0; i < m_tables.size(); i++) {
      String table = (String) m_tables.get(i);
      Node tableNode = new Node("TABLE");
      tableNode.addChild(table);
      sources.addChild(tableNode);
    }
    queryNode.addChild(sources);

    Node quals = new Node("QUALIFICATION");
    if (extraCondition != null && !extraCondition.equals("")) {
      NodeBuilder nb = new NodeBuilder();
      try {
        // A malformed extra condition is printed and skipped, so the QUALIFICATION node then holds
        // only the statement's own condition.
        Node n = (Node) nb.process(new StringReader(extraCondition));
        quals.addChild(n);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    if (m_condition != null) {
      quals.addChild(m_condition.toXML());
    }
    queryNode.addChild(quals);

    if (m_orders != null && m_orders.size() > 0) {
      Node order = new Node("ORDER_BY");
      for (int i = 0; i < m_orders.size(); i++) {
        order.addChild(((SQLFieldOrder) m_orders.get(i)).toXML());
      }
      queryNode.addChild(order);
    }

    // The LIMIT node is always added, and stays empty when the statement has no limit.
    Node limit = new Node("LIMIT");
    if (m_limitStart != -1) {
      Node start = new Node("START");
      start.addChild(m_limitStart + "");
      limit.addChild(start);
      if (m_limitCount != -1) {
        Node count = new Node("COUNT");
        count.addChild(m_limitCount + "");
        limit.addChild(count);
      }
    } else if (m_limitStatement != null) {
      Node start = new Node("START");
      start.addChild(m_limitStatement.toXML());
      limit.addChild(start);
      if (m_limitCount != -1) {
        Node count = new Node("COUNT");
        count.addChild(m_limitCount + "");
        limit.addChild(count);
      }
    }
    queryNode.addChild(limit);

    return queryNode;
  }

  /**
   * Collects the string values compared for equality with the key field.
   * @param keyField
   *            The name of the key field.
   * @param keyNPs
   *            The set the found values are added to.
   * @param cond
   *            The condition we are evaluating for key fields.
   */
  private void getKeyNPs(String keyField, Set keyNPs, SQLCondition cond) {
    if (cond == null) return;
    if (cond instanceof SQLCompoundCondition) {
      SQLCompoundCondition compcond = (SQLCompoundCondition) cond;
      for (int i = 0; i < compcond.size(); i++) {
        getKeyNPs(keyField, keyNPs, compcond.getCondition(i));
      }
    } else {
      // Anything that is not compound is treated as atomic. Only equality between the key field
      // and a string constant contributes, with the operands in either order.
      SQLAtomicCondition atom = (SQLAtomicCondition) cond;
      if (atom.get_comp() == SQLComparator.EQ) {
        if (atom.get_lhs() instanceof SQLField && atom.get_rhs() instanceof SQLString) {
          if (((SQLField) atom.get_lhs()).m_field.equals(keyField))
            keyNPs.add(((SQLString) atom.get_rhs()).getValue());
        } else if (atom.get_rhs() instanceof SQLField && atom.get_lhs() instanceof SQLString) {
          if (((SQLField) atom.get_rhs()).m_field.equals(keyField))
            keyNPs.add(((SQLString) atom.get_lhs()).getValue());
        }
      }
    }
  }

  /**
   * Added to implement SQLComparable.
   * 
   */
  public String paraphrase(Schema schema, String table) {
    return paraphrase(schema);
  }

  /**
   * Paraphrase the SQL Statement in English.
   */
  public String paraphrase(Schema schema) {
    // Only the first FROM table is used for translation, and an empty table list throws here.
    String table = (String) m_tables.get(0);
    String tableDescription = schema.getTranslation(table);

    if (m_limitStatement != null) {
      StringBuffer sb = new StringBuffer();
      if (m_orders.size() > 0) {
        SQLFieldOrder order = (SQLFieldOrder) m_orders.get(0);
        sb.append(" the ");
        sb.append(order.field.paraphrase(schema, table));
        sb.append(" of the ");
        sb.append(order.order.paraphrase(true));
      }
      // The limit subquery is assumed to have at least one column; getColumn(0) throws if a
      // reduction emptied it.
      sb.append(" ").append(m_limitStatement.getColumn(0).paraphrase(schema, table));
      sb.append(" of ").append(tableDescription);
      return sb.toString();
    }
    
    // examine all [NPn] which occur in the select condition.
    String keyField = schema.getKeyField(table);
    Set keyNPSet = new HashSet();
    getKeyNPs(keyField, keyNPSet, m_condition);
    String keyNPs = makeList(keyNPSet, ",", "and");

    // select columns that also appear in the order by list are not
    //  listed as fields.
    Set implicitFields = new HashSet();
    if (m_orders != null) {
      for (int i = 0; i < m_orders.size(); i++) {
        // Select columns that also appear in the order list are left out of the field list, since
        // the ordering phrase already names them.
        implicitFields.add(((SQLFieldOrder) m_orders.get(i)).field);
      }
    }
    ArrayList fieldList = new ArrayList();
    boolean bHasGroupingColumn = false;
    for (int i = 0; i < m_columns.size(); i++) {
      SQLColumn column = (SQLColumn) m_columns.get(i);
      if (!implicitFields.contains(column)) {
        fieldList.add(column.paraphrase(schema, table));
      }
      if (!(column instanceof SQLField)) {
    	  bHasGroupingColumn = true;
      }
    }
    String fields = makeList(fieldList, ",", "and");
    
    ArrayList orderList = new ArrayList();
    ArrayList orderDirs = new ArrayList();
    if (m_orders != null) {
        for (int i = 0; i < m_orders.size(); i++) {
          SQLFieldOrder fo = (SQLFieldOrder) m_orders.get(i);
    	String szField = schema.getFieldTranslation(table, fo.field.getName());
    	if (szField == null) {
    		szField = fo.field.getName();
    	}
          // Order fields are compared with the key field by their translated name, falling back to
          // the raw name when there is no translation.
          if (!szField.equals(keyField)) {
        	  orderList.add(szField);
        	  orderDirs.add(fo.order);
          }
        }
    }
    String orders = makeList(orderList, ",", "and");
    String conditions = null;
    if (m_condition != null) {
      conditions = m_condition.paraphrase(schema, table, keyField);
    }

    // now put everything together into a statement
    StringBuffer sb = new StringBuffer();
    if (fieldList.size() > 0)
      sb.append("the ").append(fields).append(" of ");
    if (keyNPSet.size() > 0) {
      sb.append(keyNPs);
      if (orderList.size() > 0) {
        SQLOrder order = (SQLOrder) orderDirs.get(0);
        sb.append(" (in ").append(order.paraphrase()).append(" order by ").append(orders).append(")");
      }
    } else {
      // "the first N" is only written when the start is exactly 0 and every column is a plain
      // field.
      if (m_limitStart == 0 && !bHasGroupingColumn) 
          sb.append("the first ").append(m_limitCount + "").append(" ");
      if (orderList.size() == 1) {
        SQLOrder order = (SQLOrder) orderDirs.get(0);
        sb.append(tableDescription).append(" with the ").append(order.paraphrase(true)).append(" ").append(orders);
      } else if (orderList.size() > 1) {
        sb.append(tableDescription).append(" ordered by ");
        // This loop runs over orderList and reads the matching direction from orderDirs, so order
        // fields left out above for matching the key field are skipped in both.
        for (int i = 0; i < orderList.size(); i++) {
          if (i > 0 && orderList.size() != 2)
        	  sb.append(",");
          sb.append(" ");
          if (i == orderList.size() - 1)
            sb.append("and ");
          sb.append(orderList.get(i));
          sb.append(((SQLOrder) orderDirs.get(i)).paraphrase());
        }
      } else {
        sb.append(tableDescription);
      }
    }
    if (conditions != null && !conditions.equals("")) {
      sb.append(" with the following conditions: ").append(conditions);
    }
    return sb.toString();
  }

  public static void main(String[] args) throws Exception {
    SQLStatement stmt = fromString("select foo((1 / -3)) from bar");
    System.out.println(stmt.toString(null, "mysql"));
    System.out.println(stmt.toString(null, "mssql"));
    System.out.println(stmt.toString(null, "oracle"));
  }
}

package com.renrevia.util.sql.parser;

import com.renrevia.retrieve.structured.Schema;
import com.renrevia.util.xml.Node;

import java.util.HashMap;
import java.util.List;

/**
 * SQLString is an object wrapper for a character string corresponding to a SQL
 *  attribute. 
 *   
 */

public class SQLString implements SQLColumn, SQLComparable {
  
  String m_alias;
  
  public void setAlias(String alias) {
    m_alias = alias;
  }
  
  public String getAlias() {
    return m_alias;
  }
    
  String value;

  static {
    String rcsid = new String("$Id: SQLString.java 42649 2012-06-18 16:26:55Z dev@company.example $");
  }

  public SQLString(String value) {
    this.value = value;
  }

  /**
   * A string constant contains no fields, so nothing is added.
   */  
  public void getFields(List fields) {
  }

  public String getValue() {
    return value;
  }

  /**
   * Another SQLString compares by its text. Any other type compares as equal (0).
   */
  public int compareTo(Object o) { 
    if (o instanceof SQLString)
      return value.compareTo(((SQLString) o).value);
    return 0;
  }

  /* (non-Javadoc)
   * @see com.renrevia.util.sql.parser.SQLComparable#add(int)
   */
  public SQLComparable add(int i) {
    return this;
  }

  /* (non-Javadoc)
   * @see com.renrevia.util.sql.parser.SQLComparable#paraphrase(com.renrevia.retrieve.structured.Schema, java.lang.String)
   */
  public String paraphrase(Schema schema, String table) {
    // The paraphrase is the raw text, without the quotes that toString adds.
    return value;
  }

  /**
   * @see com.renrevia.util.sql.parser.SQLColumn#toString()
   */
  public String toString() {
    // The value is wrapped in single quotes without escaping, so a quote inside the value ends up
    // in the SQL text as it is.
    return "'" + value + "'";
  }
  
  /* (non-Javadoc)
   * @see com.renrevia.util.sql.parser.SQLColumn#toXML()
   */
  public Node toXML() {
	HashMap attrs = new HashMap();
	if (m_alias != null) {
		attrs.put("printname", m_alias);
	}
	Node node = new Node("CONST", attrs);
	// The node content is the quoted form from toString(), not the bare value.
	node.addChild(toString());
	return node;
  }

}

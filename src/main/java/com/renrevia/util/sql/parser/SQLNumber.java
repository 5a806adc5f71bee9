package com.renrevia.util.sql.parser;

import com.renrevia.util.xml.Node;

import java.util.HashMap;
import java.util.List;

/**
 * <p>Base class for numeric constants with common column
 * functionality.</p>
 */
public abstract class SQLNumber implements SQLColumn, SQLComparable
{
    static {
        String version = "$Id: SQLNumber.java 42649 2012-06-18 16:26:55Z dev@vcs.example $";
    }
    String m_alias;

    /**
     * <p>Set an alias or print name for this column when retrieving data.</p>
     *
     * @param alias column alias
     */
    public void setAlias(String alias) { m_alias = alias; }
    /**
     * <p>Get the alias or print name for this column.</p>
     *
     * @return column alias
     */
    public String getAlias() { return m_alias; }

    /**
     * <p>Fields methods are to return a list of field names (Strings).
     * A number contains no fields, so this method is a no-op.</p>
     *
     * @param fields list to populate -- this isn't relevant, so it is
     * not used.
     */
    public void getFields(List fields) {}

    /**
     * <p>Retrieve the XML representation of this SQLColumn.</p>
     *
     * @return root XML
     */
    public Node toXML()
    {
        HashMap attrs = new HashMap();
        if (m_alias != null) {
            attrs.put("printname", m_alias);
        }
        // printname appears only when an alias is set; the value itself is the node's text child.
        Node node = new Node("CONST", attrs);
        node.addChild(toString());
        return node;
    }
}

package com.renrevia.util.sql.parser;

import com.renrevia.util.xml.Node;

import java.util.HashMap;

/**
 * <p>An entry in the ORDER BY clause that describes a field and its
 * ascending or descending order.</p>
 */
public class SQLFieldOrder
{
    static {
        String version = "$Id: SQLFieldOrder.java 42649 2012-06-18 16:26:55Z dev@vcs.example $";
    }
    SQLOrder order;
    SQLField field;

    /**
     * Both order and field are dereferenced in toXML and toString, so neither may be null.
     */
    SQLFieldOrder(SQLField field, SQLOrder order) { this.order = order; this.field = field; }

    /**
     * <p>Retrieve the SQLField represented in this order instance.</p>
     *
     * @return field
     */
    public SQLField getField() { return field; }

    /**
     * <p>Retrieve the XML representation of the order.</p>
     *
     * @return order XML node
     */
    public Node toXML()
    {
        HashMap map = new HashMap();
        // With NONE, dir is an empty string.
        map.put("dir", order.toString());
        Node node = new Node("ORDER", map);
        node.addChild(field.toXML());
        return node;
    }

    /**
     * <p>Prints this field order (<b>fieldname [ASC | DESC]</b>).</p>
     */
    public String toString()
    {
        // With NONE this prints the field followed by a trailing space.
        return field + " " + order;
    }
}

package com.renrevia.util.sql.parser;

import com.renrevia.retrieve.structured.Schema;
import com.renrevia.util.xml.Node;

import java.util.HashMap;
import java.util.List;

/**
 * <p>An element in standard comparisons that represents a field or a
 * field hierarchy.</p>
 */
public class SQLField implements SQLColumn, SQLComparable
{
    static {
        String version = "$Id: SQLField.java 42649 2012-06-18 16:26:55Z dev@vcs.example $";
    }
    String m_field;
    String m_alias;

    /**
     * <p>Construct a field with the given name.</p>
     *
     * @param field field
     */
    public SQLField(String field) { m_field = field; }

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
     * <p>Get the name of this field.</p>
     *
     * @return field name
     */
    public String getName() { return m_field; }

    /**
     * <p>Retrieve list of all fields (as Strings) represented in this
     * column.</p>
     *
     * @param fields the list to populate
     */
    public void getFields(List fields)
    {
        fields.add(m_field);
    }

    /**
     * All fields compare as equal to one another regardless of name, and compare as greater than
     * anything else. This ordering is therefore not consistent with equals.
     */
    public int compareTo(Object o) {
        if (o instanceof SQLField) {
            return 0;
        }
        else {
            return 1;
        }
    }

    /**
     * Adding to a field has no meaning, so the same field is returned unchanged.
     */
    public SQLComparable add(int i) { return this; }

    /**
     * Equality and hashCode use only the field name and ignore the alias. Both require a non-null
     * name.
     */
    public boolean equals(Object o) {
        return o instanceof SQLField && ((SQLField)o).m_field.equals(m_field);
    }

    public int hashCode() { return m_field.hashCode(); }

    public String paraphrase(Schema schema, String table)
    {
        // Uses the schema's display name for this field within the given table.
        return schema.getFieldTranslation(table, m_field);
    }

    /**
     * <p>Retrieves the Name of this field.</p>
     */
    public String toString()
    {
        return m_field;
    }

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
        Node node = new Node("FIELD", attrs);
        node.addChild(m_field);
        return node;
    }
}

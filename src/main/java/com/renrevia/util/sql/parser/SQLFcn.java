package com.renrevia.util.sql.parser;

import com.renrevia.retrieve.structured.Schema;
import com.renrevia.util.xml.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <p>A SQLColumn that represents a function with some (unbounded)
 * number of arguments.</p>
 */
public class SQLFcn implements SQLColumn
{
    static {
        String version = "$Id: SQLFcn.java 42649 2012-06-18 16:26:55Z dev@vcs.example $";
    }
    String m_name;
    String m_alias;

    boolean m_infix = false;
    /**
     * Holds the arguments in order; toString and toXML emit them in this order.
     */
    ArrayList args = new ArrayList();

    SQLFcn(String name) { m_name = name; }
    SQLFcn(String name, SQLColumn arg) { m_name = name; args.add(arg); }
    SQLFcn(String name, SQLColumn arg1, SQLColumn arg2) { m_name = name; args.add(arg1);args.add(arg2); }

    /**
     * <p>Retrieve the function name (e.g., sum, avg, min).</p>
     *
     * @return function name
     */
    public String getName() { return m_name; }
    /**
     * <p>Retrieve the <i>index</i>th function argument.</p>
     *
     * @param index index of function argument, zero-based
     * @return column
     */
    public SQLColumn getArg(int index) { return (SQLColumn)args.get(index); }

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
     * <p>Retrieve list of all fields (as Strings) represented in this
     * column.</p>
     *
     * @param fields the list to populate
     */
    public void getFields(List fields)
    {
        for (int i = 0; i < args.size(); i++) {
            getArg(i).getFields(fields);
        }
    }

    /**
     * <p>Paraphrase this object and its descendents.</p>
     *
     * @param schema schema
     * @param table name of table
     */
    public String paraphrase(Schema schema, String table)
    {
        // floor or ceiling of a product is paraphrased as a percentage taken from the second
        // factor. For example, floor(x * 0.25) gives "25%".
        if (m_name.equals("floor") || m_name.equals("ceiling")) {
            SQLColumn subcol = (SQLColumn)args.get(0);
            if (subcol instanceof SQLFcn && ((SQLFcn)subcol).getName().equals("*")) {
                SQLColumn fraction = ((SQLFcn)subcol).getArg(1);
                // Only a SQLDouble factor is understood; anything else paraphrases as empty.
                if (!(fraction instanceof SQLDouble)) {
                    return "";
                }
                // The cast truncates toward zero, so a fraction of 0.333 gives "33%".
                int percent = (int)(100.0*((SQLDouble)fraction).number);
                return percent + "%";
            }
        } else if (args.size() == 1) {
            if (m_name.equals("avg")) {
                return "average " + getArg(0).paraphrase(schema, table);
            }
            else if (m_name.equals("min")) {
                return "minimum " + getArg(0).paraphrase(schema, table);
            }
            else if (m_name.equals("max")) {
                return "maximum " + getArg(0).paraphrase(schema, table);
            }
        }

        return "";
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
        // name is always set; printname appears only when an alias was given.
        attrs.put("name", m_name);
        Node node = new Node("FCN", attrs);
        for (int i = 0; i < args.size(); i++) {
            node.addChild(((SQLColumn)args.get(i)).toXML());
        }
        return node;
    }

    /**
     * <p>Prints the function name (and arguments) or, if infix is
     * set, prints the infix row.</p>
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        // An infix function prints its arguments separated by the function name, for example "a *
        // b", with no enclosing parentheses.
        if (m_infix) {
            sb.append(SQLStatement.makeList(args, " " + m_name + " "));
        }
        else {
            sb.append(m_name + "(" + SQLStatement.makeList(args, ", ") + ")");
        }

        return sb.toString();
    }
}

package com.renrevia.util.sql.parser;

import com.renrevia.retrieve.structured.Schema;
import com.renrevia.util.xml.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>A composition of conditions joined by a single Boolean
 * operation. These make up the search criteria in a WHERE clause.</p>
 */
public class SQLCompoundCondition extends SQLCondition
{
    static {
        String version = "$Id: SQLCompoundCondition.java 42649 2012-06-18 16:26:55Z dev@vcs.example $";
    }
    ArrayList m_conditions = new ArrayList();
    SQLBool m_bool;

    /**
     * <p>Set the boolean glue (AND/OR) between each condition.</p>
     *
     * @param bool glue type
     */
    public void setBool(SQLBool bool) { m_bool = bool; }
    /**
     * <p>Retrieve the boolean glue (AND/OR) between each condition.</p>
     *
     * @return bool glue type
     */
    public SQLBool getBool() { return m_bool; }

    /**
     * <p>Retrieve the number of conditions in this conditional composite.</p>
     *
     * @return number of conditions
     */
    public int size() { return m_conditions.size(); }

    /**
     * <p>Add a condition to the items with this composite.</p>
     *
     * @param cond condition
     */
    public void addCondition(SQLCondition cond) { m_conditions.add(cond); }

    /**
     * <p>Retrieve the <i>i</i>th condition added to this composite.</p>
     *
     * @param i index
     * @return conditional clause
     */
    public SQLCondition getCondition(int i) { return (SQLCondition)m_conditions.get(i); }

    /**
     * <p>Clean this condition and its items, if necessary. A composite
     * holding a single condition is replaced by that condition.</p>
     *
     * @return the cleaned condition
     */
    public SQLCondition clean()
    {
        if (m_conditions.size() == 1) {
            return ((SQLCondition)m_conditions.get(0)).clean();
        } else {
            return this;
        }
    }

    /**
     * <p> Reduce this condition and its items to the fields in the given schema.</p>
     *
     * @param schema schema
     * @return the reduced condition
     */
    public SQLCondition reduceToSchema(Schema schema, String table, Set unavailable, Map changed)
    {
        SQLCompoundCondition comp = new SQLCompoundCondition();
        comp.setBool(m_bool);

        // The original composite is not modified, so callers may reuse it after reduction.
        for (int i = 0; i < size(); i++) {
            SQLCondition cond = getCondition(i).reduceToSchema(schema, table, unavailable, changed);
            if (cond != null) {
                comp.addCondition(cond);
            }
        }

        if (comp.size() == 0) {
            return null;
        }
        return comp;
    }

    public String paraphrase(Schema schema, String table, String keyField, boolean first)
    {
        Map condition_map = new HashMap();
        List conditionList = new ArrayList();

        for (int i = 0; i < size(); i++) {
            SQLCondition condition = getCondition(i);
            if (condition instanceof SQLAtomicCondition) {
                SQLAtomicCondition atom = (SQLAtomicCondition)condition;
                SQLComparable lhs = atom.get_lhs();
                SQLComparable rhs = atom.get_rhs();
                SQLComparator comp = atom.get_comp();

                // Atomic items are grouped by field and comparator, except for IS_NOT tests and an
                // equality test on the key field, which are left out of the paraphrase.
                if (comp != SQLComparator.IS_NOT &&
                    (!(lhs instanceof SQLField) ||
                     comp != SQLComparator.EQ ||
                     !((SQLField)lhs).getName().equals(keyField))) {
                    String szField = lhs.paraphrase(schema, table);
                    String szValue = rhs.paraphrase(schema, table);
                    String szComp = comp.paraphrase();

                    // Grouping means "a = 1 OR a = 2" paraphrases as one field phrase with the
                    // values joined by the conjunction. Duplicate values collapse in the set, and
                    // order follows hash iteration, not input order.
                    Map comp_to_value = (Map)condition_map.get(szField);
                    if (comp_to_value == null) {
                        comp_to_value = new HashMap();
                        condition_map.put(szField, comp_to_value);
                    }

                    Set value_set = (Set)comp_to_value.get(szComp);
                    if (value_set == null) {
                        value_set = new HashSet();
                        comp_to_value.put(szComp, value_set);
                    }

                    value_set.add(szValue);
                }
            }
            else {
                // Nested conditions are paraphrased with first=false so they come back wrapped in
                // parentheses.
                String s = condition.paraphrase(schema, table, keyField, false);
                if (s != null) {
                    conditionList.add(s);
                }
            }
        }

        // Any glue other than AND, including null, is read as "or".
        String conj = (m_bool == SQLBool.AND) ? "and" : "or";

        if (condition_map.size() != 0) {
            Iterator i = condition_map.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry entry = (Map.Entry)i.next();
                String field = (String)entry.getKey();
                Map comp_to_value = (Map)entry.getValue();
                List compList = new ArrayList();

                Iterator j = comp_to_value.entrySet().iterator();
                while (j.hasNext()) {
                    Map.Entry comp_entry = (Map.Entry)j.next();
                    String comp = (String)comp_entry.getKey();
                    Set valueSet = (Set)comp_entry.getValue();
                    String values = SQLStatement.makeList(valueSet, ",", conj);

                    compList.add(comp + " " + values);
                }

                conditionList.add(field + " " + SQLStatement.makeList(compList, ",", conj));
            }
        }

        // Nested and grouped phrases are joined with ";" between them, and the grouped field
        // phrases come last.
        String results = SQLStatement.makeList(conditionList, ";", conj, true);
        if (!first) {
            results = "(" + results + ")";
        }

	// Only the outermost call, with first=true, leaves the result unparenthesized.
	return results;
    }

    public Node toXML()
    {
        Node n = null;

        // A null glue is written as an OR node.
        if (m_bool == SQLBool.AND) {
            n = new Node("AND");
        }
        else {
            n = new Node("OR");
        }

        for (int i = 0; i < m_conditions.size(); i++) {
            n.addChild(((SQLCondition)m_conditions.get(i)).toXML());
        }
        return n;
    }

    public String toString() {
        // The glue is printed through its toString, so a null glue prints as "null" between items.
        return "(" + SQLStatement.makeList(m_conditions, " " + m_bool + " ") + ")";
    }
}

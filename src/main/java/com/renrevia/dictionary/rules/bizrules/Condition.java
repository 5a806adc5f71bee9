package com.renrevia.dictionary.rules.bizrules;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A node of a parsed business condition: its name is the operator of the Lisp-like form and its
 * elements are the operands. This class is the "and" form, true when every sub-condition is true
 * (so also when it has none).
 */
public class Condition extends ArrayList
{
    /**
     * Bumped with the other condition and value classes so serialized trees stay compatible across
     * them.
     */
    private static final long serialVersionUID = 8100L;

    public static final String AND = "and";

    private final String _name;

    public Condition() {
        this(AND);
    }

    protected Condition(String name) {
        _name = name;
    }

    /** The operator: "and", "or", or the comparison operator. */
    public String getName() {
        return _name;
    }

    /**
     * True only when every element evaluates true, so an empty "and" is true. Every element must
     * be a Condition, or the cast fails.
     */
    public boolean evaluate() throws BizRuleException {
        for (Iterator i = iterator(); i.hasNext(); ) {
            if (!((Condition) i.next()).evaluate()) return false;
        }
        return true;
    }

    /**
     * The names of the preferences this condition reads.
     */
    public Set getSymbols() {
        Set symbols = new HashSet();
        collectSymbols(symbols);
        return symbols;
    }

    /**
     * Recurses into nested conditions. Only bare String operands count as preference names; quoted
     * literals are StringValue objects and are skipped.
     */
    protected void collectSymbols(Set symbols) {
        for (Iterator i = iterator(); i.hasNext(); ) {
            Object o = i.next();
            if (o instanceof Condition) {
                ((Condition) o).collectSymbols(symbols);
            } else if (o instanceof String) {
                symbols.add(o);
            }
        }
    }

    /** The condition written back in the form the parser reads. */
    public String toString() {
        StringBuffer sb = new StringBuffer("(").append(_name);
        for (Iterator i = iterator(); i.hasNext(); ) {
            Object o = i.next();
            sb.append(' ');
            // A symbolic value wins. Otherwise a prefixed type writes prefix:value, e.g.
            // date:2012-06-18, so the parser rebuilds the same type.
            if (o instanceof ComparableValue) {
                ComparableValue cv = (ComparableValue) o;
                String prefix = cv.getPrefix();
                sb.append(cv.getSymbolicValue() != null ? cv.getSymbolicValue()
                          : prefix.length() == 0 ? cv.toString() : prefix + ":" + cv);
            } else {
                sb.append(o);
            }
        }
        return sb.append(')').toString();
    }
}

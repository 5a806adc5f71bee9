package com.renrevia.userdata.find;

import java.util.ArrayList;
import java.util.List;

/**
 * A CompoundFindExpression is constructed with a collection of FindExpressions.
 * These can be any find expressions, including AtomicFindExpressions and other
 * compound expressions.
 */
public abstract class CompoundFindExpression implements FindExpression {
    protected List _subExpressions;

    static {
        String s = new String("$Id: CompoundFindExpression.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $");
    }

    /**
     * Construct the expression with a list of FindExpressions.
     *
     * @param subExpressions the expressions to be combined.
     */
    public CompoundFindExpression(List subExpressions) {
        // The caller's list is kept as given, not copied, so later changes to it alter this
        // expression.
        _subExpressions = subExpressions;
    }

    /**
     * Construct the expression with an empty list of sub-expressions.
     */
    public CompoundFindExpression() {
        _subExpressions = new ArrayList();
    }

    /**
     * Add an object to the list of sub-expressions.
     *
     * @param o the object to be added.
     */
    public void add(FindExpression o) {
        _subExpressions.add(o);
    }

    /**
     * Returns the List of sub-expressions.
     *
     * @return the List of sub-expressions.
     */
    public List getSubExpressions() {
        return _subExpressions;
    }

    protected abstract String getSymbol();

    public String toString() {
        StringBuffer sb = new StringBuffer("(");
        sb.append(getSymbol());
        for (int i = 0; i < _subExpressions.size(); i++) {
            sb.append(" ").append(_subExpressions.get(i));
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Visits children first in list order, then passes the list of their results to the visitor
     * for this node.
     */
    public Object visit(Visitor visitor) {
        List values = new ArrayList();
        for (int i = 0; i < _subExpressions.size(); i++) {
            FindExpression expr = (FindExpression) _subExpressions.get(i);
            values.add(expr.visit(visitor));
        }
        return visitor.execute(this, values);
    }

}

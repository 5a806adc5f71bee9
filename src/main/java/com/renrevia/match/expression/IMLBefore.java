/*
 * BEFORE expression built either from a list of sub-expressions or from a single one wrapped in a
 * list. map rebuilds it from the mapped sub-expressions. copy carries over the variable, the
 * assignment flag and the size bounds.
 */
package com.renrevia.match.expression;

import com.renrevia.match.MatchException;

import java.util.ArrayList;
import java.util.List;

/***************************************************************
 * This class represents a 'BEFORE' expression.
 */
public class IMLBefore extends IMLCompoundExpression {
    static {
        new String("$Id: IMLBefore.java 42649 2012-06-18 16:26:55Z dev@example.com $");
    }

    private static final long serialVersionUID = 8100L;

    public IMLBefore(IMLExpression expr) {
        this(makeList(expr));
    }

    public IMLBefore(List subExpressions) {
        super(Operator.BEFORE, subExpressions);
    }

    /**
     * Wraps a single expression in a list so that the one-argument constructor can delegate to the
     * list constructor.
     */
    private static List makeList(Object o) {
        ArrayList list = new ArrayList();
        list.add(o);
        return list;
    }

    public int getType() {
        return IMLExpressionType.BEFORE;
    }

    public IMLExpression map(IMLExpression.Procedure proc) throws MatchException {
        List subs = mapSubExpressions(proc);
        // A null result from mapping the sub-expressions is returned as is, and the procedure is
        // not called.
        if (subs == null) return null;
        IMLExpression iml = new IMLBefore(subs);
        if (variable != null) iml.setVar(variable);
        return proc.execute(iml);
    }

    public boolean prefix() {
        return false;
    }

    public IMLExpression copy() {
        // The copy shares the same sub-expression list, so a change to that list shows in both
        // expressions.
        IMLExpression expr = new IMLBefore(subExpressions);
        expr.containsAssignment = containsAssignment;
        expr.variable = variable;
        expr.minSize = minSize;
        expr.maxSize = maxSize;
        return expr;
    }
}

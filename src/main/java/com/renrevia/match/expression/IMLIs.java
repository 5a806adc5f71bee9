/*
 * Compound node for the IS operator; it prints in infix form, for example "(a IS b)", and its hash
 * and equality ignore child order. map returns null when a required child fails, returns SKIP when
 * every child was skipped, and otherwise passes a new IMLIs, carrying the variable, to the
 * procedure.
 */
package com.renrevia.match.expression;

import com.renrevia.match.MatchException;

import java.util.List;

/**
 * The logical "IS" operator.
 */
public class IMLIs extends IMLCompoundExpression {
    private static final long serialVersionUID=8100L;

    static {
        new String("$Id: IMLIs.java 42649 2012-06-18 16:26:55Z builder@build.example $");
    }

    public IMLIs(List subExpressions) {
        super(Operator.IS, subExpressions);
    }

    public int getType() {
        return IMLExpressionType.IS;
    }

    public IMLExpression map(IMLExpression.Procedure proc) throws MatchException {
        List subs = mapSubExpressions(proc);
        if (subs == null) {
            return null;
        }
        if (skipArgs(subs)) {
            return IMLMapSkip.SKIP;
        }
        IMLExpression iml = new IMLIs(subs);
        if (variable != null) {
            iml.setVar(variable);
        }
        return proc.execute(iml);
    }

    public int rehash() {
        hashCode = rehashOrderIndependent();
        return hashCode;
    }

    public boolean equals(Object other) {
        return equalsOrderIndependent(other);
    }

    public boolean prefix() {
        return false;
    }

    /**
     * The copy shares this node's child list; it then overwrites the flags and cached sizes that
     * its constructor would have derived.
     */
    public IMLExpression copy() {
        IMLExpression expr = new IMLIs(subExpressions);
        expr.containsAssignment = containsAssignment;
        expr.variable = variable;
        expr.minSize = minSize;
        expr.maxSize = maxSize;
        return expr;
    }

}

/*
 * Attribute expression whose sub-expressions are compared and hashed without regard to their
 * order. map rebuilds an attribute from the mapped sub-expressions and keeps the variable.
 */
package com.renrevia.match.expression;

import com.renrevia.match.MatchException;

import java.util.List;

/***********************************************
 * This class represents an attribute expression
 */
public class IMLAttribute extends IMLCompoundExpression {
    private static final long serialVersionUID = 8100L;

    public IMLAttribute(List l) {
        super(Operator.ATTRIBUTE, l);
        staticSize = false;
    }

    public int getType() {
        return IMLExpressionType.ATTRIBUTE;
    }

    public IMLExpression map(IMLExpression.Procedure proc) throws MatchException {
        List subs = mapSubExpressions(proc);
        // A null result from mapping the sub-expressions is passed on to the caller, and the
        // procedure is not called.
        if (subs == null) return null;
        IMLExpression iml = new IMLAttribute(subs);
        if (variable != null) iml.setVar(variable);
        return proc.execute(iml);
    }

    public int rehash() {
        hashCode = rehashOrderIndependent();
        return hashCode;
    }

    public boolean equals(Object other) {
        return equalsOrderIndependent(other);
    }

}

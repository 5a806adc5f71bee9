/*
 * Sentence node over a list of children. Mapping rebuilds it from the mapped children, copies the
 * variable and passes the result to the procedure, or returns null when the children are removed.
 * Equality and hashing both ignore child order and so agree with each other.
 */
package com.renrevia.match.expression;

import com.renrevia.match.MatchException;

import java.util.List;

public class IMLSent extends IMLCompoundExpression {

    private static final long serialVersionUID = 8100L;
    public IMLSent(List subExpressions) {
        super(IMLCompoundExpression.Operator.SENT, subExpressions);
    }
    
    public IMLExpression map(IMLExpression.Procedure proc) throws MatchException {
        List subs = mapSubExpressions(proc);
        if (subs == null) {
            return null;
        }
        // Building a fresh node leaves this one unchanged.
        IMLExpression iml = new IMLSent(subs);
        if (variable != null) {
            iml.setVar(variable);
        }
        return proc.execute(iml);
    }

    public int getType() {
        return IMLExpressionType.SENTENCE;
    }
    
    public int rehash() {
        hashCode = rehashOrderIndependent();
        return hashCode;
    }

    public boolean equals(Object other) {
        return equalsOrderIndependent(other);
    }
}

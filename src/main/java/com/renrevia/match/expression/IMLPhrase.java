/*
 * Phrase node built from a child list. Mapping rebuilds it from the mapped children, copying the
 * variable, or returns null when mapping removes them. Equality and hashing both use the
 * order-independent forms, so phrases with the same children in a different order compare equal
 * and hash alike.
 */
package com.renrevia.match.expression;

import com.renrevia.match.MatchException;

import java.util.List;

public class IMLPhrase extends IMLCompoundExpression {

    private static final long serialVersionUID = 8100L;
    public IMLPhrase(List subExpressions) {
        super(IMLCompoundExpression.Operator.PHRASE, subExpressions);
    }
    
    public IMLExpression map(IMLExpression.Procedure proc) throws MatchException {
        List subs = mapSubExpressions(proc);
        if (subs == null) {
            // A null result from mapSubExpressions removes the whole phrase.
            return null;
        }
        IMLExpression iml = new IMLPhrase(subs);
        if (variable != null) {
            iml.setVar(variable);
        }
        return proc.execute(iml);
    }

    public int getType() {
        return IMLExpressionType.PHRASE;
    }
    
    public int rehash() {
        hashCode = rehashOrderIndependent();
        return hashCode;
    }

    public boolean equals(Object other) {
        return equalsOrderIndependent(other);
    }
}

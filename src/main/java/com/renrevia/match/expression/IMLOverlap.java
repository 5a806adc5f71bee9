/*
 * Overlap node whose equality and hash ignore child order. Mapping rebuilds it from the mapped
 * children, returns null when mapping removes them, or returns the skip marker when skipArgs flags
 * the mapped list. Both size bounds come only from the first child and are cached in minSize and
 * maxSize.
 */
package com.renrevia.match.expression;

import com.renrevia.match.MatchException;

import java.util.List;

public class IMLOverlap extends IMLCompoundExpression {

    private static final long serialVersionUID = 8100L;
    public IMLOverlap(List subExpressions) {
        super(IMLCompoundExpression.Operator.OVERLAP, subExpressions);
    }
    
    public IMLExpression map(IMLExpression.Procedure proc) throws MatchException {
        List subs = mapSubExpressions(proc);
        if (subs == null) {
            return null;
        }
        if (skipArgs(subs)) {
            return IMLMapSkip.SKIP;
        }
        IMLExpression iml = new IMLOverlap(subs);
        if (variable != null) {
            iml.setVar(variable);
        }
        // The rebuilt node carries this node's variable and is handed to the procedure, leaving
        // this node unchanged.
        return proc.execute(iml);
    }

    public int getType() {
        return IMLExpressionType.OVERLAP;
    }
    
    public int rehash() {
        hashCode = rehashOrderIndependent();
        return hashCode;
    }

    public boolean prefix() {
        return false;
    }
    
    public boolean equals(Object other) {
        return equalsOrderIndependent(other);
    }
    
    public int getMinSize(int docLength) {
        if (minSize == -1 ||!staticSize) {
            minSize = getSubExpression(0).getMinSize(docLength) -
                      getSubExpression(0).getMaxSize(docLength);
            if (minSize < 0) {
                minSize = 0;
            }
        }
        return minSize;
    }
    
    public int getMaxSize(int docLength) {
        // The cache is recomputed while it still holds -1 or when sizes are not static, and
        // docLength is passed straight to the first child.
        if (maxSize == -1 || !staticSize) {
            maxSize = getSubExpression(0).getMaxSize(docLength);
        }
        return maxSize;
    }
}

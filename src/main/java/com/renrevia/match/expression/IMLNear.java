/*
 * Combines sub-expressions under a proximity bound. The bound is mixed into the hash, takes part
 * in equality, becomes the maximum match size and is appended to the operator name. Mapping
 * rebuilds the node from the mapped children with the same bound and variable, then passes it to
 * the procedure.
 */
package com.renrevia.match.expression;

import com.renrevia.match.MatchException;
import com.renrevia.util.HashUtil;

import java.util.List;

public class IMLNear extends IMLCompoundExpression {

    private static final long serialVersionUID = 8100L;
    int _proximity;

    public IMLNear(List subExpressions, int proximity) {
        super(IMLCompoundExpression.Operator.NEAR, subExpressions);
        _proximity = proximity;
        // rehash runs only after _proximity is assigned, so the stored hash includes the bound.
        rehash();
    }

    public int getType() {
        return IMLExpressionType.NEAR;
    }

    public IMLExpression map(IMLExpression.Procedure proc) throws MatchException {
        List subs = mapSubExpressions(proc);
        // A null child list from mapSubExpressions makes the whole node map to null; otherwise a
        // fresh node is built and this one is left unchanged.
        if (subs == null) {
            return null;
        }
        IMLExpression iml = new IMLNear(subs, _proximity);
        if (variable != null) {
            iml.setVar(variable);
        }
        return proc.execute(iml);
    }

    public int rehash() {
        int hash = super.rehash();
        hash = HashUtil.hash(hash, _proximity);
        hashCode = hash;
        return hash;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (other instanceof IMLNear) {
            IMLNear n = (IMLNear)other;
            // Two nodes are equal only when the bound, the collection ID and the ordered child
            // list all match.
            return _proximity == n._proximity && this.collectionID == n.collectionID &&
                    subExpressions.equals(n.subExpressions);
        } else {
            return false;
        }
    }

    public int getProximity() {
        return _proximity;
    }

    protected String getNameSuffix() {
        // A proximity of 5 yields "_5", which matches the NEAR_5 form parsed in main.
        return "_" + getProximity();
    }

    public int getMaxSize(int docLength) {
        // The span is bounded by the proximity alone, and docLength is ignored.
        return _proximity;
    }

    /** For testing. */
    public static void main(String [] args) throws Exception {
        System.out.println(IMLExpression.fromString("NEAR_5(foo, bar)"));
    }
}

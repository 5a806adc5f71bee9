/*
 * Negation node: child 0 must match and child 1 is disallowed. Mapping uses the same collapse
 * rules as the no-overlap pair. A vanished required side gives null, and a vanished disallowed
 * side leaves just the required expression, wrapped in IMLBefore when both nodes carry variables.
 * Otherwise a rebuilt node goes to the procedure. Required-term and at-least-one collection, and
 * both size bounds, look only at the required side.
 */
package com.renrevia.match.expression;

import com.renrevia.match.MatchException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class IMLNot extends IMLCompoundExpression {

    private static final long serialVersionUID = 8100L;
    static {
        new String("$Id: IMLNot.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
    }

    public IMLNot(List subExpressions) {
        super(IMLCompoundExpression.Operator.NOT, subExpressions);
    }
    
    public int getType() {
        return IMLExpressionType.NOT;
    }
    
    public IMLExpression map(IMLExpression.Procedure proc) throws MatchException {
        IMLExpression req = getRequiredExpression().map(proc);
        if (req == null) {
            return null;
        }
        IMLExpression dis = getDisallowedExpression().map(proc);
        if (dis == null) {
            /* Special case, if two variables are involved, we change it to a
             * Before.
             */
            if (req.variable != null && this.variable != null) {
                ArrayList list = new ArrayList();
                list.add(req);
                IMLExpression before = new IMLBefore(list);
                before.setVar(this.variable);
                return before;
            }
            if (this.variable != null) {
                req.setVar(this.variable);
            }
            return req;
        } else {
            // Index 0 must be the required side and index 1 the disallowed side, as the accessors
            // below expect.
            ArrayList subs = new ArrayList();
            subs.add(req);
            subs.add(dis);
            IMLExpression iml = new IMLNot(subs);
            if (variable != null) {
                iml.setVar(variable);
            }
            return proc.execute(iml);
        }
    }
    
    public IMLExpression getRequiredExpression() {
        return getSubExpression(0);
    }

    public void setRequiredExpression(IMLExpression expr) {
        setSubExpression(0, expr);
    }
    
    public IMLExpression getDisallowedExpression() {
        return getSubExpression(1);
    }

    public void setDisallowedExpression(IMLExpression expr) {
        setSubExpression(1, expr);
    }

    public boolean isAssociative() {
        return false;
    }
    
    void getRequired(Set set) {
        // Only the required side is walked, so terms inside the disallowed side never enter the
        // set.
        getRequiredExpression().getRequired(set);
    }
    
    void getAtLeastOnes(Set set, boolean inOr) {
        getRequiredExpression().getAtLeastOnes(set, inOr);
    }
    
    public boolean prefix() {
        return false;
    }
    
    public int getMinSize(int docLength) {
        // Both bounds are cached and recomputed only while still -1 or when staticSize is false.
        if (minSize == -1 || !staticSize) {
            minSize = getRequiredExpression().getMinSize(docLength);
        }
        return minSize;
    }
    
    public int getMaxSize(int docLength) {
        if (maxSize == -1 || !staticSize) {
            maxSize = getRequiredExpression().getMaxSize(docLength);
        }
        return maxSize;
    }
}

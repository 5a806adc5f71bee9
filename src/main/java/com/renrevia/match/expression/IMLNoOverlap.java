/*
 * Pairs a required expression (child 0) with a disallowed one (child 1); the pair is neither
 * associative nor written in prefix form. Mapping maps the required side first and returns null if
 * it vanishes. If only the disallowed side vanishes, the node collapses to the mapped required
 * expression; otherwise a new two-child node is rebuilt and passed to the procedure. The maximum
 * size comes from the required side alone.
 */
package com.renrevia.match.expression;

import com.renrevia.match.MatchException;

import java.util.ArrayList;
import java.util.List;

public class IMLNoOverlap extends IMLCompoundExpression {

    private static final long serialVersionUID = 8100L;
    static {
        new String("$Id: IMLNoOverlap.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
    }
    
    public IMLNoOverlap(List subExpressions) {
        super(IMLCompoundExpression.Operator.NO_OVERLAP, subExpressions);
    }
    
    public IMLExpression map(IMLExpression.Procedure proc) throws MatchException {
        IMLExpression req = getRequiredExpression().map(proc);
        if (req == null) {
            return null;
        }
        // This is reached only when the required side survived mapping.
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
            // Order matters here: the accessors read index 0 as the required side and index 1 as
            // the disallowed side.
            ArrayList subs = new ArrayList();
            subs.add(req);
            subs.add(dis);
            IMLExpression iml = new IMLNoOverlap(subs);
            if (variable != null) {
                iml.setVar(variable);
            }
            return proc.execute(iml);
        } 
    }
    
    public boolean isAssociative() {
        return false;
    }
    
    public int getType() {
        return IMLExpressionType.NO_OVERLAP;
    }
    
    public boolean prefix() {
        return false;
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

    public int getMinSize(int docLength) {
        if (minSize == -1 || !staticSize) {
            minSize = getSubExpression(0).getMinSize(docLength) -
                      getSubExpression(0).getMaxSize(docLength);
            if (minSize < 0) {
                minSize = 0;
            }
        }
        return minSize;
    }
    
    public int getMaxSize(int docLength) {
          // The result is cached in maxSize and recomputed only while it is still -1 or when
          // staticSize is false.
          if (maxSize == -1 || !staticSize) {
              maxSize = getRequiredExpression().getMaxSize(docLength);
          }
          return maxSize;
    }
}

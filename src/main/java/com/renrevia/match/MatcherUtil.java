/*
 * Finds atomic sub-expressions that could match in more than one alternative of an OR and that
 * carry a variable. suggestAllMatchesFor expands the expression and visits every node, passing
 * each IMLOr to getNotFullyMatchingExprs. That method shortens the alternatives and splits each
 * one into atomic leaves with or without a variable through getAtomicExprs. It then counts in how
 * many alternatives each leaf occurs and keeps the leaves that repeat and were seen with a
 * variable.
 */
package com.renrevia.match;

import com.renrevia.match.expression.IMLBefore;
import com.renrevia.match.expression.IMLCompoundExpression;
import com.renrevia.match.expression.IMLEnumeration;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.match.expression.IMLOr;

import gnu.trove.TObjectIntHashMap;
import gnu.trove.TObjectIntProcedure;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class MatcherUtil {
    public static Set suggestAllMatchesFor(IMLExpression expr) throws MatchException {
        expr = expr.expandVIL();
        final HashSet potentialOverlaps = new HashSet();
        expr.forEach(new IMLExpression.Procedure() {
            public IMLExpression execute(IMLExpression e) throws MatchException {
                if (e instanceof IMLOr)
                    potentialOverlaps.addAll(getNotFullyMatchingExprs((IMLOr) e));

                return null;
            }
        });

        return potentialOverlaps;
    }

    /**
     * A leaf counts as having a variable if it or any compound above it names a non-empty
     * variable: each child's variable-less leaves move into withVars when the current compound has
     * one, while leaves a child already placed in withVars stay there.
     */
    private static void getAtomicExprs(IMLExpression expr, Set withVars, Set withoutVars) {
        boolean hasVar = expr.getVariable() != null && !expr.getVariable().equals("");
        if (expr instanceof IMLCompoundExpression) {
            Set tempWithout = new HashSet();
            IMLCompoundExpression comp = (IMLCompoundExpression) expr;
            for (int i = 0; i < comp.size(); i++) {
                // Cleared for each child so that each child's leaves are routed only once.
                tempWithout.clear();
                getAtomicExprs(comp.getSubExpression(i), withVars, tempWithout);
                if (hasVar)
                    withVars.addAll(tempWithout);
                else
                    withoutVars.addAll(tempWithout);
            }
        }


        else
            if (hasVar)
                withVars.add(expr);
            else
                withoutVars.add(expr);
    }

    private static Set getNotFullyMatchingExprs(IMLOr expr) throws MatchException {

        // Each IMLBefore with sub-expressions is replaced by its first one and each IMLEnumeration
        // by its inner expression, so alternatives are compared by those parts.
        IMLOr simplifiedOr = (IMLOr) expr.map(new IMLExpression.Procedure() {
            public IMLExpression execute(IMLExpression e) {
                if (e instanceof IMLBefore && ((IMLBefore) e).size() > 0)
                    return ((IMLBefore) e).getSubExpression(0);
                else
                    if (e instanceof IMLEnumeration)
                        return ((IMLEnumeration) e).getExpression();
                    else
                        return e;
            }
        });

        final HashSet hasVar = new HashSet();
        TObjectIntHashMap counts = new TObjectIntHashMap();

        Set withVars = new HashSet();
        Set withoutVars = new HashSet();
        IMLExpression e;

        // Leaves are gathered into sets for each alternative, so a leaf repeated inside one
        // alternative adds only one to its count.
        for (int i = 0; i < simplifiedOr.size(); i++) {
            withVars.clear();
            withoutVars.clear();

            getAtomicExprs(simplifiedOr.getSubExpression(i), withVars, withoutVars);

            for (Iterator j = withVars.iterator(); j.hasNext();) {
                e = (IMLExpression) j.next();
                // hasVar spans all alternatives: a variable in any one of them qualifies the leaf.
                hasVar.add(e);
                if (counts.containsKey(e))
                    counts.increment(e);
                else
                    counts.put(e, 1);
            }

            for (Iterator j = withoutVars.iterator(); j.hasNext();) {
                e = (IMLExpression) j.next();
                if (counts.containsKey(e))
                    counts.increment(e);
                else
                    counts.put(e, 1);
            }
        }

        final Set overlaps = new HashSet();

        // Example: alternatives (x OR w)=#B and x give x a count of 2 with a variable, so x is
        // kept, while w counts 1 and is dropped.
        counts.forEachEntry(new TObjectIntProcedure() {
            public boolean execute(Object key, int count) {
                if (count > 1 && hasVar.contains(key))
                    overlaps.add(key);
                return true;
            }
        });

        return overlaps;
    }

    public static final void main(String[] args) throws Exception {
        String[] exprs = { "(((x IS foo) OR y OR z)=#A OR (x OR w)=#B)",
                "(((x=#A IS foo) OR y OR z) OR (x OR w)=#B)",
                "(((x IS foo)=#A OR y OR z) OR (x OR w)=#B)",
                "(((x IS foo) OR y OR z)=#A OR (x OR w))",
                "(((x IS foo) OR y OR z) OR (x OR w)=#B)",
                "(((x IS foo) OR y OR z) OR (x OR w))", };

        for (int i = 0; i < exprs.length; i++) {
            IMLExpression expr = IMLExpression.fromString(exprs[i]);
            System.out.println(expr + ": " + MatcherUtil.suggestAllMatchesFor(expr));

            System.out.println();
        }
    }
}

/*
 * Disjunction whose equality and hash ignore child order. On first request the children are split
 * once into two groups, shared by both getters. One is a group map keyed by word-form value, stem
 * value, synonym-set concept or "#"-prefixed label value, holding each child's variable. The other
 * is a list of every other child. Mapping rebuilds the node from the mapped children or returns
 * the skip marker. copy shares the cached split and the children with the new node.
 */
package com.renrevia.match.expression;

import com.renrevia.match.MatchException;
import com.renrevia.util.GroupMap;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/** Implements Or calculation as standard compound expression */
public class IMLOr extends IMLCompoundExpression {
    
    private static final long serialVersionUID = 8100L;
    private static class NoNullGroupMap extends GroupMap {
        private static final long serialVersionUID = 8100L;
        NoNullGroupMap(boolean weakref) {
            super(weakref);
        }
        public Object put(Object key, Object value) {
            // A null value skips super.put and returns get(key) instead, so that call adds no
            // entry; in init this covers every child that has no variable.
            if (value == null) {
                return (Collection) get(key);
            }
            return super.put(key, value);
        }
    }

    static {
        new String("$Id: IMLOr.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
    }

    /**
     * It is filled together with otherExpressions by init, and null means neither has been built
     * yet.
     */
    GroupMap basicExpressions = null;
    List otherExpressions = null;

    public IMLOr(List subExpressions) {
        super(IMLCompoundExpression.Operator.DISJUNCTION, subExpressions);
    }

    public GroupMap getBasicExpressions() throws MatchException {
        // Either getter builds both groups, so the other getter returns afterwards without
        // rebuilding.
        if (basicExpressions == null) {
            init();
        }
        return basicExpressions;
    }

    public List getOtherExpressions() throws MatchException {
        if (otherExpressions == null) {
            init();
        }
        return otherExpressions;
    }

    /** Splits the sub-expressions into basic expressions keyed by value and all others */
    private void init() throws MatchException {
        basicExpressions = new NoNullGroupMap(false);
        otherExpressions = new ArrayList();
        
        for (int i=0; i < subExpressions.size(); i++) {
            IMLExpression expr = (IMLExpression)subExpressions.get(i);
            String var = expr.getVariable();
            switch (expr.getType()) {
            case IMLExpressionType.WORDFORM:
                // The key is the child's value and the stored value is its variable; for example,
                // a word form run with variable v groups v under run.
                basicExpressions.put(((IMLWordForm)expr).getValue(), var);
                break;
            case IMLExpressionType.STEM:
                basicExpressions.put(((IMLStem)expr).getValue(), var);
                break;
            case IMLExpressionType.SYNSET:
                try {
                    Object o = ((IMLSynSet)expr).getConcept();
                    // A null concept, or a lookup that throws MatchException, leaves this child
                    // out of both groups.
                    if (o != null) {
                        basicExpressions.put(o, var);
                    }
                } catch (MatchException e) { }
                break;
            case IMLExpressionType.OPENCLASS:
                try {
                    Object o = ((IMLOpenClass)expr).getSynSet().getConcept();
                    if (o != null) {
                        basicExpressions.put(o, var);
                    }
                } catch (MatchException e) { }
                break;
            case IMLExpressionType.LABEL:
                // The "#" prefix keeps a label key apart from a word-form or stem key with the
                // same text.
                basicExpressions.put("#" + ((IMLLabel)expr).getValue(), var);
                break;
            default:
                // Every child type not listed above, including compound expressions, lands here
                // unchanged.
                otherExpressions.add(expr);
                break;
            }
        }
    }
    
    public IMLExpression map(IMLExpression.Procedure proc) throws MatchException {
        List args = mapSubExpressions(proc, false);
        // If mapping removes the children, the whole disjunction maps to null.
        if (args == null) {
            return null;
        }
        if (skipArgs(args)) {
            return IMLMapSkip.SKIP;
        }
        IMLExpression iml = new IMLOr(args);
        if (variable != null) {
            iml.setVar(variable);
        }
        return proc.execute(iml);
    }

    void getAtLeastOnes(Set set, boolean inOr) {
        // Inside another OR, the children add their entries straight into the caller's set.
        if (inOr) {
            for (int i = 0; i < subExpressions.size(); i++) {
                getSubExpression(i).getAtLeastOnes(set, inOr);
            }
        } else {
            // At top level, the children's entries are gathered into one nested set, which is
            // added as a single element so the caller receives the alternatives as one group.
            Set nested = new THashSet();
            for (int i = 0; i < subExpressions.size(); i++) {
                getSubExpression(i).getAtLeastOnes(nested, true);
            }
            set.add(nested);
        }
    }

    public int rehash() {
        hashCode = rehashOrderIndependent();
        return hashCode;
    }

    public boolean equals(Object other) {
        return equalsOrderIndependent(other);
    }

    public int getType() {
        return IMLExpressionType.OR;
    }

    public boolean prefix() {
        return false;
    }

    public IMLExpression copy() {
        // The child list and the cached groups are shared with the new node, not copied.
        IMLOr expr = new IMLOr(subExpressions);
        expr.containsAssignment = containsAssignment;
        expr.variable = variable;
        expr.minSize = minSize;
        expr.maxSize = maxSize;
        expr.basicExpressions = basicExpressions;
        expr.otherExpressions = otherExpressions;
        return expr;
    }
}

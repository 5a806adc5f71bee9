/*
 * Wraps a synonym set as a leaf that matches at least one position and has no upper bound.
 * Collection ID changes are pushed down to the wrapped set. Equality needs both the set and the
 * collection ID to match, and forEach visits this node before the set. Mapping maps the set first
 * and rewraps the result only when it is still a synonym set.
 */
package com.renrevia.match.expression;

import com.renrevia.log.ILogConstants;
import com.renrevia.match.MatchException;
import com.renrevia.util.HashUtil;

import java.util.Set;

public class IMLOpenClass extends IMLExpression implements ILogConstants  {
    
    private static final long serialVersionUID = 8100L;
    static {
        new String("$Id: IMLOpenClass.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
    }

    /**
     * It shares its collection ID with this node through setCollectionID.
     */
    IMLSynSet _synset;

    public IMLOpenClass(IMLSynSet _synset) {
        super();
        this._synset = _synset;
    }

    public void setCollectionID(int collectionID) {
        super.setCollectionID(collectionID);
        _synset.setCollectionID(collectionID);
    }
    
    public IMLSynSet getSynSet() {
        return _synset;
    }

    void getRequired(Set set) {
        // The open class is always counted as one required term, not broken into the set's
        // members.
        set.add(this);
    }
    void getAtLeastOnes(Set set, boolean inOr) {
        // It is added only when the caller is already inside an OR.
        if (inOr) {
            set.add(this);
        }
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return (other instanceof IMLOpenClass &&
                ((IMLOpenClass)other)._synset.equals(this._synset) &&
                ((IMLExpression)other).collectionID == this.collectionID);
    }

    public int rehash() {
        int hash = super.rehash();
        hash = HashUtil.hash(hash, _synset);
        hashCode = hash;
        return hash;
    }

    public IMLExpression map(IMLExpression.Procedure proc) throws MatchException {
        IMLExpression expr = _synset.map(proc);
        if (expr == null) {
            return null;
        }
        // When mapping turned the set into some other expression, that result is returned as is:
        // the open-class wrapper and its variable are dropped, and proc.execute is not called
        // again.
        if (expr instanceof IMLSynSet) {
            IMLOpenClass openclass = new IMLOpenClass((IMLSynSet)expr);
            if (variable != null) {
                 openclass.setVar(variable);
            }
            return proc.execute(openclass);
        }
        return expr;
    }

    public void forEach(IMLExpression.Procedure proc) throws MatchException {
        // This is a pre-order walk: this node first, then the wrapped set.
        proc.execute(this);
        _synset.forEach(proc);
    }

    public int getType() {
        return IMLExpressionType.OPENCLASS;
    }

    public int getMinSize(int docLength) {
        return 1;
    }

    public int getMaxSize(int docLength) {
        // Integer.MAX_VALUE marks an unbounded span.
        return Integer.MAX_VALUE;
    }

    public String toString() {
        return "OPENCLASS(" + _synset + ")" + getSuffix();
    }

    /** Parses an open class with a variable assignment.  Used for testing. */
    public static void main(String [] args) throws Exception {
        System.out.println(IMLExpression.fromString("OPENCLASS(<foo.bar.baz>)=#foo"));
    }

}

/*
 * Represents a named leaf in a match expression tree that always spans exactly one position,
 * whatever the document length. Equality and hashing depend only on the name, and mapping hands
 * this same instance, not a copy, to the procedure.
 */
package com.renrevia.match.expression;

import com.renrevia.match.MatchException;

public class IMLMeta extends IMLExpression {
    
    private static final long serialVersionUID = 8100L;
    /**
     * Must be non-null before rehash or equals is called, since both dereference it.
     */
    private String name = null;

    public IMLMeta(String name) {
        this.name = name;
    }

    public IMLExpression map(IMLExpression.Procedure proc) throws MatchException {
        return proc.execute(this);
    }

    public int getType() {
        return IMLExpressionType.META;
    }

    public int getMaxSize(int docLength) {
        return 1;
    }

    public int getMinSize(int docLength) { 
        return 1;
    }

    public String getName() {
        return name;
    }

    public int rehash() {
        hashCode = name.hashCode();
        return hashCode;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof IMLMeta) {
            return name.equals(((IMLMeta)o).getName());
        } else {
            return false;
        }
    }

    public String toString() {
        return "META(\"" + name + "\")";
    }
}

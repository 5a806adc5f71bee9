/*
 * BEGIN marker expression with no sub-expressions. Its minimum and maximum sizes are 0 for any
 * argument, and every instance equals every other. map passes this same instance to the procedure
 * without copying it.
 */
package com.renrevia.match.expression;

import com.renrevia.match.MatchException;

/**************************************************************
 * This class represents a 'BEGIN' expression
 */
public class IMLBegin extends IMLExpression {
    static {
        new String("$Id: IMLBegin.java 42649 2012-06-18 16:26:55Z dev@example.com $");
    }

    private static final long serialVersionUID = 8100L;

    public IMLBegin() {}

    public String toString() {
        return "BEGIN";
    }

    public IMLExpression map(IMLExpression.Procedure proc) throws MatchException {
        return proc.execute(this);
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        return (other instanceof IMLBegin);
    }
    
    public int getType() {
        return IMLExpressionType.BEGIN;
    }

	@Override
	public int getMinSize(int docConvert) {
		return 0;
	}

	@Override
	public int getMaxSize(int docConvert) {
		return 0;
	}
}

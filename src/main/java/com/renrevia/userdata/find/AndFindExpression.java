package com.renrevia.userdata.find;

import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;

import java.util.List;

/**
 * An AndFindExpression requires that every one of its sub-expressions are true.
 */
public class AndFindExpression extends CompoundFindExpression {
    static {
        String s = new String("$Id: AndFindExpression.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $");
    }

    /**
     * Construct the expression with a list of FindExpressions.
     *
     * @param subExpressions the expressions to be and-ed together.
     */
    public AndFindExpression(List subExpressions) {
        super(subExpressions);
    }

    /**
     * Construct the expression with an empty list of sub-expressions.
     */
    public AndFindExpression() {
        super();
    }

    /**
     * Returns false at the first sub-expression that fails, so later ones are never evaluated; an
     * empty list matches every object.
     */
    public boolean matches(UserDataObject o) throws UserDataException {
        for (int i = 0; i < _subExpressions.size(); i++) {
            // Every element must be a FindExpression; anything else added to the list fails here
            // with a ClassCastException.
            FindExpression e = (FindExpression) _subExpressions.get(i);
            if (!e.matches(o)) {
                return false;
            }
        }
        return true;
    }

    protected String getSymbol() {
        return "and";
    }
}

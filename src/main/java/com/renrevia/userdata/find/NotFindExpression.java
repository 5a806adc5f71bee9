package com.renrevia.userdata.find;

import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;

/**
 * A NotFindExpression is constructed with another FindExpression.
 * This can be any find expressions, including AtomicFindExpressions and other
 * compound expressions.  The expression evaluates as the logical negation
 * of the provided sub-expression.
 */
public class NotFindExpression implements FindExpression {
    private FindExpression _expression;

    static {
        String s = new String("$Id: NotFindExpression.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $");
    }

    /**
     * Construct the expression with a FindExpression.
     *
     * @param expression the expression to be negated.
     */
    public NotFindExpression(FindExpression expression) {
        _expression = expression;
    }

    public boolean matches(UserDataObject o) throws UserDataException {
        return !_expression.matches(o);
    }

    public String toString() {
        return "not " + _expression;
    }

    public Object visit(Visitor visitor) {
        // The child result is passed directly, not wrapped in a list, so visitors must handle both
        // forms.
        return visitor.execute(this, _expression.visit(visitor));
    }
}

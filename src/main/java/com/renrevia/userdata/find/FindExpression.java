package com.renrevia.userdata.find;

import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;

/**
 * A FindExpression contains a boolean logical expression that can be evaluated
 * for a given UserDataObject.
 */
public interface FindExpression {

    /**
     * Returns true if and only if object makes expression true.
     *
     * @param o a UserDataObject against which the expression is to be tested.
     * @return true if and only if the object makes the expression true.
     * @throws UserDataException if there is an error evaluating the expression
     */
    boolean matches(UserDataObject o) throws UserDataException;

    interface Visitor {
        /**
         * For leaf nodes data is null, for compound nodes it is the list of child results, and for
         * NOT it is the single child result.
         */
        Object execute(FindExpression expr, Object data);
    }

    /**
     * Visits post-order: children are visited before execute is called for this node.
     */
    Object visit(Visitor visitor);
}

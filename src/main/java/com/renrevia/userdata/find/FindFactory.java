package com.renrevia.userdata.find;

import com.renrevia.userdata.UserDataException;

import java.util.ArrayList;

/**
 * FindFactory has factory methods for atomic find expressions and simple
 * compound find expressions which can be used as terms in a compound
 * find expression.
 */
public class FindFactory {
    static {
        String s = new String("$Id: FindFactory.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $");
    }

    /**
     * Constructs a target find expression.
     * <p><b>Example:</b>
     * <code>
     * FindFactory.atom(DomainAttributes.NAME, Operator.EQUALS, "dog");
     * </code>
     * <p>This expression searches for all objects whose <em>name</em> attribute
     * equals <em>dog</em>.
     *
     * @param attribute the attribute to be examined
     * @param operator  the operation to be performed
     * @param testValue the value to be compared
     * @throws UserDataException if operator does not accept the type of the testValue parameter
     * @see Operator
     * @see UserDataAttribute
     */
    public static FindExpression atom(UserDataAttribute attribute, Operator operator, Object testValue) throws UserDataException {
        return new AtomicFindExpression(attribute, operator, testValue);
    }

    /**
     * Constructs a FindExpression that is true if both a and b are true.
     *
     * @param a an expression to be tested
     * @param b an expression to be tested
     */
    public static FindExpression and(FindExpression a, FindExpression b) {
        // The list is sized for exactly the two operands; either operand may itself be compound,
        // so deeper trees are built by nesting calls.
        ArrayList l = new ArrayList(2);
        l.add(a);
        l.add(b);
        return new AndFindExpression(l);
    }

    /**
     * Constructs a FindExpression that is true if a or b is true.
     *
     * @param a an expression to be tested
     * @param b an expression to be tested
     */
    public static FindExpression or(FindExpression a, FindExpression b) {
        ArrayList l = new ArrayList(2);
        l.add(a);
        l.add(b);
        return new OrFindExpression(l);
    }
}

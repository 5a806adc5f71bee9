package com.renrevia.userdata.find;

import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;

/**
 * An AtomicFindExpression is constructed with an attribute, an operator, and
 * a comparison value.
 * <p/>
 * <p>The matches method compares the test value with the value of the attribute
 * in a supplied object.</p>
 *
 * @see Operator
 */
public class AtomicFindExpression implements FindExpression {
    private UserDataAttribute _attribute;
    private Operator _operator;
    private Object _testValue;
    private Object _operatorTestValue;

    static {
        String s = new String("$Id: AtomicFindExpression.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $");
    }

    /**
     * Constructs a target find expression.
     * <p><b>Example:</b>
     * <code>
     * new AtomicFindExpression(DomainAttributes.NAME, Operator.EQUALS, "dog");
     * </code>
     * <p>This expression searches for all objects whose <em>name</em> attribute
     * equals <em>dog</em>.</p>
     *
     * @param attribute the attribute to be examined
     * @param operator  the operation to be performed
     * @param testValue the value to be compared
     * @throws UserDataException if operator does not accept the type of the testValue parameter
     * @see Operator
     * @see UserDataAttribute
     */
    public AtomicFindExpression(UserDataAttribute attribute, Operator operator, Object testValue) throws UserDataException {
        // A null test value is passed straight to the operator; if it is rejected, the message
        // building calls getClass on null and throws a NullPointerException instead.
        if (!operator.isValid(testValue)) {
            throw new UserDataException("Problem creating FindExpression: Operator '" + operator + "' does not accept type " + testValue.getClass());
        }
        _attribute = attribute;
        _operator = operator;
        _testValue = testValue;
        // The converted value is computed once here and reused by every matches call, while the
        // raw value is kept for toString and getValue.
        _operatorTestValue = operator.convertTestValue(_testValue);
    }

    public boolean matches(UserDataObject o) throws UserDataException {
        // The object's value for the attribute is compared against the pre-converted test value,
        // not the raw one.
        return _operator.matches(o.getAttributeValue(_attribute), _operatorTestValue);
    }

    public String toString() {
        // The leading empty string forces string concatenation; the three parts are joined with no
        // separators.
        return "" + _attribute + _operator + _testValue;
    }

    public Object visit(Visitor visitor) {
        // Atomic expressions are leaves, so the visitor always receives null as its data.
        return visitor.execute(this, null);
    }

    /**
     * returns the query's attribute
     *
     * @return the query's attribute
     */
    public UserDataAttribute getAttribute() {
        return _attribute;
    }

    /**
     * returns the query's operator
     *
     * @return the query's operator
     */
    public Operator getOperator() {
        return _operator;
    }

    /**
     * returns the query's value
     *
     * @return the query's value
     */
    public Object getValue() {
        return _testValue;
    }

    /**
     * returns the query's test value for the operator in the form necessary for performing a search query
     *
     * @return the query's test value for the operator
     */
    public Object getOperatorTestValue() {
        return _operatorTestValue;
    }
}

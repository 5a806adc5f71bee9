package com.renrevia.dictionary.rules.bizrules;

import com.renrevia.infra.Execution;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.preference.Preference;
import com.renrevia.preference.PreferenceService;
import com.renrevia.preference.PreferenceValue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A comparison such as (&lt; date:today date:2012-06-18) or (= customer_level "gold"). Each
 * operand is a {@link ComparableValue} or a String naming a preference; at evaluation a
 * preference is read for the current user and converted to the type of the typed operand. The
 * first typed operand decides how the operator is applied.
 */
public class ComparisonCondition extends Condition
{
    private static final long serialVersionUID = 8100L;

    public ComparisonCondition(String operator) {
        super(operator);
    }

    /** The first typed operand, which decides the type of the comparison. */
    public ComparableValue getTypedOperand() {
        for (int i = 0; i < size(); i++) {
            // Operands before the first typed one are preference names.
            if (get(i) instanceof ComparableValue) return (ComparableValue) get(i);
        }
        return null;
    }

    public boolean evaluate() throws BizRuleException {
        // A condition made only of preference names cannot be evaluated, because no operand gives
        // the type.
        ComparableValue type = getTypedOperand();
        if (type == null)
            throw new BizRuleException("Business condition " + this + " has no value to compare with");
        List values = new ArrayList(size());
        for (int i = 0; i < size(); i++) {
            Object o = get(i);
            if (o instanceof ComparableValue) {
                ((ComparableValue) o).resetDynamicValue();
                values.add(o);
            } else {
                // Every untyped operand is cast to String as a preference name; null results stay
                // in the list in operand order.
                values.add(resolve((String) o, type));
            }
        }
        return type.evaluate(getName(), values);
    }

    /**
     * The value of the preference for the current user as a value of the same class as type, or
     * null when the preference is unknown or has no value.
     */
    private static ComparableValue resolve(String symbol, ComparableValue type) throws BizRuleException {
        PreferenceService ps;
        try {
            ps = Execution.context().preferences();
        } catch (TransportException e) {
            throw new BizRuleException("Preferences are not available", e);
        }
        Preference p = ps.getPreference(symbol);
        // An unknown preference or one without a value becomes a null operand for evaluate.
        if (p == null) return null;
        PreferenceValue pv = ps.getPreferenceValue(p);
        if (pv == null) return null;
        // A new instance of the typed operand's class, so the preference is compared under the
        // same rules.
        ComparableValue cv = ComparableValueFactory.newInstance(type.getClass());
        cv.setSymbolicValue(symbol);
        Object code = pv.getCode();
        // Dates and numbers are stored without parsing; any other code falls back to the
        // preference's string.
        if (code instanceof Date || code instanceof Number) {
            cv.setValue(code);
        } else if (pv.getString() != null) {
            cv.setValue(pv.getString());
        } else {
            return null;
        }
        return cv;
    }
}

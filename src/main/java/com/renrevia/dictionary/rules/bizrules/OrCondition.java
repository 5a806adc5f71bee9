/*
 * The "or" node of a parsed business condition.
 */
package com.renrevia.dictionary.rules.bizrules;

import java.util.Iterator;

/**
 * The "or" form: true when any sub-condition is true.
 */
public class OrCondition extends Condition
{
    private static final long serialVersionUID = 8100L;

    public static final String OR = "or";

    public OrCondition() {
        super(OR);
    }

    /**
     * Stops at the first true child, so later children are not evaluated. With no children it is
     * false, unlike the empty "and".
     */
    public boolean evaluate() throws BizRuleException {
        for (Iterator i = iterator(); i.hasNext(); ) {
            if (((Condition) i.next()).evaluate()) return true;
        }
        return false;
    }
}

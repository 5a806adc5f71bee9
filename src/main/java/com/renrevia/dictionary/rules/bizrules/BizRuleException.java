package com.renrevia.dictionary.rules.bizrules;

import com.renrevia.infra.RenreviaException;

/**
 * A business condition could not be parsed, resolved or evaluated.
 */
public class BizRuleException extends RenreviaException
{
    private static final long serialVersionUID = 8100L;

    public BizRuleException(String msg) {
        super(msg);
    }

    public BizRuleException(String msg, Throwable t) {
        // The cause is kept, so the original failure stays in the chain.
        super(msg, t);
    }

    public BizRuleException(Throwable t) {
        super(t);
    }
}

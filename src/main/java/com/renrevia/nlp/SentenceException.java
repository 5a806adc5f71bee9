/*
 * Base exception for sentence processing. Each constructor passes its message id, arguments and
 * cause straight through to RenreviaException and adds no state of its own.
 */
package com.renrevia.nlp;

import com.renrevia.infra.RenreviaException;

public class SentenceException extends RenreviaException {
    private static final long serialVersionUID = 8100L;

    public SentenceException(String id, Object[] args, Throwable t) {
        super(id, args, t);
    }

    public SentenceException(String id, Object[] args) {
        super(id, args);
    }

    public SentenceException(String id, Throwable t) {
        super(id, t);
    }

    public SentenceException(String id) {
        super(id);
    }

    public SentenceException(Throwable t) {
        super(t);
    }

}

/*
 * Signals that a sentence configuration could not be built; every constructor uses the
 * SENTENCE_CONFIG_EXCEPTION id, with arguments, a cause, or both.
 */
package com.renrevia.nlp;

public class SentenceConfigException extends SentenceException {
    private static final long serialVersionUID = 8100L;
    
    public SentenceConfigException(Throwable ce) {
        super("SENTENCE_CONFIG_EXCEPTION", ce);
    }

    public SentenceConfigException(Object[] args) {
        super("SENTENCE_CONFIG_EXCEPTION", args);
    }

    public SentenceConfigException(Object[] args, Throwable ce) {
        super("SENTENCE_CONFIG_EXCEPTION", args, ce);
    }
}

/*
 * Exception for dictionary failures that carries a disposition from RenreviaException. Every
 * constructor sets TRANSACTION, meaning a resubmit may succeed, except the last one, where the
 * caller chooses the disposition, for example APPLICATION.
 */
package com.renrevia.dictionary;

import com.renrevia.infra.RenreviaException;

/**
 * Dictionary Exception
 */
public class DictionaryException extends RenreviaException {


	private static final long serialVersionUID = 8100L;

	/** Exception in transaction - probably can be fixed with a resubmit */
    public static final int TRANSACTION = 1;

    /** problem is with application - needs analysis by developer */
    public static final int APPLICATION = 3;

    public DictionaryException(String msg) {
        super(msg);
        setDisposition(TRANSACTION);
    }

    public DictionaryException(String msg, Throwable t) {
        super(msg, t);
        setDisposition(TRANSACTION);
    }

    public DictionaryException(Throwable t) {
        super(t);
        setDisposition(TRANSACTION);
    }

    public DictionaryException(String msg, Object[] args) {
        super(msg, args);
        setDisposition(TRANSACTION);
    }

    public DictionaryException(String msg, Object[] args, Throwable cause) {
        super(msg, args, cause);
        setDisposition(TRANSACTION);
    }

    /**
     * The single string argument is wrapped in a one-element array, so it reaches the same
     * superclass constructor as an Object[] of length one.
     */
    public DictionaryException(String msg, String oneStringArgs) {
        super(msg, new Object[] {oneStringArgs});
        setDisposition(TRANSACTION);
    }

    public DictionaryException(String msg, String oneStringArgs, Throwable cause) {
        super(msg, new Object[] {oneStringArgs}, cause);
        setDisposition(TRANSACTION);
    }

    /**
     * Only this constructor takes a disposition; passing APPLICATION (3) marks the problem for
     * developer analysis instead of a resubmit.
     */
    public DictionaryException(String msg, String oneStringArgs, Throwable cause, int severity) {
        super(msg, new Object[] {oneStringArgs}, cause);
        setDisposition(severity);
    }
}

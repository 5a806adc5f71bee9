/*
 * Exception type for evaluator actions; the two message-bundle constructors set the TRANSACTION
 * disposition.
 */
package com.renrevia.evaluator;

import com.renrevia.infra.RenreviaException;

public class ActionException extends RenreviaException {

    private static final long serialVersionUID = 8100L;

    public static final int TRANSACTION = 1;

    /**
     * This cause-only constructor never calls setDisposition, so the disposition stays at the
     * parent's default.
     */
    public ActionException(Throwable cause) {
        super(cause);
    }

    public ActionException(String bundleid, Object[] params) {
        super(bundleid, params);
        setDisposition(TRANSACTION);
    }

    public ActionException(String bundleid, Object[] params, Throwable cause) {
        super(bundleid, params, cause);
        setDisposition(TRANSACTION);
    }
}

/*
 * Exception carrying a message plus a reason Throwable, which starts as a placeholder Exception
 * and is returned by getReason.
 */
package com.renrevia.infra;

class ReasonException extends RenreviaException {
    private static final long serialVersionUID = 8100L;

    public Throwable reason = new Exception("reason");

    public ReasonException(String x) {
        super(x);
    }

    public Throwable getReason() {
        return reason;
    }
}

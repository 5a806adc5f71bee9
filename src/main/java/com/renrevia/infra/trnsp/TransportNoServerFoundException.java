/*
 * Signals that no server was found, always under one fixed message id, with optional
 * caller-supplied arguments and cause.
 */
package com.renrevia.infra.trnsp;

public class TransportNoServerFoundException extends TransportException {
    private static final long serialVersionUID = 8100L;

    static {
        new String("$Id: TransportNoServerFoundException.java 42649 2012-06-18 16:26:55Z builder@vendor.example $");
    }

    public TransportNoServerFoundException() {
        super("TRANSPORT_NO_SERVER_FOUND");
    }

    /**
     * Args pass through unchanged; their order is up to the caller.
     */
    public TransportNoServerFoundException(Object[] args) {
        super("TRANSPORT_NO_SERVER_FOUND", args);
    }

    public TransportNoServerFoundException(Object[] args, Throwable t) {
        super("TRANSPORT_NO_SERVER_FOUND", args, t);
    }
}

package com.renrevia.query.distributed.transport;

import com.renrevia.infra.RenreviaException;

/**
 * Base exception class for errors associated with the com.renrevia.query distributed package.
 */
public class QueryException extends RenreviaException {
    /**
     * A fixed serialVersionUID keeps serialized instances readable across builds.
     */
    private static final long serialVersionUID = 8100L;

    /**
     * Creates a new QueryException for the given cause.
     *
     * @param cause the throwable that caused this exception
     */
    public QueryException(Throwable cause) {
        // Each constructor passes its arguments to RenreviaException unchanged. The id names a
        // message resource, and args holds the values used to format that message.
        super(cause);
    }

    /**
     * Creates a new QueryException for the given id.
     *
     * @param id an <code>String</code> containing the
     *           resource id of the message for this exception
     */
    public QueryException(String id) {
        super(id);
    }

    /**
     * Creates a new QueryException for the given id and parameters.
     *
     * @param id   an <code>String</code> containing the
     *             resource id of the message for this exception
     * @param args an <code>Object[]</code> including all of the parameters necessary to format the message for this exception
     */
    public QueryException(String id, Object[] args) {
        super(id, args);
    }

    /**
     * Creates a new QueryException for the given id and throwable.
     *
     * @param id    an <code>String</code> containing the
     *              resource id of the message for this exception
     * @param cause an <code>Throwable</code> containing the throwable that caused this exception
     */
    public QueryException(String id, Throwable cause) {
        super(id, cause);
    }

    /**
     * Creates a new QueryException for the given id, parameters and throwable.
     *
     * @param id    an <code>String</code> containing the
     *              resource id of the message for this exception
     * @param args  an <code>Object[]</code> including all of the parameters necessary to format the message for this exception
     * @param cause an <code>Throwable</code> containing the throwable that caused this exception
     */
    public QueryException(String id, Object[] args, Throwable cause) {
        super(id, args, cause);
    }

    /**
     * Creates a new QueryException for the given id, parameters and disposition.
     *
     * @param id          an <code>String</code> containing the
     *                    resource id of the message for this exception
     * @param args        an <code>Object[]</code> including all of the parameters necessary to format the message for this exception
     * @param disposition an <code>int</code> containing the error disposition
     */
    public QueryException(String id, Object[] args, int disposition) {
        // The disposition is passed through unchanged, so whoever catches the exception can decide
        // how to handle it based on that value.
        super(id, args, disposition);
    }

    /**
     * Creates a new QueryException for the given id, parameters, throwable and disposition.
     *
     * @param id          an <code>String</code> containing the
     *                    resource id of the message for this exception
     * @param args        an <code>Object[]</code> including all of the parameters necessary to format the message for this exception
     * @param cause       an <code>Throwable</code> containing the throwable that caused this exception
     * @param disposition an <code>int</code> containing the error disposition
     */
    public QueryException(String id, Object[] args, Throwable cause, int disposition) {
        super(id, args, cause, disposition);
    }
}

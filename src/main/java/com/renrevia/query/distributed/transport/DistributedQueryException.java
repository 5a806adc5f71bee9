package com.renrevia.query.distributed.transport;

import com.renrevia.infra.RenreviaException;

/**
 * Signals a failure in distributed query processing.
 */
public class DistributedQueryException
        extends RenreviaException
{
    /**
     * A fixed serial version keeps serialized instances compatible across builds.
     */
    private static final long serialVersionUID = 8100L;

    /** Manufactures an exception from a client-provided throwable.
     * @param cause the exception cause.
     **/
    public DistributedQueryException(Throwable cause) {
        super(cause);
    }

    /** Manufactures an exception with a given key.
     * @param id message and configurable key.
     **/
    public DistributedQueryException(String id) {
        // The id serves as both the message key and the configurable key.
        super(id);
    }

    /** Manufactures an exception from the given id.
     * @param id the message id.
     * @param args message arguments.
     **/
    public DistributedQueryException(String id, Object [] args) {
        super(id, args);
    }

    /** Manufactures an exception from the given id.
     * @param id the message id.
     * @param cause the exception cause.
     **/
    public DistributedQueryException(String id, Throwable cause) {
        super(id, cause);
    }

    /** Manufactures an exception from the given id.
     * @param id the message id.
     * @param args message arguments.
     * @param cause the exception cause.
     **/
    public DistributedQueryException(String id, Object [] args, Throwable cause) {
        super(id, args, cause);
    }

    /** Manufactures an exception from the given id.
     * @param id the message id.
     * @param args message arguments.
     * @param disposition the exception disposition.
     **/
    public DistributedQueryException(String id, Object [] args, int disposition) {
        // The disposition value is passed unchanged to the base exception.
        super(id, args, disposition);
    }

    /** Manufactures an exception from the given id.
     * @param id the message id.
     * @param args message arguments.
     * @param cause the exception cause.
     * @param disposition the exception disposition.
     **/
    public DistributedQueryException(String id, Object [] args,
                                     Throwable cause, int disposition) {
        super(id, args, cause, disposition);
    }
}

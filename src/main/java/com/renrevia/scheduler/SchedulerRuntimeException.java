/*
 * Scheduler-specific unchecked exception whose constructors each forward a message id, an optional
 * argument array and an optional cause unchanged to the parent runtime exception.
 */
package com.renrevia.scheduler;

import com.renrevia.infra.RenreviaRuntimeException;

/**
 * <b>Title:</b> SchedulerRuntimeException.java<br>
 * <b>Description:</b> This class is to be thrown and caught by the caller.<br>
 */
public class SchedulerRuntimeException extends RenreviaRuntimeException
{
    /**
     * A fixed value keeps serialized instances compatible while the class is unchanged.
     */
    private static final long serialVersionUID = 8100L;

    static
    {
        new String("$Id: SchedulerRuntimeException.java 42649 2012-06-18 16:26:55Z developer@mail.example $");
    }

    public SchedulerRuntimeException(final String id)
    {
        super(id);
    }

    public SchedulerRuntimeException(final String id, final Throwable t)
    {
        super(id, t);
    }

    public SchedulerRuntimeException(final Throwable t)
    {
        super(t);
    }

    /**
     * The args are handed to the parent together with the id, as given.
     */
    public SchedulerRuntimeException(final String id, final Object[] args)
    {
        super(id, args);
    }

    public SchedulerRuntimeException(final String id, final Object[] args, Throwable cause)
    {
        super(id, args, cause);
    }
}

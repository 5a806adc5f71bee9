/*
 * Thrown by the scheduler proxy when a call is refused after shutdown or its waiting caller is
 * interrupted.
 */
package com.renrevia.scheduler;

import com.renrevia.infra.RenreviaException;

public class SchedulerShutdownException extends RenreviaException
{
    private static final long serialVersionUID = 8100L;
    static { new String("$Id: SchedulerShutdownException.java 42649 2012-06-18 16:26:55Z builder@vcs.example $"); }

    public SchedulerShutdownException()
    {
        super("SCHEDULER_ALREADY_SHUTDOWN");
    }
}

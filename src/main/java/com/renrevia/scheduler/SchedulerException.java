/*
 * Gives the scheduler its exception type, which passes an id, optional message arguments and an
 * optional cause up to RenreviaException. It also defines id constants for class loading,
 * instantiation, incompatible classes and task initialization, execution, interruption and
 * invalid-option failures.
 */
package com.renrevia.scheduler;

import com.renrevia.infra.RenreviaException;

public class SchedulerException extends RenreviaException {

    static {
        new String("$Id: SchedulerException.java 42649 2012-06-18 16:26:55Z dev.user@corp.example $");
    }

    private static final long serialVersionUID = 8100L;

    /**
     * Each constant's value is its own name, so the id handed to the constructors is exactly the
     * constant's text.
     */
    public static final String CLASS_NOT_FOUND = "CLASS_NOT_FOUND";
    public static final String INSTANTIATION_EXCEPTION = "INSTANTIATION_EXCEPTION";
    public static final String INCOMPATIBLE_CLASS = "INCOMPATIBLE_CLASS";
    public static final String TASK_INIT_EXCEPTION = "TASK_INIT_EXCEPTION";
    public static final String TASK_EXEC_EXCEPTION = "TASK_EXEC_EXCEPTION";
    public static final String TASK_INTERRUPTED = "TASK_INTERRUPTED";
    public static final String TASK_INVALID_OPTIONS = "TASK_INVALID_OPTIONS";
    
    public SchedulerException(String id) {
        super(id);
    }
    
    public SchedulerException(String id, Throwable t) {
        super(id, t);
    }
    
    /**
     * Carries only a cause, with no id or arguments.
     */
    public SchedulerException(Throwable t) {
        super(t);
    }

    /**
     * The args fill in the message for the given id. The cause, when given, is passed up to
     * RenreviaException unchanged.
     */
    public SchedulerException(String id, Object[] args) {
        super(id, args);
    }
    
    public SchedulerException(String id, Object[] args, Throwable cause) {
        super(id, args, cause);
    }
}

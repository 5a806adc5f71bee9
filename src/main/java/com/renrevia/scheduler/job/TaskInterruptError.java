package com.renrevia.scheduler.job;

import com.renrevia.event.EventInstance;
import com.renrevia.infra.RenreviaError;

/**
 * Error signalling that a task was interrupted.
 */
public class TaskInterruptError extends RenreviaError {
	private static final long serialVersionUID = 8100L;

	static {
        String versionString = "$Id: TaskInterruptError.java 42649 2012-06-18 16:26:55Z builder@vcs.example $";
        versionString = versionString; // to get rid of compiler warnings
    }

	/**
	 * Carries the event describing the interruption along with its cause.
	 */
	public TaskInterruptError(EventInstance eventInstance, Throwable cause) {
        super(eventInstance, cause);
    }

    public TaskInterruptError() {
        super();
    }

}

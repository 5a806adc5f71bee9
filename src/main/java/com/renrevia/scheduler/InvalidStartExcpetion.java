/*
 * A SchedulerException subtype built only from a message id passed to its superclass.
 */
package com.renrevia.scheduler;

public class InvalidStartExcpetion extends SchedulerException {

    private static final long serialVersionUID = 8100L;

    public InvalidStartExcpetion(String messageId) {
        super(messageId);
    }
}

package com.renrevia.scheduler;

/**
 * Service for controlling and viewing the status of tasks.
 */
public interface SchedulerService extends AsynchronousSchedulerService,
    SynchronousSchedulerService
{

}

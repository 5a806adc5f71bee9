/*
 * Serializable contract for a task: run gets a status object and string arguments, and
 * getTaskOptions declares the command-line options it accepts.
 */
package com.renrevia.scheduler.job;

import java.io.Serializable;

import org.apache.commons.cli.Options;

public interface ITaskRunner extends Serializable
{
	public void run(TaskStatus taskStatus, String[] taskArgs) throws Exception;
	public Options getTaskOptions();
}

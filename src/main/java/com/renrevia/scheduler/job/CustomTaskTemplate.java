package com.renrevia.scheduler.job;

import com.renrevia.log.ILogConstants;

import org.apache.commons.cli.Options;

/**
 * Template for a custom scheduler task; it reports success or failure through the given TaskStatus
 * and declares no options.
 */
public class CustomTaskTemplate implements ITaskRunner, ILogConstants
{
	private static final long serialVersionUID = 8100;

	@Override
	public void run(TaskStatus status, String[] taskArgs) throws Exception {
		// Stays true unless task logic sets it false, so an unchanged template always reports
		// success.
		boolean success = true;
		
		//TODO your task logic here
		
		if (success) {
			status.setSuccess();
		} else {
			status.setFailed();
		}
	}

	@Override
	public Options getTaskOptions() {
		Options opts = new Options();
		
        //add options for custom task here if needed
		return opts;
	}


}

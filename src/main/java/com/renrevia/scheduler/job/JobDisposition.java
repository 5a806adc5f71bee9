package com.renrevia.scheduler.job;

import com.renrevia.util.IQEnum;

import java.io.Serializable;

/**
 * Enumeration of job states; the values here are registered once through IQEnum.
 */
public class JobDisposition extends IQEnum implements Serializable
{
	private static final long serialVersionUID = 8100;
	static
	{
		String version = new String("$Id: JobDisposition.java 42649 2012-06-18 16:26:55Z dev.user@scm.example $");
	}

	/** 
	 * all job disposition that are determined based on the environment, if the job is active and whether
	 * the job has ran before and if it did have the recurring time and time type
	 */
	public static final JobDisposition RUNNING = add("Running");
	public static final JobDisposition MISSED = add("Schedule Missed");
	public static final JobDisposition COMPLETE_SUCCESS = add("Success");
	public static final JobDisposition COMPLETE_FAIL = add("Fail");
	public static final JobDisposition STOPPED = add("Stopped");
	public static final JobDisposition STOPPING = add("Stopping");
	public static final JobDisposition EXPIRED = add("Expired");
	public static final JobDisposition SCHEDULED = add("Scheduled");
	public static final JobDisposition EXTERNAL = add("External");
	public static final JobDisposition ONDEMAND = add("On Demand");
	public static final JobDisposition ONCE = add("Once");
	public static final JobDisposition DISABLED = add("Disabled");
	
	/**
	 * registers a new job disposition enum value.
	 * 
	 * @param newEnumString the name of the value
	 * @return the IQEnum that is created
	 */
	private static JobDisposition add(String newEnumString)
	{
		return (JobDisposition) add(JobDisposition.class,newEnumString);
	}
	
	/**
	 * Returns and decodes a JobDisposition based on an enumValue. If there is no
	 * match, a constructed JobDisposition is returned.
	 * 
	 * @param newEnumString a JobDisposition value to return.
	 * @return new JobDisposition value.
	 */
	public static JobDisposition getJobDisposition(String newEnumString) 
	{
		// An unknown string is registered as a new value rather than rejected, so the set of
		// values can grow at run time.
		JobDisposition jobDisposition = (JobDisposition) decode(JobDisposition.class,newEnumString);

		if (jobDisposition == null)
		{
			return add(newEnumString);
		}
		else
		{
			return jobDisposition;
		}
	}
	
    public boolean isRunning()
    {
    	return equals(RUNNING);
    }
    
    public boolean isMissed()
    {
    	return equals(MISSED);
    }
    
    /**
     * Counts both success and failure as complete; stopped does not count as complete.
     */
    public boolean isComplete()
    {
    	if (equals(COMPLETE_SUCCESS) || equals(COMPLETE_FAIL))
    	{
    		return true;
    	}
    	
    	return false;
    }
    
    public boolean isSuccess()
    {
    	return equals(COMPLETE_SUCCESS);
    }
    
    public boolean isFailed()
    {
    	return equals(COMPLETE_FAIL);
    }
    
    public boolean isStopped()
    {
    	return equals(STOPPED);
    }
    
    public boolean isStopping()
    {
    	return equals(STOPPING);
    }
    
    public boolean isExpired()
    {
    	return equals(EXPIRED);
    }
    
    public boolean isScheduled()
    {
    	return equals(SCHEDULED);
    }
    
    public boolean isExternal()
    {
    	return equals(EXTERNAL);
    }

    public boolean isOnce()
    {
    	return equals(ONCE);
    }
    
    public boolean isOnDemand()
    {
    	return equals(ONDEMAND);
    }
    
    public boolean isDisabled()
    {
    	return equals(DISABLED);
    }
}

/*
 * Holds one job's configuration: its name, type and enabled flag, which of three environments it
 * runs in, start, success and failure notification with an email group, its collection selection,
 * its task list, and schedule fields (start date, expiry, optional maximum delay, recurring type
 * and its day or month values). The copy constructor builds new collection and task lists and a
 * new email group when one is set, but shares every other reference with the source.
 * initializeDisposition works out configuredDisposition from these fields and from the running
 * instance's environment, so it must run after they are set, as JobDefinitionController does.
 */
package com.renrevia.scheduler.job;

import com.renrevia.infra.Instance;
import com.renrevia.infra.InstanceEnvironment;
import com.renrevia.log.ILogConstants;
import com.renrevia.scheduler.DayOfMonth;
import com.renrevia.scheduler.DayOfWeek;
import com.renrevia.scheduler.Month;
import com.renrevia.scheduler.RecurringType;
import com.renrevia.scheduler.SchedulerRuntimeException;
import com.renrevia.util.mail.EmailGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class JobDefinition implements Serializable, ILogConstants
{
	private static final long serialVersionUID = 8100;
	static
	{
		String version = new String("$Id: JobDefinition.java 42649 2012-06-18 16:26:55Z dev.user@scm.example $");
	}
	
	/**
	 * the job name that uniquely identifies this job
	 */
	private String name = "";
	
	/**
	 * the description of the job
	 */
	private String description = "";
	
	/**
	 * the type of the job
	 */
	private JobTypeEnum jobType = null;
	
	/**
	 * the enabled flag
	 */
	private boolean enabled = true;
	
	/**
	 * the last modified time used to track updates of this job definition
	 */
	private long lastModified = 0;
	
	/**
	 * configured disposition used to set what type of disposition this job is 
	 */
	private JobDisposition configuredDisposition = null;
		
	/**
	 * configured environment settings
	 */
	private boolean forDevelopmentEnv = true;
	/**
	 * All three environment flags default to true, so a new definition is not marked EXTERNAL in
	 * any environment until a flag is cleared.
	 */
	private boolean forStagingEnv = true;
	private boolean forProductionEnv = true;

	
	/**
	 * notification settings
	 */
	private boolean notifyStart = false;
	/**
	 * Notifications are off by default; each flag is independent of the others and of
	 * notifyEmailGroup.
	 */
	private boolean notifySuccess = false;
	private boolean notifyFailure = false;
	/**
	 * Null by default; the copy constructor copies it only when it is non-null.
	 */
	private EmailGroup notifyEmailGroup = null;
	
	/**
	 * configured collections settings
	 */
	private boolean allCollections = true;
	/**
	 * Defaults to the immutable empty list, and setCollections puts that list in place of null, so
	 * the size() check in initializeDisposition and the ArrayList copy in the copy constructor do
	 * not hit a null list when it is set through the setter.
	 */
	private List collections = Collections.EMPTY_LIST;
	
	/**
	 * configured task settings
	 */
	private List taskList = Collections.EMPTY_LIST;
	
	/**
	 * configured schedule settings
	 */
	private Date configuredStartDate = null;
	/**
	 * When set and already in the past, initializeDisposition marks the job EXPIRED before any
	 * other rule is checked.
	 */
	private Date expireDate = null;
	private boolean maxDelayEnabled = false;
	/**
	 * Minutes after the start date during which a job that has not run still counts as SCHEDULED;
	 * read only when maxDelayEnabled is true.
	 */
	private int maxDelayMinutes = 0;
	
	/**
	 * ON_DEMAND by default, which gives the ONDEMAND disposition when there is no start date.
	 */
	private RecurringType recurringType = RecurringType.ON_DEMAND;
	private DayOfMonth dayOfMonth = null;
	private DayOfWeek dayOfWeek = null;
	private Month month = null;
	private int recurringValue = 0;
	
	/**
	 * hidden job setting
	 */
	private boolean hiddenJob = false;
	
	/**
	 * job constructor
	 */
	public JobDefinition() {}
	
	/**
	 * create a new job from a previous job provided
	 */
	public JobDefinition(JobDefinition originalJob)
	{
		// Scalar fields are copied by value; the Date, enum-like, disposition and schedule values
		// are assigned by reference, so the copy shares those Date objects with the original.
		name = originalJob.getName();
        description = originalJob.getDescription();
        jobType = originalJob.getJobType();
        enabled = originalJob.isEnabled();
        
        configuredDisposition = originalJob.getConfiguredDisposition();
        
        forDevelopmentEnv = originalJob.isForDevelopmentEnv();
        forStagingEnv = originalJob.isForStagingEnv();
        forProductionEnv = originalJob.isForProductionEnv();
        
        notifyStart = originalJob.shouldNotifyStart();
        notifySuccess = originalJob.shouldNotifySuccess();
        notifyFailure = originalJob.shouldNotifyFailure();
        // A null group stays null in the copy; otherwise the copy gets its own EmailGroup built
        // from the original.
        if (originalJob.getNotifyEmailGroup() != null)
        {
        	notifyEmailGroup = new EmailGroup(originalJob.getNotifyEmailGroup());
        }
        
        allCollections = originalJob.isAllCollections();
        // New ArrayLists let the copy add or remove collections and tasks without changing the
        // original's lists, though the elements themselves are shared.
        collections = new ArrayList(originalJob.getCollections());
        taskList = new ArrayList(originalJob.getTaskList());
        
        configuredStartDate = originalJob.getConfiguredStartDate();
        expireDate = originalJob.getExpireDate();
        maxDelayEnabled = originalJob.isMaxDelayEnabled();
        maxDelayMinutes = originalJob.getMaxDelayMinutes();
        
        recurringType = originalJob.getRecurringType();
        dayOfMonth = originalJob.getDayOfMonth();
        dayOfWeek = originalJob.getDayOfWeek();
        month = originalJob.getMonth();
        recurringValue = originalJob.getRecurringValue();
        lastModified = originalJob.getLastModifiedTime();
        
        hiddenJob = originalJob.isHiddenJob();
	}

	/**
	 * Sets configuredDisposition from the first rule that matches, then returns: a past expire
	 * date gives EXPIRED; exclusion from the current environment gives EXTERNAL; a start date
	 * gives SCHEDULED, ONCE or MISSED; otherwise no selected collections gives DISABLED; otherwise
	 * an on-demand recurring type gives ONDEMAND; anything else throws SchedulerRuntimeException.
	 * The enabled flag is not read here.
	 */
	public void initializeDisposition()
	{
		//handle catch all case first, if job has expired then set it as expired
    	if (expireDate != null)
    	{
    		// The comparison is strict, so an expire time equal to the current millisecond does
    		// not count as expired.
    		long expireTime = expireDate.getTime();
    		if (expireTime < System.currentTimeMillis())
    		{
    			configuredDisposition = JobDisposition.EXPIRED;
    			return;
    		}
    	}
    	
    	//handle the disposition due to the environment
    	InstanceEnvironment currentEnvironment = Instance.getInstance().getEnvironment();
		// An environment that matches none of these three branches skips the environment checks
		// entirely.
		if (currentEnvironment.equals(InstanceEnvironment.DEVELOPMENT))
		{
			if (isForDevelopmentEnv() == false)
			{
				configuredDisposition = JobDisposition.EXTERNAL;
				return;
			}
		}
		else if (currentEnvironment.equals(InstanceEnvironment.STAGING))
		{
			if (isForStagingEnv() == false)
			{
				configuredDisposition = JobDisposition.EXTERNAL;
				return;
			}
		}
		else if (currentEnvironment.equals(InstanceEnvironment.PRODUCTION))
		{
			if (isForProductionEnv() == false)
			{
				configuredDisposition = JobDisposition.EXTERNAL;
				return;
			}
		}
		
		//handle the disposition for first time running jobs 
        Date startDate = getConfiguredStartDate();
        // A start date takes priority over the collections check, so a dated job with no
        // collections selected still gets SCHEDULED, ONCE or MISSED and not DISABLED.
        if (startDate != null)
        {
        	//set the disposition based on whether we are still delayed or missed
        	if (maxDelayEnabled == true)
        	{
        		// Example: with maxDelayMinutes 30 the window is 30*60*1000 = 1,800,000 ms; a
        		// start of 10:00 checked at 10:20 gives a cutoff of 9:50, which is before the
        		// start, so the job stays SCHEDULED; checked at 10:40 the cutoff is 10:10, so it
        		// is MISSED. The product is int arithmetic and stays in range only up to 35791
        		// minutes.
        		if (startDate.getTime() > (System.currentTimeMillis() - (maxDelayMinutes * 60 * 1000)))
        		{
        			//not missed yet, stay in scheduled
        			configuredDisposition = JobDisposition.SCHEDULED;
        			// A one-time recurring type turns SCHEDULED into ONCE; the same override is
        			// used in the branch without a maximum delay.
        			if (recurringType.isOnce())
        			{
	        			configuredDisposition = JobDisposition.ONCE;
        			}
        			return;
        		}
        		else
        		{
        			//past max delay window, consider this missed
        			configuredDisposition = JobDisposition.MISSED;
        			return;
        		}
        	}
        	else
        	{
        		// Without a maximum delay, any start time that is not strictly in the future,
        		// including the current millisecond, is MISSED.
        		if (startDate.getTime() > System.currentTimeMillis())
        		{
        			//job has not reached start time yet
        			configuredDisposition = JobDisposition.SCHEDULED;
        			if (recurringType.isOnce())
        			{
	        			configuredDisposition = JobDisposition.ONCE;
        			}
        			return;
        		}
        		else
        		{
        			//did not use max delay, so currently the job is considered missed
        			configuredDisposition = JobDisposition.MISSED;
        			return;
        		}
        	}
        }
        else if ((isAllCollections() == false) && (getCollections().size() == 0))
		{
			//set collections to disabled because no collection was selected for this job
        	configuredDisposition = JobDisposition.DISABLED;
        	return;
		}
        else
        {
        	//without a start time, a job with an on demand recurring type is an on demand job
        	if ((recurringType != null) && (recurringType.isOnDemand()))
        	{
        		configuredDisposition = JobDisposition.ONDEMAND;
        		return;
        	}
        	else
        	{
        		// JobDefinitionController.get wraps this exception in a ConfigControllerException.
        		throw new SchedulerRuntimeException("UNKNOWN DISPOSITION");
        	}
        }
	}

	/**
	 * @return Returns the name.
	 */
	public String getName()
	{
		return name;
	}
	/**
	 * @param name
	 *            The name to set.
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @return Returns the description.
	 */
	public String getDescription()
	{
		return description;
	}
	/**
	 * @param description
	 *            The description to set.
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * @return Returns the jobType.
	 */
	public JobTypeEnum getJobType()
	{
		return jobType;
	}
	/**
	 * @param jobType
	 *            The jobType to set.
	 */
	public void setJobType(JobTypeEnum jobType)
	{
		this.jobType = jobType;
	}

	/**
	 * @return the enabled
	 */
	public boolean isEnabled()
	{
		return enabled;
	}
	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
	/**
	 * Null until initializeDisposition or setConfiguredDisposition is called.
	 */
	public JobDisposition getConfiguredDisposition()
	{
        return configuredDisposition;
	}
	
	public void setConfiguredDisposition(JobDisposition newDisposition)
	{
        this.configuredDisposition = newDisposition;
	}
	
	
	public boolean isForDevelopmentEnv() 
	{
		return forDevelopmentEnv;
	}
	
	public void setForDevelopmentEnv(boolean forDevelopmentEnv) 
	{
		this.forDevelopmentEnv = forDevelopmentEnv;
	}
	
	public boolean isForStagingEnv() 
	{
		return forStagingEnv;
	}
	
	public void setForStagingEnv(boolean forStagingEnv) 
	{
		this.forStagingEnv = forStagingEnv;
	}
	
	public boolean isForProductionEnv() 
	{
		return forProductionEnv;
	}
	
	public void setForProductionEnv(boolean forProductionEnv) 
	{
		this.forProductionEnv = forProductionEnv;
	}
	
	public boolean shouldNotifyStart()
	{
		return notifyStart;
	}
	public void setNotifyStart(boolean notify)
	{
		this.notifyStart = notify;
	}
	
	public boolean shouldNotifySuccess()
	{
		return notifySuccess;
	}
	public void setNotifySuccess(boolean notify)
	{
		this.notifySuccess = notify;
	}
	
	public boolean shouldNotifyFailure()
	{
		return notifyFailure;
	}
	public void setNotifyFailure(boolean notify)
	{
		this.notifyFailure = notify;
	}
	
	public EmailGroup getNotifyEmailGroup()
	{
		return notifyEmailGroup;
	}
	public void setNotifyEmailGroup(EmailGroup notifyEmailGroup)
	{
		this.notifyEmailGroup = notifyEmailGroup;
	}
	
	public boolean isAllCollections() 
	{
		return allCollections;
	}
	
	public void setAllCollections(boolean allCollections) 
	{
		this.allCollections = allCollections;
	}
	
	public List getCollections()
	{
		return collections;
	}
	
	/**
	 * A null argument becomes the immutable empty list; a non-null list is stored as given, not
	 * copied, so later changes the caller makes to it show up here.
	 */
	public void setCollections(List collections)
	{
        if (collections == null)
        {
        	collections = Collections.EMPTY_LIST;
        }
		this.collections = collections;
	}
	
	
	public List getTaskList()
	{
		return taskList;
	}
	
	/**
	 * Same null rule as setCollections: null becomes the immutable empty list, and a non-null list
	 * is stored without a copy.
	 */
	public void setTaskList(List taskList)
	{
		if (taskList == null)
		{
			taskList = Collections.EMPTY_LIST;
		}
		this.taskList = taskList;
	}
	
	
	public Date getConfiguredStartDate()
	{
		return configuredStartDate;
	}
	public void setConfiguredStartDate(Date configuredStartDate)
	{
		this.configuredStartDate = configuredStartDate;
	}

	
	public Date getExpireDate()
	{
		return expireDate;
	}
	public void setExpireDate(Date expireDate)
	{
		this.expireDate = expireDate;
	}

	
	public boolean isMaxDelayEnabled()
	{
		return maxDelayEnabled;
	}
	public void setMaxDelayEnabled(boolean maxDelayEnabled)
	{
		this.maxDelayEnabled = maxDelayEnabled;
	}

	
	public int getMaxDelayMinutes()
	{
		return maxDelayMinutes;
	}
	public void setMaxDelayMinutes(int maxDelayMinutes)
	{
		this.maxDelayMinutes = maxDelayMinutes;
	}

	
	public RecurringType getRecurringType()
	{
		return recurringType;
	}
	public void setRecurringType(RecurringType recurringType)
	{
		this.recurringType = recurringType;
	}

	
	public DayOfMonth getDayOfMonth()
	{
		return dayOfMonth;
	}
	public void setDayOfMonth(DayOfMonth dayOfMonth)
	{
		this.dayOfMonth = dayOfMonth;
	}

	
	public DayOfWeek getDayOfWeek()
	{
		return dayOfWeek;
	}
	public void setDayOfWeek(DayOfWeek dayOfWeek)
	{
		this.dayOfWeek = dayOfWeek;
	}

	
	public Month getMonth()
	{
		return month;
	}
	public void setMonth(Month month)
	{
		this.month = month;
	}

	
	public int getRecurringValue()
	{
		return recurringValue;
	}
	public void setRecurringValue(int recurringValue)
	{
		this.recurringValue = recurringValue;
	}

	
	public long getLastModifiedTime()
	{
		return lastModified;
	}
	public void setLastModifiedTime(long lastModified)
	{
		this.lastModified = lastModified;
	}

	
	public boolean isHiddenJob()
	{
		return hiddenJob;
	}
	public void setHiddenJob(boolean hiddenJob)
	{
		this.hiddenJob = hiddenJob;
	}
}

/*
 * Builds a JobDefinition from a map of named field values, reading each key through the
 * AbstractController return helpers or by a direct cast. It sets every field on a new definition
 * and only then derives its disposition. Any exception raised inside the try block reaches the
 * caller as a ConfigControllerException.
 */
package com.renrevia.scheduler.job;

import com.renrevia.config.AbstractController;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.scheduler.DayOfMonth;
import com.renrevia.scheduler.DayOfWeek;
import com.renrevia.scheduler.Month;
import com.renrevia.scheduler.RecurringType;
import com.renrevia.scheduler.SchedulerRuntimeException;
import com.renrevia.util.mail.EmailGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class JobDefinitionController extends AbstractController
{
	static
	{
		String version = new String("$Id: JobDefinitionController.java 42649 2012-06-18 16:26:55Z dev.user@scm.example $");
	}
	
	public JobDefinitionController()
	{
		
	}

	/**
	 * fieldValues must be a Map keyed by field names such as "name", "jobtype", "start-time" and
	 * "recurring-type"; the result is a fully populated definition with its disposition already
	 * set.
	 */
	public Object get(Object fieldValues) throws ConfigControllerException
	{
		JobDefinition jobDefinition = new JobDefinition();
		
		// The cast happens before the try block, so a non-Map argument fails with a
		// ClassCastException and is not wrapped.
		Map fieldValuesMap = (Map) fieldValues;
		
		// Every default below is overwritten in the try block before it is used; a failure there
		// throws rather than falling back to a default.
		String name = "";
		String description = "";
		JobTypeEnum jobType = null;
		
		boolean enabled = true;
		
		boolean forDevelopmentEnv = true;
		boolean forStagingEnv = true;
		boolean forProductionEnv = true;
		
		boolean notifyStart = false;
		boolean notifySuccess = false;
		boolean notifyFailure = false;
		EmailGroup notifyEmailGroup = null;
		
		boolean allCollections = true;
		List combinedCollections = new ArrayList();
		
		List tasks = Collections.EMPTY_LIST;
		
		Date startDate = null;
		Date expireDate = null;
		boolean maxDelayEnabled = false;
		int maxDelayValue = 0;
		RecurringType recurringType = RecurringType.ON_DEMAND;
		DayOfWeek dayOfWeek = null;
		Month month = null;
		DayOfMonth dayOfMonth = null;
		int recurringValue = 0;
        long lastModifiedTime = 0L;

        boolean hiddenJob = false;
        
        try
        {
        	name = returnString((String) fieldValuesMap.get("name"));
        	description = returnString((String) fieldValuesMap.get("description"));
        	// A job type string that JobTypeEnum does not recognise yields null, which is turned
        	// into a SchedulerRuntimeException and wrapped below.
        	jobType = JobTypeEnum.getJobTypeEnum(returnString((String) fieldValuesMap.get("jobtype")));  
        	if (jobType == null)
        	{
        		throw new SchedulerRuntimeException("INVALID_JOB_TYPE");
        	}
        	
        	enabled = returnBoolean((Boolean) fieldValuesMap.get("enabled"));
        	
        	forDevelopmentEnv = returnBoolean((Boolean) fieldValuesMap.get("development-env"));
        	forStagingEnv = returnBoolean((Boolean) fieldValuesMap.get("staging-env"));
        	forProductionEnv = returnBoolean((Boolean) fieldValuesMap.get("production-env"));
        	
        	notifyStart = returnBoolean((Boolean) fieldValuesMap.get("notify-start"));
        	notifySuccess = returnBoolean((Boolean) fieldValuesMap.get("notify-success"));
        	notifyFailure = returnBoolean((Boolean) fieldValuesMap.get("notify-failure"));
        	// Values read by a bare cast (notify, start-time, repeat-expire-time, weekly,
        	// monthbydow, monthbyday) become null when their key is absent, and a value of the
        	// wrong type fails the cast inside the try block.
        	notifyEmailGroup = (EmailGroup) fieldValuesMap.get("notify");
        	
        	allCollections = returnBoolean((Boolean) fieldValuesMap.get("all-collections"));
        	combinedCollections = returnList((List) fieldValuesMap.get("collections"));
        
        	tasks = returnList((List) fieldValuesMap.get("tasks"));

        	startDate = (Date) fieldValuesMap.get("start-time");
        	expireDate = (Date) fieldValuesMap.get("repeat-expire-time");
        	maxDelayEnabled = returnBoolean((Boolean) fieldValuesMap.get("max-delay-enabled"));
        	maxDelayValue = returnInt((Integer) fieldValuesMap.get("max-delay-value"));
        	// The raw recurring-type string is decoded by RecurringType and replaces the ON_DEMAND
        	// default with whatever that decode returns.
        	recurringType = RecurringType.getRecurringType((String) fieldValuesMap.get("recurring-type"));
        	dayOfWeek = (DayOfWeek) fieldValuesMap.get("weekly");
        	month = (Month) fieldValuesMap.get("monthbydow");
        	dayOfMonth = (DayOfMonth) fieldValuesMap.get("monthbyday");
        	recurringValue = returnInt((Integer) fieldValuesMap.get("recurring-value"));
            // "last-modified" must hold a Long; an Integer there fails the cast and is reported as
            // a ConfigControllerException.
            lastModifiedTime = returnLong((Long) fieldValuesMap.get("last-modified"));          
        	hiddenJob = returnBoolean((Boolean) fieldValuesMap.get("hidden"));
        	
        	// The setters run only after every value has been read, and initializeDisposition runs
        	// after all of them because it reads the expiry, environment flags, start date,
        	// maximum delay, collections and recurring type.
        	jobDefinition.setName(name);
        	jobDefinition.setDescription(description);
        	jobDefinition.setJobType(jobType);
        	jobDefinition.setEnabled(enabled);
        	jobDefinition.setForDevelopmentEnv(forDevelopmentEnv);
        	jobDefinition.setForStagingEnv(forStagingEnv);
        	jobDefinition.setForProductionEnv(forProductionEnv);
        	jobDefinition.setNotifyStart(notifyStart);
        	jobDefinition.setNotifySuccess(notifySuccess);
        	jobDefinition.setNotifyFailure(notifyFailure);
        	jobDefinition.setNotifyEmailGroup(notifyEmailGroup);
        	jobDefinition.setAllCollections(allCollections);
        	jobDefinition.setCollections(combinedCollections);
        	jobDefinition.setTaskList(tasks);
        	jobDefinition.setConfiguredStartDate(startDate);
        	jobDefinition.setExpireDate(expireDate);
        	jobDefinition.setMaxDelayEnabled(maxDelayEnabled);
        	jobDefinition.setMaxDelayMinutes(maxDelayValue);
        	jobDefinition.setRecurringType(recurringType);
        	jobDefinition.setDayOfWeek(dayOfWeek);
        	jobDefinition.setMonth(month);
        	jobDefinition.setDayOfMonth(dayOfMonth);
        	jobDefinition.setRecurringValue(recurringValue);
        	jobDefinition.setLastModifiedTime(lastModifiedTime);
        	jobDefinition.setHiddenJob(hiddenJob);
        	
        	//initialize the configured disposition
        	jobDefinition.initializeDisposition();
        }
        catch (Exception e)
        {
        	// This also catches the SchedulerRuntimeExceptions for an invalid job type and from
        	// initializeDisposition, so callers handle a single exception type.
        	throw new ConfigControllerException(e);
        }
        
		return jobDefinition;
	}
	
	/**
	 * Appends input to combinedCollections in place; a null or empty input leaves it unchanged.
	 */
	private static void combineCollections(List input, List combinedCollections)
	{
		if ((input != null) && (input.size() > 0))
		{
			combinedCollections.addAll(input);
		}
	}
	
}

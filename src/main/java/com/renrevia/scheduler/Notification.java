/*
 * Builds plain-text email notifications for a job's start, failure or success and sends them
 * through SendMail. Each public method builds a subject from the job name and a body with a job
 * block. Failure and success mails also get one block per task. The method then picks the job's
 * own email group, or the constructor's group when the job has none, and passes everything to the
 * private notify. notify reads the email settings from the execution context and fills in a
 * default sender. It logs, rather than throws, when there is no configuration, no recipients, or a
 * send error.
 */
package com.renrevia.scheduler;

import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.scheduler.job.Job;
import com.renrevia.scheduler.job.TaskSummary;
import com.renrevia.util.mail.EmailConfig;
import com.renrevia.util.mail.EmailGroup;
import com.renrevia.util.mail.SendMail;

import java.util.Date;
import java.util.Iterator;

/**
 * Sends a notification when a job succeeds, fails, or starts.
 */
public class Notification  implements ILogConstants
{
	private static final Key EMAIL_CONFIG_KEY= new Key("email");
	private static final String DEFAULT_USER = "scheduler";	
	/**
	 * Fallback recipients for jobs with no email group of their own; if both are null, notify logs
	 * the message instead of sending it.
	 */
	private EmailGroup sendToGroup = null;
	
	/**
	 * Constructor.
	 */
	public Notification(EmailGroup sendToGroup) 
	{
		this.sendToGroup = sendToGroup;
	}
	
	/**
	 * Notification stating job has started.
	 */
	public synchronized void notifyJobStart(Job job)
	{
		String subject = "Job [" + job.getName() + "] started.";
		StringBuffer body = new StringBuffer();
		addJobInfo(job, body);
		// The job's own group wins, and the constructor's group is used only when the job supplies
		// none; the fail and success methods make the same choice.
		EmailGroup group = job.getEmailGroup();
		if ( group == null )
		{
			group = sendToGroup;
		}
		notify(group, subject, body.toString());
	}
	
	/**
	 * Notification stating job has failed.
	 */
	public synchronized void notifyJobFail(Job job)
	{
		String subject = "Job [" + job.getName() + "] failed.";
		StringBuffer body = new StringBuffer();
		addJobInfo(job, body);
		addTaskInfo(job, body);
		EmailGroup group = job.getEmailGroup();
		if ( group == null )
		{
			group = sendToGroup;
		}
		notify(group, subject, body.toString());
	}
	
	/**
	 * Notification that job has succeeded.
	 */
	public synchronized void notifyJobSuccess(Job job)
	{
		String subject = "Job [" + job.getName() + "] succeeded.";
		StringBuffer body = new StringBuffer();
		addJobInfo(job, body);
		addTaskInfo(job, body);
		EmailGroup group = job.getEmailGroup();
		if ( group == null )
		{
			group = sendToGroup;
		}
		notify(group, subject, body.toString());
	}
	
	/**
	 * Add job information to email.
	 */
	private static void addJobInfo(Job job, StringBuffer body)
	{
		String dateStart = dateString(job.getStartDate());
		String dateEnd   = dateString(job.getEndDate());
		
		body.append("Job Info").append("\n");
		body.append("========================").append("\n");
		body.append(padString("Job:",12,false) + job.getName()).append("\n");
		body.append(padString("Status:",12,false) + job.getOverallStatus().getName()).append("\n");
		// dateString turns a null date into an empty string, so a job that has not started or
		// ended simply omits that line.
		if ( dateStart.length() > 0 )
		{
			body.append(padString("Start Time:",12,false) + dateStart).append("\n");
		}
		if ( dateEnd.length() > 0 )
		{
			body.append(padString("End Time:",12,false) + dateEnd).append("\n");
		}
		body.append("\n");
	}
	
	/**
	 * Add task information to email.
	 */
	private static void addTaskInfo(Job job, StringBuffer body)
	{
		body.append("Task Info").append("\n");
		body.append("========================").append("\n");
		Iterator itTaskSummaries = job.getTaskSummaries().iterator();
		while ( itTaskSummaries.hasNext() )
		{
			TaskSummary taskSummary = (TaskSummary)itTaskSummaries.next();
			body.append("    ").append("\n");
			body.append(taskSummary.getName()).append("\n");
			body.append("    ");
			body.append(padString("Status:",16,false) + taskSummary.getOverallStatus().getName()).append("\n");
			// Collection and document lines appear only for tasks that need collection, and the
			// document line is also skipped when the count is below zero.
			if ( taskSummary.needsCollection() )
			{
				body.append("    ");
				body.append(padString("Collections:",16,false) + "" + taskSummary.getProcessedCollectionCount() + " of " + taskSummary.getCollectionCount() + " collections processed.").append("\n");
				if ( taskSummary.getDocCount() > -1 )
				{
					body.append("    ");
					body.append(padString("Docs processed: ",16,false) + padString(""+taskSummary.getDocCount(),3,false)).append("\n");
				}
			}
			body.append("    ");
			body.append(padString("Error count: ",16,false) + padString(""+taskSummary.getErrorCount(),3,false)).append("\n");
			
			String dateStart = dateString(taskSummary.getStartDate());
			if ( dateStart.length() > 0 )
			{
				body.append("    ");
				body.append(padString("Start Time:",16,false) + dateStart).append("\n");
			}
			long time = taskSummary.getElapsedTime();
			if ( time > 0 )
			{
				body.append("    ");
				body.append(padString("Elapsed Time:", 16, false) + getFormattedTime(time)).append("\n");
			}
			body.append("\n");
		}
	}
	
	
	/**
	 *
	 * @param timemillis elapsed time, in milliseconds
	 * @return elapsed time formatted, i.e., "2 days 3 hrs 5 mins", "8 hrs 40 mins"
	 */
    public static String getFormattedTime(long timemillis) 
    {
    	StringBuffer buffer = new StringBuffer();
        // Milliseconds are truncated to whole seconds, so 1999 ms counts as 1 second and anything
        // under 1000 ms counts as 0.
        int timeInSeconds = (int)(timemillis / 1000);
        boolean firstItem = true;
 
        if (timemillis < 0) { return ""; }
 
        // Initialize the variables
        int days = 0;
        int hours = 0;
        int minutes = 0;
        int seconds = 0;
        
        // break down target time          
        days = timeInSeconds / (24 * 3600);
        timeInSeconds -= (days * 24 * 3600);
                    
        hours = timeInSeconds / 3600;
        timeInSeconds -= hours * 3600;
                    
        minutes = timeInSeconds / 60;
        timeInSeconds -= minutes * 60;
                    
        seconds = timeInSeconds;
        
        if ( days > 0 )
        {
        	buffer.append(days);
        	buffer.append(" day"); 
        	if ( days > 1) 
        	{
        		buffer.append("s");
        	}
        	firstItem = false;
        }

        if ( hours > 0 )
        {
        	if ( firstItem == false )
        	{
        		buffer.append(" ");
        	}
        	buffer.append(hours);
        	buffer.append(" hr");
        	if ( hours > 1) 
        	{
        		buffer.append("s");
        	}
           	firstItem = false;
        }

        if ( minutes > 0 )
        {
        	if ( firstItem == false )
        	{
        		buffer.append(" ");
        	}
        	buffer.append(minutes);
        	buffer.append(" min");
        	if ( minutes > 1) 
        	{
        		buffer.append("s");
        	}
        	firstItem = false;
        }

        // Seconds are added only when there are no days or hours, and then even when zero if
        // minutes were printed: 60,000 ms gives "1 min 0 sec" and 125,000 ms gives "2 mins 5
        // secs".
        if ((days == 0 && hours == 0) && !(firstItem && seconds <= 0))
        {
        	buffer.append(" ");
        	buffer.append(seconds);
        	buffer.append(" sec");
        	if ( seconds > 1 )
        	{
        		buffer.append("s");
        	}
        }
        // With no days, hours or minutes and zero seconds (0 to 999 ms), the whole text is "< 1
        // sec".
        if ( (days == 0 && hours == 0) && firstItem && seconds <= 0 )
        {
        	buffer.append("< 1 sec");
        }

        return buffer.toString();
    }
	
	/**
	 * Pads orig with spaces to exactly fieldLength characters, on the left when paddingLeft is
	 * true and otherwise on the right; longer strings and non-positive lengths come back
	 * unchanged. Example: "Job:" with 12 gains 8 spaces, one for each i from 5 to 12.
	 */
	private static String padString(String orig, int fieldLength, boolean paddingLeft )
	{
		StringBuffer buffer = new StringBuffer(orig);
		int strLength = buffer.length();
		
		if ( fieldLength > 0 )
		{
			if ( fieldLength > strLength )
			{
				for ( int i = 0; i <= fieldLength; i++ )
				{
					if ( paddingLeft )
					{
						if ( i < fieldLength - strLength )
						{
							buffer.insert(0,' ');
						}
					}
					else
					{
						if ( i > strLength )
						{
							buffer.append(' ');
						}
					}
				}
			}
		}
		return buffer.toString();
	}
	
	/**
	 * Return date as a string.
	 */
	private static String dateString(Date date)
	{
		if ( date == null )
		{
			return "";
		}
		return date.toString();
	}
	
	/**
	 * Send notification.
	 * @param subject  the subject line
	 * @param body  the body text
	 */
	private void notify(EmailGroup group, String subject, String body)
	{
    	try
    	{
	        // check to see if we want to send anything
	        EmailConfig emailConfig = (EmailConfig)Execution.context().config().get(EMAIL_CONFIG_KEY);
	        if (emailConfig == null || group == null) 
	        {
	        	// With no mail configuration or no recipients, the subject and body are logged as
	        	// a fatal event so the message content is kept.
	        	Execution.context().log().event(LOG_FATAL,"SCHEDULER_NO_MAIL_CONFIGURED",subject,body);
	            return;
	        }
	        // The defaults below are set on this new EmailConfig built from the configured one,
	        // not on the configured instance.
	        emailConfig = new EmailConfig(emailConfig);
	        
	        // if there is a user not set or no from then
	        // update them
	        String defaultUser = DEFAULT_USER;
	        String tmp = emailConfig.getHost();
	        if (tmp != null && tmp.length() > 0) 
	        {
	            // The default sender is "scheduler", or "scheduler@" plus the host (host smtp
	            // gives scheduler@smtp). It replaces only a null or empty user or from.
	            defaultUser += "@" + tmp;
	        }
	        tmp = emailConfig.getUser();
	        if (tmp == null || tmp.length() == 0) 
	        {
	        	emailConfig.setUser(defaultUser);
	        }
	        tmp = emailConfig.getFrom();
	        if (tmp == null || tmp.length() == 0) 
	        {
	        	emailConfig.setFrom(defaultUser);
	        }
	        SendMail.sendMail(emailConfig, group.toList(), subject, body);
    	}
    	catch (Exception ex) 
    	{
    		// Any exception while configuring or sending is logged and swallowed, so a mail
    		// failure does not reach the job code that asked for the notification.
    		Execution.context().log().event(LOG_FATAL,"SEND_MAIL_ERROR",ex);
    	}

	}
	
}

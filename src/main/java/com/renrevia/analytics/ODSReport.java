/*
 * Gathers statistics for one analytics load task: a start time taken at construction, an end time
 * the caller sets, counts of question, click-through and rating requests with their successes, and
 * one report per log file. Callers record each request through the add methods and attach each
 * file report. They then call setEndTime before getReportAsText, which prints totals and timing,
 * sorts files by question success rate, and appends the text of every file report whose rate is
 * above zero.
 */
package com.renrevia.analytics;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.Vector;

public class ODSReport {

	private long startTime=-1;
	/**
	 * Stays -1 until setEndTime is called; the report always subtracts startTime from it, so the
	 * end time must be set first.
	 */
	private long endTime=-1;
	/**
	 * Each pair holds a total and its successes; failures are never stored and are always derived
	 * as total minus successes.
	 */
	private int questionsCounter=0;
	private int successfulQuestionsCounter=0;
	private int clickThroughCounter=0;
	private int successfulClickThroughCounter=0;
	private int ratingCounter=0;
	private int successfullRatingCounter=0;
	/**
	 * Holds LogFileReport objects only; getReportAsText casts each element back to that type.
	 */
	private Vector logFileReports=new Vector();
	
	public ODSReport()
	{
		startTime = System.currentTimeMillis();
	}

	
	public void addLogFileReport(LogFileReport logFileReport)
	{
		this.logFileReports.add(logFileReport);
	}
	
	
	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}
	
	
	public void addQuestion(boolean success)
	{
		this.questionsCounter++;
		if (success)		
			this.successfulQuestionsCounter++;
	}

	public void addClickThrough(boolean success)
	{
		this.clickThroughCounter++;
		if (success)		
			this.successfulClickThroughCounter++;
	}

	public void addRating(boolean success)
	{
		this.ratingCounter++;
		if (success)		
			this.successfullRatingCounter++;
	}
	
	/**
	 * For example, 5 addQuestion calls with 3 successes give 2.
	 */
	public int getFailedQuestionCount(){
		return questionsCounter - successfulQuestionsCounter;
	}

	public int getQuestionCount(){
		return questionsCounter;
	}

	public int getFailedClickThroughCount(){
		return clickThroughCounter - successfulClickThroughCounter;
	}
	
	public int getClickThroughCount(){
		return clickThroughCounter;
	}
	
	public int getFailedRatingCount(){
		return ratingCounter - successfullRatingCounter;
	}
	
	public int getRatingCount(){
		return ratingCounter;
	}

	
	public String getReportAsText()
	{
		long successLogFilesCounter=0;
		long fullSuccessLogFilesCounter=0;
		long zeroSuccessLogFilesCounter=0;
		
		StringBuffer odsReportText = new StringBuffer();		
		// Kept apart from the summary buffer because the file counts are only known after the
		// loop, yet must print before the per-file text.
		StringBuffer logFilesReportText = new StringBuffer();
	
		DecimalFormat decimalFormatter = new DecimalFormat("0.00");
		
		odsReportText.append("Analytics load task started:                             " + new Date(this.startTime) + "\n");
		odsReportText.append("Analytics load task finished:                            " + new Date(this.endTime) + "\n");
		// Milliseconds become seconds as a float, so 2500 ms prints as "2.50".
		odsReportText.append("Analytics load task execution time:                      " + decimalFormatter.format(((float)(this.endTime-this.startTime)/1000)) + " Seconds" + "\n");
		// The guard prevents dividing by zero files; 2500 ms over 2 files prints "1.25".
		if ( this.logFileReports.size()>0 )
			odsReportText.append("Analytics load task average execution time per log file: " + decimalFormatter.format(((float)(this.endTime-this.startTime)/1000)/this.logFileReports.size()) + " Seconds" + "\n");
		odsReportText.append("Total number of processed question requests:             " + this.questionsCounter + "\n");
		odsReportText.append("Total number of failed processed question requests:      " + (this.questionsCounter - this.successfulQuestionsCounter) + "\n");
		odsReportText.append("Total number of processed click through requests:        " + this.clickThroughCounter + "\n");
		odsReportText.append("Total number of failed processed click through requests: " + (this.clickThroughCounter - this.successfulClickThroughCounter) + "\n");
		odsReportText.append("Total number of processed rating requests:               " + this.ratingCounter + "\n");
		odsReportText.append("Total number of failed processed rating requests:        " + (this.ratingCounter - this.successfullRatingCounter) + "\n");
		odsReportText.append("Total number of processed log files:                     " + this.logFileReports.size() + "\n\n");
		
		for (int i=0; i<this.logFileReports.size(); i++)
		{
			LogFileReport logFileReport = (LogFileReport) this.logFileReports.get(i);
			// A file whose rate is exactly 0 adds no text to the report and is only counted as
			// failed.
			if ( logFileReport.getQuestionSuccessRate() > 0 )
			{
				successLogFilesCounter++;
				logFilesReportText.append(logFileReport.getReportAsText());			
				logFilesReportText.append("\n");
			}
			if (logFileReport.getQuestionSuccessRate()== 0)
				zeroSuccessLogFilesCounter++;
			if (logFileReport.getQuestionSuccessRate()== 1)
				fullSuccessLogFilesCounter++;
		}
		
		if ( this.logFileReports.size()>0 )
		{
			odsReportText.append("Fail to process log files:      " + zeroSuccessLogFilesCounter + " out of " + this.logFileReports.size() + "\n");
			// Partial files are those above zero minus those at exactly 1; rates 0, 0.5 and 1 give
			// 1 failed, 1 partial and 1 full.
			odsReportText.append("Partly processing log files:      " + (successLogFilesCounter-fullSuccessLogFilesCounter) + " out of " + this.logFileReports.size() + "\n");
			odsReportText.append("Successfully processing log files:      " + fullSuccessLogFilesCounter + " out of " + this.logFileReports.size() + "\n\n");
			odsReportText.append(logFilesReportText);
			odsReportText.append("\n\n");
		}
		
		return odsReportText.toString();
	}
	
}

package com.renrevia.scheduler.job;

import com.renrevia.util.IQEnum;

import java.io.Serializable;

/**
 * Contains the scheduler's definition of a job type enum. This is the value a
 * job specifies of its class, while getting JobTypes as described above by the
 * caller, it will use JobTypeEnum in constructing the Job itself. The type in
 * the JobType must be the same as one defined by jobs that run under it.
 */
public class JobTypeEnum extends IQEnum implements Serializable {
	private static final long serialVersionUID = 8100L;

	static {
		String versionString = "$Id: JobTypeEnum.java 42649 2012-06-18 16:26:55Z builder@vcs.example $";
		versionString = versionString; // to get rid of compiler warnings
	}

	public static final JobTypeEnum	CONTENT_PROCESSING	= add("Content Processing");
	public static final JobTypeEnum	ANALYTICS_PROCESSING	= add("Analytics Processing");
	public static final JobTypeEnum	USER_EXPERIENCE_DIAGNOSTICS	= add("User Experience Diagnostics");
	public static final JobTypeEnum	PROPOGATION	= add("Propogation");
	public static final JobTypeEnum	OTHER	= add("Other");

	private static JobTypeEnum add(String name) {
		return (JobTypeEnum) add(JobTypeEnum.class, name);
	}

	/**
	 * The instance will be added to the IQEnum if there is no value associated with the name supplied.
	 * @param name
	 * @return the JobTypeEnum instance  
	 */
	public static JobTypeEnum getJobTypeEnum(String name) {
		JobTypeEnum jobType;
		jobType = (JobTypeEnum)decode(JobTypeEnum.class, name);
		if ( jobType == null ){
			return add(name);
		} else {
		  return jobType;
		}
	}


	/**
	 * Indicates whether this is the content processing type.
	 * @return true for content processing
	 */
	 public boolean isContentProcessing() {
		 return equals(CONTENT_PROCESSING);
	 }

	 public boolean isAnalyticsProcessing(){
		 return equals(ANALYTICS_PROCESSING);
	 }

	 public boolean isUserExperienceDiagnostics(){
		 return equals(USER_EXPERIENCE_DIAGNOSTICS);
	 }

	 public boolean isPropogation(){
		 return equals(PROPOGATION);
	 }

	 public boolean isOther(){
		 return equals(OTHER);
	 }

}

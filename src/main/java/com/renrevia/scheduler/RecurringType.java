package com.renrevia.scheduler;

import com.renrevia.util.IQEnum;

import java.io.Serializable;

/**
 * Recurring type for jobs.
 */
public class RecurringType extends IQEnum implements Serializable
{

	/** serialVersionUID */
	private static final long serialVersionUID = 8100L;
	/**
	 * The id string is built only to sit in the class; nothing reads it.
	 */
	static
	{
		new String("$Id: RecurringType.java 42649 2012-06-18 16:26:55Z build.user@corp.example $");
	}
	
	/** On demand recurring type. */
	public static final RecurringType ON_DEMAND = RecurringType.add("On Demand");
	
	/** Run once recurring type. */
	public static final RecurringType ONCE = RecurringType.add("Once");
	
	/** Hourly recurring type. */
	public static final RecurringType HOURLY = RecurringType.add("Hourly");

	/** Daily recurring type. */
	public static final RecurringType DAILY = RecurringType.add("Daily");
	
	/** Weekly recurring type. */
	public static final RecurringType WEEKLY = RecurringType.add("Weekly");
	
	/** Monthly by week day recurr type. */
	public static final RecurringType MONTHLY_BY_WEEKDAY = RecurringType.add("Monthly By Weekday");
	
	/** Monthly by day of month recurr type. */
	public static final RecurringType MONTHLY_BY_DAY = RecurringType.add("Monthly By Calendar Day");
		
	
	/**
	 * Every constant is registered with IQEnum under this class, which is what lets decode find it
	 * by name later.
	 */
	private static RecurringType add(String name)
	{
		return (RecurringType)RecurringType.add(RecurringType.class, name);
	}
	
	
	/**
	 * Get recurring type.
	 * @param name - name of recurring type.
	 * @return recurring type object; on demand if name is <code>null</code>,
	 *         a newly added type if no type with that name exists.
	 */
	public static RecurringType getRecurringType(String name)
	{
		// A null name means on demand, so a job with no recurrence set is never scheduled
		// automatically.
		if ( name == null )
		{
			return RecurringType.ON_DEMAND;
		}
		// An unknown name is not rejected: it registers and returns a new type, so any string
		// becomes a valid RecurringType and none of the is... checks will match it.
		RecurringType existing = (RecurringType)IQEnum.decode(RecurringType.class, name);
		if ( existing == null )
		{
			return RecurringType.add(name);
		}
		return existing;
	}
	
	/**
	 * Return true if recurring type is on demand.
	 */
	public boolean isOnDemand()
	{
		// Comparison goes through equals on the registered constants, so results depend on
		// IQEnum's notion of equality rather than identity.
		return this.equals(ON_DEMAND);
	}
	
	/**
	 * Return true if recurring type is once only.
	 */
	public boolean isOnce()
	{
		return this.equals(ONCE);
	}
	
	/**
	 * Return true if recurring type is hourly.
	 */
	public boolean isHourly()
	{
		return this.equals(HOURLY);
	}
	
	/**
	 * Return true if recurring type is daily.
	 */
	public boolean isDaily()
	{
		return this.equals(DAILY);
	}
	
	/**
	 * Return true if recurring type is weekly.
	 */
	public boolean isWeekly()
	{
		return this.equals(RecurringType.WEEKLY);
	}

	/**
	 * Return true if recurring type is monthly by weekday, i.e., 
	 * first Wednesday of the month.
	 */
	public boolean isMonthlyByWeekday()
	{
		return this.equals(MONTHLY_BY_WEEKDAY);
	}
	
	/**
	 * Return true if recurring type is monthly by day of the month, i.e., 
	 * 1st day of month, 14th day of month, etc.
	 */
	public boolean isMonthlyByDay()
	{
		return this.equals(MONTHLY_BY_DAY);
	}

}

/*
 * Sorts jobs by the id of their current disposition, then by name when the ids are equal; any pair
 * in which either object is not a Job compares as -1.
 */
package com.renrevia.scheduler.job;

import java.util.Comparator;

public class JobComparator implements Comparator
{
	public boolean equals(Object object) 
	{ 
		return (object instanceof JobComparator);
	}
	
	public int compare(Object o1, Object o2)
	{
		if ((o1 instanceof Job) && (o2 instanceof Job))
		{
			Job j1 = (Job) o1;
			Job j2 = (Job) o2;
			
			int id1 = j1.getJobDisposition().getId();
			int id2 = j2.getJobDisposition().getId();
			
			if (id1 > id2) return 1;
			// When disposition ids are equal, String.compareTo on the names decides, so jobs with
			// the same disposition sort alphabetically.
			if (id1 == id2) return j1.getName().compareTo(j2.getName());
			if (id1 < id2) return -1;
			return -1;
		}

		return -1;
	}
}

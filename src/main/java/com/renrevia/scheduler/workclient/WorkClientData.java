/*
 * Holds a work client's name, group, runtime, current task and status, allowed tasks, config id
 * and flags in public fields, and is serializable. Equality, hashing, ordering and the printed
 * form use only the name.
 */
package com.renrevia.scheduler.workclient;

import com.renrevia.scheduler.job.TaskDefinition;
import com.renrevia.scheduler.job.TaskStatus;

import java.io.Serializable;
import java.util.Set;

public class WorkClientData implements Serializable, Comparable {

	private static final long	serialVersionUID	= 8100L;

	static {
		new String("$Id: WorkClientData.java 42649 2012-06-18 16:26:55Z builder@vendor.example $");
	}

	public String name;
	public String groupName;
	public TaskDefinition	task;
	public TaskStatus wcdStatus;
	public Set allowedTasks;
	public String runtime;
	public String configID;
	public boolean distributed;
	public boolean isCollectionMaintWC;
	
	WorkClientData (String name) {
		this.name = name;
	}
	
	WorkClientData (String name, boolean distributed) {
		this.name = name;
		this.distributed = distributed;
	}
	
	/**
	 * Both flag strings are parsed with Boolean.valueOf, so only "true" in any letter case gives
	 * true, and null or any other text gives false.
	 */
	WorkClientData (String name, String groupName, String runtime, TaskDefinition task, TaskStatus wcdStatus, Set allowedTasks, String configID, String distributed, String collectionMaintWC) {
		this.name = name;
		this.groupName = groupName;
		this.runtime = runtime;
		this.task	= task;
		this.wcdStatus	= wcdStatus;
		this.allowedTasks = allowedTasks;
		this.configID = configID;
		this.distributed = Boolean.valueOf(distributed).booleanValue();
		if(collectionMaintWC != null){
			this.isCollectionMaintWC = Boolean.valueOf(collectionMaintWC).booleanValue();
		}
		else{
			this.isCollectionMaintWC = false;
		}
	}
		
	/**
	 * Two entries with the same name are equal whatever their other fields hold.
	 */
	public boolean equals (Object o) {
		WorkClientData wcd = (WorkClientData)o;
		return name.equals(wcd.name);
	}
	
	public int hashCode () {
		return name.hashCode();
	}
	
	public String toString() {
		return "WCD(" + name + ")";
	}
	
	public boolean isCollectionMaintWC(){
		return this.isCollectionMaintWC;
	}
	
	public boolean isDistributed () {
		return this.distributed;
	}
	
	/**
	 * Orders by name; the same object gives 0, and for null or a non-WorkClientData it returns 1,
	 * sorting this instance after it.
	 */
	public int compareTo (Object that) {
		if ( this == that ) {
			return 0;
		}
		
		if ( that == null || !(that instanceof WorkClientData ) ) {
			return 1;
		}
		
		WorkClientData thatWCD = (WorkClientData)that;
		return name.compareTo(thatWCD.name);
	}
		
}

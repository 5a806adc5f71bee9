/*
 * Describes one work client: its name, location, whether it is distributed, which instances may
 * run it, which tasks it may take, a config id and the status timer. Every accessor synchronizes
 * on the instance, and equality and hashing use only the name. The timer is held in milliseconds:
 * the setter converts seconds and substitutes a 20-second default.
 */
package com.renrevia.scheduler.workclient;

import com.renrevia.scheduler.job.TaskDefinition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WorkClientDefinition implements Serializable {

	private static final long	serialVersionUID	= 8100L;

	static {
		new String("$Id: WorkClientDefinition.java 42649 2012-06-18 16:26:55Z builder@vendor.example $");
	}
	
	private String name;
	private String location;
	private Integer workclientStatusTimer;
	private boolean isDistributed;
	/**
	 * An empty list means every instance may run this client.
	 */
	private List instances = Collections.EMPTY_LIST;
	/**
	 * Held as a HashSet, so isAllowedTask depends on TaskDefinition's equals and hashCode.
	 */
	private HashSet allowedTasks = new HashSet();
	private String configId = null;
	
	public WorkClientDefinition() {
	}
	
	
	public WorkClientDefinition( WorkClientDefinition workClientDefinition) {
		this();
		this.name = workClientDefinition.getName();
		this.location = workClientDefinition.getLocation();
		// Copies the stored milliseconds directly, bypassing the setter, so the value isn't
		// multiplied again; reading through the getter also stores the default in the source if it
		// was unset.
		this.workclientStatusTimer = workClientDefinition.getWorkClientStatusTimer();
		this.isDistributed = workClientDefinition.isDistributed();
		// Throws NullPointerException if the source's instances is null;
		// allowedTasks set to null is copied as null.
		this.instances = new ArrayList(workClientDefinition.getInstances());
		Set sourceAllowedTasks = workClientDefinition.getAllowedTasks();
		this.allowedTasks = sourceAllowedTasks == null ? null : new HashSet(sourceAllowedTasks);
	}
	
	public synchronized String getName() {
		return name;
	}
	
	public synchronized void setName(String name) {
		this.name = name;
	}
	
	public synchronized String getLocation() {
		return location;
	}
	
	public synchronized void setLocation(String location) {
		this.location = location;
	}
	
	public synchronized boolean isDistributed() {
		return isDistributed;
	}
	
	public synchronized void setDistributed(boolean isDistributed) {
		this.isDistributed = isDistributed;
	}
	
	public synchronized List getInstances() {
		return instances;
	}
	
	public synchronized void setInstances(List instances) {
		this.instances = instances;
	}
	
	public synchronized Set getAllowedTasks() {
		return allowedTasks;
	}
	
	public synchronized void setAllowedTasks(HashSet allowedTasks) {
		this.allowedTasks = allowedTasks;
	}
	
	public synchronized boolean isAllowedTask(TaskDefinition taskDefinition) {
		return allowedTasks.contains(taskDefinition);
	}
	
	/**
	 * Example: instances "a" and "b" accept "a" and reject "c"; a null or empty list accepts any
	 * name.
	 */
	public synchronized boolean isValidInstance(String instanceName) {
		if (instances == null || instances.size() == 0 ) {
			return true;
		}
		
		return instances.contains(instanceName);
	}
	
		
	public synchronized String getConfigId() {
		return configId;
	}
	
	public synchronized void setConfigId( String configId ) {
		this.configId = configId;
	}
		
	public synchronized Integer getWorkClientStatusTimer() {
		// A timer never set stays null until first read, then becomes 20000 ms.
		if ( this.workclientStatusTimer == null ) {
			this.workclientStatusTimer = new Integer(20*1000);
		}
		return this.workclientStatusTimer;
	}
	
	public synchronized void setWorkClientStatusTimer(Integer workclientStatusTimer) {
		 // Takes seconds: 5 or more becomes that many thousand milliseconds, while null, 0 or
		 // anything under 5 falls back to 20000. Example: 30 gives 30000, and 4 gives 20000.
		 if(workclientStatusTimer !=null && workclientStatusTimer.intValue() != 0 && workclientStatusTimer.intValue()>=5) {
			 this.workclientStatusTimer = new Integer(1000*(workclientStatusTimer.intValue()));
		 }
		 else {
			this.workclientStatusTimer = new Integer(20*1000);			
		 }
	}
	
	
	public String toString() {
		return name + ":" + location + ":" + isDistributed;
	}
	
	/**
	 * Name alone drives hashing and equality, so two definitions with the same name count as one
	 * in sets and as map keys.
	 */
	public synchronized int hashCode() {
		return getName().hashCode();
	}
	
	public synchronized boolean equals(Object o) {
		WorkClientDefinition other = (WorkClientDefinition)o;
		
		return name.equals(other.getName());
	}
}

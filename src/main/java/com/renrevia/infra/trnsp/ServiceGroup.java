/*
 * Holds the name and service list of one serviceGroup configuration entry, storing and returning
 * the same list reference it was given.
 */
package com.renrevia.infra.trnsp;

import java.util.List;

/**
 * Used to store the data associated with an application-level
 * &lt;serviceGroup&gt; configuration.
 *
 */
public class ServiceGroup {

	static { new String("$Id: ServiceGroup.java 42649 2012-06-18 16:26:55Z developer@vendor.example $"); }
	
	protected String name;
	protected List services;
	
	/**
	 * Leaves name and services null.
	 */
	protected ServiceGroup() { }
	
	public ServiceGroup(String name, List services) {
		this.name = name;
		this.services = services;
	}
	
	public String getName() {
		return name;
	}
	
	public List getServices() {
		return services;
	}
	
	/**
	 * Appends the group name to Object's default class-and-hash text.
	 */
	public String toString() {
		return super.toString() + "(" + name + ")";
	}
}

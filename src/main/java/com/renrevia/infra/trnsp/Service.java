/*
 * Holds one configured service's values in public fields that the constructor sets and callers
 * read directly, with toString rendering them for logs.
 */
package com.renrevia.infra.trnsp;

/**
 * Stores configuration data of a service.
 *
 */
public class Service {

	static { new String("$Id: Service.java 42649 2012-06-18 16:26:55Z developer@vendor.example $"); }

	public Class impl; 
	public String key;
	
	public String name; //Config service name
	public Class managerClass;
	
	public int rsm; //resident session mode
	public int shutdownOrder;
	
	public Service(	
		Class impl,
		String key,
		String name,
		Class managerClass,
		int residentSessionMode,
		int shutdownOrder) {
		
		this.impl = impl;
		this.key = key;
		this.name = name;
		this.managerClass = managerClass;
		// The constructor's residentSessionMode argument is stored under the field name rsm.
		this.rsm = residentSessionMode;
		this.shutdownOrder = shutdownOrder;
	}
		
	public boolean shouldUseContextApp() {
		return false;
	}

	/**
	 * In this text the shutdown order appears under the label sdo.
	 */
	public String toString () {
		return 
			"Service(" + 
			" name=" + name + 
			",key=" + key +
			",impl=" + impl.getName() +
			",rsm=" + rsm + 
			",sdo=" + shutdownOrder + 
			", manager=" + managerClass + ")";
	}
}

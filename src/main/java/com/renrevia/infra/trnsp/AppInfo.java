package com.renrevia.infra.trnsp;

import java.io.Serializable;

/**
 * 
 * <code>You do not use this class directly</code>
 * 
 * <p>
 * This class holds information about an application. It is created by
 * <code>AppInfoController</code>.
 * </p>
 * <p>
 * The currently-defined information includes the following:
 * </p>
 * <ul>
 * <li>The <i>name</i> of the application</li>
 * <li>A <i>description</i> of the application (can be null)</li>
 * </ul>
 */
public class AppInfo implements Serializable {
	private static final long serialVersionUID = 8100L;
	static
	{
		// Builds a throwaway string holding the version-control keyword once, when the class is
		// loaded.
		new String( "$Id: AppInfo.java 42649 2012-06-18 16:26:55Z build.owner@vcs.example $" );
	}

	/**
	 * Public and mutable; the no-argument constructor leaves both fields null until assigned.
	 */
	public String name;
	/**
	 * May be null when the configuration has no description entry.
	 */
	public String desc;

	public AppInfo() { }

	public AppInfo( String name, String desc ) {
		this.name = name;
		this.desc = desc;
	}
}

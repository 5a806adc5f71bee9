/*
 * Gives a GroupPicker a fixed list of five status strings, in the order Added, Modified, Deleted,
 * In Conflict, Other, each of which also serves as its own display text.
 */
package com.renrevia.workbench.language.search;

import java.util.ArrayList;
import java.util.List;

public class StatusPicker extends GroupPicker
{
	/**
	 * These constants are package-private, so other classes in this search package can compare
	 * against the same strings the picker lists.
	 */
	static final String STATUS_ADDED = "Added";
	static final String STATUS_MODIFIED = "Modified";
	static final String STATUS_DELETED = "Deleted";
	static final String STATUS_CONFLICT = "In Conflict";
        static final String STATUS_OTHER = "Other";

	// constructor
	public StatusPicker() throws Exception
	{
            // call the parent class constructor
            super();
	}

	//---------------------------------------------
	// implementation of abstract methods
	//---------------------------------------------
	public List getObjects() throws Exception
	{
		// create our result list
		List statusList = new ArrayList();
                statusList.add(STATUS_ADDED);
                statusList.add(STATUS_MODIFIED);
                statusList.add(STATUS_DELETED);
                statusList.add(STATUS_CONFLICT);
                statusList.add(STATUS_OTHER);

		// return the list
		return statusList;
	}

	//---------------------------------------------
	// implementation of abstract methods
	//---------------------------------------------
	public String getDisplayString(Object pObject)
	{
            // The cast holds because getObjects only supplies Strings; each status is displayed
            // exactly as stored.
            return (String) pObject;
	}
}

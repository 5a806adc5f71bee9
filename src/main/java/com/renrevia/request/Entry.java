/*
 * Abstract base whose constructor only passes the given key on to Node as its name.
 */
package com.renrevia.request;

import com.renrevia.util.xml.Node;

abstract class Entry
	extends Node
{
    private static final String cvsId = "$Id: Entry.java 42649 2012-06-18 16:26:55Z dev.user@company.example $";

	public Entry(String key)
	{
		super(key);
	}
}

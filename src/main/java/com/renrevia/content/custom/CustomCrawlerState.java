package com.renrevia.content.custom;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Simple state class for custom crawlers. This class is
 * generic and has no enforced definition. A crawler can store multiple
 * serializable values in here.
 * 
 */
public class CustomCrawlerState implements Serializable
{
	/** Standard serialize version UID */
	private static final long serialVersionUID = 8100L;
	
	static 
	{
		new String("$Id: CustomCrawlerState.java 42649 2012-06-18 16:26:55Z builder@host.example $");
	}
    /**
     * All values are held here; the map must hold only serializable values so the whole state can
     * be serialized.
     */
    HashMap state = new HashMap();

    /** get value by key */
    public Serializable get(String name)
    {
        return (Serializable) state.get(name);
    }
    /** set value by key and return old value if any */
    public Serializable set(String name, Serializable value)
    {
        // A null value is stored as is, so get then returns null just as for a missing key.
        return (Serializable) state.put(name, value);
    }
}

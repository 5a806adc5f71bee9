package com.renrevia.content;

import java.io.Serializable;

/**
 * Holds one crawler-defined serializable object kept between crawls; the object must be
 * serializable for this state to serialize.
 */
public class CrawlerState implements Serializable
{
	private static final long serialVersionUID = 8100L;
    static { new String("$Id: CrawlerState.java 42649 2012-06-18 16:26:55Z dev.user@corp.example $"); }

	
	protected Serializable state;
	
	/**
	 * Set custom state object that implements the Serializable interface.
	 * @param state Custom state object
	 */
	public void set(Serializable state) 
	{
		this.state = state;
	}
	
	/**
	 * Returns the custom state object set via the set() method.
	 * @return The last state object set or NULL if set() method
	 * was not called.
	 */
	public Serializable get() { return state; }
}

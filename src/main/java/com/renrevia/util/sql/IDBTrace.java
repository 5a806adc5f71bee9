package com.renrevia.util.sql;

/**
 * An interface for objects we wish to log database activity in
 * a particularly verbose manner. 
 */
public interface IDBTrace {

	/**
	 * Return a "signature" unique to this object. 
	 */
	public String getId();

	/**
	 * Write the string to an extra trace log.
	 */
	public void log(String text);
}

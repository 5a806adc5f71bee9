package com.renrevia.infra.trnsp;

/**
 * 
 * Log message ids of this package
 */
public interface ILogConstants
	extends com.renrevia.log.ILogConstants
{

	/**
	 * Adds this package's id to the inherited log constants.
	 */
	public static final String NO_CONFIGURATION = "NO_CONFIGURATION";

}

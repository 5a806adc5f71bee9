package com.renrevia.common;

/**
 * Adds nothing to the inherited logging constants.
 */
public interface ILogConstants extends com.renrevia.log.ILogConstants {
	// add any constants specific to your packages here
}

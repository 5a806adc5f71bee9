/*
 * Serializable setup hook whose setup method may throw any checked exception.
 */
package com.renrevia.scheduler.job;

import java.io.Serializable;

public interface IInitTaskRunner extends Serializable {
	void setup() throws Exception;
}

/*
 * Signals a pop or peek on an empty Rollback, using the ADMIN_ROLLBACK_EMPTY config error ID.
 */
package com.renrevia.admin;

import com.renrevia.config.ConfigException;

/**
 * wrapper class for ADMIN_ROLLBACK_EMPTY exception
 */
class RollbackEmptyException extends ConfigException {
	private static final long serialVersionUID = 8100L;

	public RollbackEmptyException() {
		super("ADMIN_ROLLBACK_EMPTY");
	}

}

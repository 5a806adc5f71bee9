/*
 * Raised by Rollback.pop(key) when no entry matches. The key is carried as the single message
 * argument of ADMIN_ROLLBACK_KEY_NOT_FOUND.
 */
package com.renrevia.admin;

import com.renrevia.config.ConfigException;

/**
 * wrapper class for ADMIN_ROLLBACK_KEY_NOT_FOUND exception
 */
class RollbackKeyNotFoundException extends ConfigException {
	private static final long serialVersionUID = 8100L;

	public RollbackKeyNotFoundException(String key) {
		super("ADMIN_ROLLBACK_KEY_NOT_FOUND", new Object[] { key });
	}
}

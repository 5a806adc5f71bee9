package com.renrevia.content;

import com.renrevia.config.ConfigControllerException;

/**
 * Raised while the configuration is read when a collection name cannot be used (e.g. a reserved
 * device name such as "CON"); the crawler config controllers let it through as the config error.
 */
public class IllegalCollectionNameException extends ConfigControllerException
{
	private static final long serialVersionUID = 8100L;

	/**
	 * The name is the only message argument; neither constructor passes a cause.
	 */
	public IllegalCollectionNameException(String id, String name)
	{ super(id, new Object[] { name }, null); }

	public IllegalCollectionNameException(String id, Object[] args)
	{ super(id, args, null); }
}

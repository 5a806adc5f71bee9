package com.renrevia.util.uuid;

import java.util.UUID;

/**
 * Makes random (version 4) UUIDs.
 */
public class UUIDGenerator
{

	public UUIDGenerator()
	{
	}

	/**
	 * @return a new random UUID.
	 */
	public UUID getUUID()
	{
		return UUID.randomUUID();
	}

	/**
	 * @return a new random UUID in its 36 character form.
	 */
	public static String generateUUIDString()
	{
		// Lowercase hex in groups of 8-4-4-4-12, 36 characters with the hyphens.
		return UUID.randomUUID().toString();
	}
}

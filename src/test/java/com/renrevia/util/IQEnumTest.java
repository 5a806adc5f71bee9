/*
 * Checks IQEnum's registry through OSType constants: decoding by name, id or alias returns the
 * registered instance, while an unknown name or id gives null. Adding a name that already exists
 * returns that same constant and registers the extra alias.
 */
package com.renrevia.util;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IQEnumTest
{
	@Test
	public void decodesByIdAndName()
	{
		assertSame(OSType.OS_WINDOWS, OSType.decode("windows"));
		assertSame(OSType.OS_WINDOWS, OSType.decode(OSType.OS_WINDOWS.getId()));
		assertSame(OSType.OS_GENERIC, OSType.decode(OSType.OS_GENERIC.getId()));
		// ids follow the order of add
		assertTrue(OSType.OS_GENERIC.getId() < OSType.OS_WINDOWS.getId());
		assertNull(OSType.decode("no such os"));
		assertNull(OSType.decode(-5));
		assertTrue(IQEnum.getInstances(OSType.class).contains(OSType.OS_WINDOWS));
	}

	@Test
	public void addingAgainKeepsTheConstantAndAliasesDecode()
	{
		// The alias array is what makes "win32" decodable in the next assertion.
		OSType again = (OSType)IQEnum.add(OSType.class, "windows", new String[] {"win32"});
		assertSame(OSType.OS_WINDOWS, again);
		assertSame(OSType.OS_WINDOWS, OSType.decode("win32"));
	}
}

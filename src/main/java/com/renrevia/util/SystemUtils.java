package com.renrevia.util;

import java.util.Properties;

/**
 * This class provides utility methods for getting/setting system properties.  It just wraps up
 * the basic accessors so that we can use them with a security manager.
 * 
 */
public class SystemUtils  {
	private SystemUtils() { }

	public static final String getProperty(String name)	{
		return getProperty(name, null);
	}

	/**
	 * If a security manager denies the read, defaultValue is returned instead of throwing.
	 */
	public static final String getProperty(String name, String defaultValue) {
		String rc;
		try {
			rc = System.getProperty(name, defaultValue);
		} catch (SecurityException ex) {
			rc = defaultValue;
		}
		return rc;
	}

	public static final Properties getProperties() {
		Properties rc;
		try {
			rc = System.getProperties();
		} catch (SecurityException ex) {
			// If reading is denied, this returns an empty Properties that is not tied to the
			// system.
			rc = new Properties();
		}
		return rc;
	}

	/**
	 * Returns false instead of throwing when a security manager denies the change.
	 */
	public static final boolean setProperties(Properties newProperties) {
		boolean rc = false;
		try {
			System.setProperties(newProperties);
			rc = true;
		} catch (SecurityException ex) {
			rc = false;
		}
		return rc;
	}

	public static final boolean setProperty(String name, String value) {
		boolean rc = false;
		try {
			System.setProperty(name, value);
			rc = true;
		} catch (SecurityException ex) {
			rc = false;
		}
		return rc;
	}
}

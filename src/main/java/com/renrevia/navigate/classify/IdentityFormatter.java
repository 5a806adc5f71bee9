/*
 * Formats values unchanged: a range becomes "d1 - d2" (1.0 and 2.5 give "1.0 - 2.5"), a single
 * double uses Java's default conversion (3 gives "3.0"), and strings come back as given.
 */
package com.renrevia.navigate.classify;

import com.renrevia.navigate.NavigationException;
import com.renrevia.navigate.Resources;

/**
 * Doesn't format.
 * 
 */
public class IdentityFormatter implements Formatter {
	static {
		String revision = "$Id: IdentityFormatter.java 42649 2012-06-18 16:26:55Z maintainer@example.com $";
	}

	public String format(double d1, double d2) throws NavigationException {
		return d1 + " - " + d2;
	}

	public String format(double d) throws NavigationException {
		return d + "";
	}

	public String format(String str) throws NavigationException {
		return str;
	}

	public String toString() {
		return Resources.get("IDENTITY_FORMATTER");
	}

	public Object clone() {
		return new IdentityFormatter();
	}
}

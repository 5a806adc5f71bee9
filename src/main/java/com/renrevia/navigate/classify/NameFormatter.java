package com.renrevia.navigate.classify;

import com.renrevia.navigate.NavigationException;
import com.renrevia.navigate.Resources;

/**
 * Assumes the data is formatted "first middle last" and returns the form "last,
 * first middle"
 * 
 */
public class NameFormatter extends IdentityFormatter {

	static {
		String revision = "$Id: NameFormatter.java 42649 2012-06-18 16:26:55Z maintainer@example.com $";
	}

	/**
	 * For example, "John Q Public" becomes "Public, John Q"; a value with no space comes back
	 * unchanged.
	 */
	public String format(String str) throws NavigationException {
		int pos = str.lastIndexOf(" ");
		if (pos == -1)
			return str;
		return str.substring(pos + 1) + ", " + str.substring(0, pos);
	}

	public Object clone() {
		return new NameFormatter();
	}

	public String toString() {
		return Resources.get("NAME_FORMATTER");
	}
}

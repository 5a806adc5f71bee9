/*
 * Represents a redirect as an XML node named Redirect. Its text is the target location, and it
 * carries an optional type attribute.
 */
package com.renrevia.request;

import com.renrevia.util.xml.Node;

/**
 * A redirect to a location
 */
public class Redirect extends Node implements INameConstants {
	private static final long serialVersionUID = 8100L;

	static {
		new String("$Id: Redirect.java 42649 2012-06-18 16:26:55Z author1@vcs.example $");
	}

	protected Redirect() {
		super("Redirect");
	}

	public Redirect(String location) {
		this();
		setText(location);
	}

	public Redirect(String location, String type) {
		this(location);
		// A null type leaves the type attribute unset instead of storing a null value.
		if (type != null) {
			putAttribute("type", type);
		}
	}
}

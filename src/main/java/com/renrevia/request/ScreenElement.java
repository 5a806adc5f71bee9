package com.renrevia.request;

import com.renrevia.util.xml.Node;

/**
 * A ScreenElement is a part of a screen that is named. This serves as the base
 * class for screen elements used to build the screen portion of the response.
 */
public abstract class ScreenElement extends Node implements INameConstants {

	static {
		new String(
				"$Id: ScreenElement.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $");
	}

	/**
	 * The name is kept as the "name" attribute, and the type becomes the element name.
	 */
	public ScreenElement(String type, String name) {
		super(type);
		putAttribute("name", name);
	}
}

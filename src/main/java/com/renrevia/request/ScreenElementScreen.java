package com.renrevia.request;

/**
 * A ScreenElementScreen is a portion of a screen that is named. It is used to
 * represnet the screen that was rendered by the particular request.
 */
public class ScreenElementScreen extends ScreenElement implements INameConstants {

	private static final long serialVersionUID = 8100L;

	static {
		new String(
				"$Id: ScreenElementScreen.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $");
	}

	public ScreenElementScreen(String name) {
		// Every screen element of this kind is written with the element name "screen".
		super("screen", name);
	}

	public String getName() {
		// Reads the name back from the attribute set by the base constructor.
		return getAttribute("name");
	}
}

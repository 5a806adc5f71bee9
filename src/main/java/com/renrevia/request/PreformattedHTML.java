/*
 * Wraps a piece of HTML text as an XML node named HTML, so it can sit in a node tree with its text
 * set when it is built.
 */
package com.renrevia.request;

import com.renrevia.util.xml.Node;

/**
 * A snippet of preformatted HTML
 */
public class PreformattedHTML extends Node {
	private static final long serialVersionUID = 8100L;

	static {
		new String("$Id: PreformattedHTML.java 42649 2012-06-18 16:26:55Z author1@vcs.example $");
	}

	public PreformattedHTML() {
		super("HTML");
	}

	public PreformattedHTML(String text) {
		this();
		setText(text);
	}
}

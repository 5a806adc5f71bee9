/*
 * Names a kind of ontology label; both attributes and relations implement it.
 */
package com.renrevia.dictionary.ontology;

public interface Category {
	public String getName();
}

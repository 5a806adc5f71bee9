/*
 * Shared string constants for NLP configuration keys, gathered in one interface so implementing
 * classes can use them unqualified.
 */
package com.renrevia.nlp;

public interface INLPConfigConstants 
{
	public static final String CLASS = "class";
	public static final String METHOD = "method";
	public static final String PROPERTIES = "properties";
	public static final String ENABLED = "enabled";
	public static final String CREATE_INSTANCES = "createInstances";
	public static final String NORMALIZER = "normalizer";
}

/*
 * Adds four NLP message identifiers to the ILogConstants set; each constant's value equals its own
 * name.
 */
package com.renrevia.nlp;

import com.renrevia.log.ILogConstants;

public interface INLPLogConstants extends ILogConstants 
{
 	public static final String NULL_VALUE = "NULL_VALUE";
 	public static final String NO_CLASS_NAME = "NO_CLASS_NAME";
 	public static final String NO_METHOD_NAME = "NO_METHOD_NAME";
 	public static final String NO_NORMALIZER = "NO_NORMALIZER";
}

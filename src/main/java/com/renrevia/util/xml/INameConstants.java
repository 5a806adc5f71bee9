package com.renrevia.util.xml;

/**
 * Names shared by the nodes of this package: the attribute marking a node whose text is an
 * encoded object.
 */
public interface INameConstants
{
	/** Attribute (value "true") of a node whose text is a deflated, base64 encoded object. */
	String BINARY = "binary";
}

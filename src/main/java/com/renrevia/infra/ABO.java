package com.renrevia.infra;

/**
 * Base of the objects that describe themselves as indented text (synch groups and their status,
 * log store index entries): subclasses append their description in identity(StringBuffer, int),
 * nested members one indent level deeper.
 */
public abstract class ABO
{
	/**
	 * The text written once per indent level.
	 */
	protected static final String INDENT = "   ";

	/**
	 * Appends indent levels of indentation to sb and returns sb.
	 */
	protected static StringBuffer indent(StringBuffer sb, int indent)
	{
		// A zero or negative level appends nothing; each level adds INDENT, so level 2 adds six
		// spaces.
		for (int i = 0; i < indent; i++)
		{
			sb.append(INDENT);
		}
		return sb;
	}

	/**
	 * Appends the description of this object to sb, indented indent levels, and returns sb.
	 */
	public abstract StringBuffer identity(StringBuffer sb, int indent);

	/**
	 * The description of this object, not indented.
	 */
	public String identity()
	{
		// A fresh buffer at level zero, so nested members start one level in.
		return identity(new StringBuffer(), 0).toString();
	}
}

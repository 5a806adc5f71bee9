package com.renrevia.infra.security;

/**
 * A field of a login form (input, display or constant field): a named value that can be cloned
 * and serialized as a "field" node of the login spec.
 */
public abstract class Field extends FieldValue implements Cloneable
{
	public Field(String name)
	{
		super(name);
	}

	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException ex)
		{
			// Field implements Cloneable, so this is only reached if that contract breaks.
			throw new InternalError(ex.toString());
		}
	}
}

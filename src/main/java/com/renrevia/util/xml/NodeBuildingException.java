package com.renrevia.util.xml;

import com.renrevia.infra.RenreviaException;

/**
 * Thrown by node processors when the content of a node is not what they need
 * (a missing tag, attribute or text). The builder reports it with the parser position.
 */
public class NodeBuildingException extends RenreviaException
{

	// Support unique object serialization across version
	private static final long serialVersionUID = 8100L;

	public NodeBuildingException(String id)
	{
		super(id);
	}

	/**
	 * The args fill in the message named by the id; none of these constructors carries a parser
	 * position.
	 */
	public NodeBuildingException(String id, Object[] args)
	{
		super(id, args);
	}

	public NodeBuildingException(String id, Throwable cause)
	{
		super(id, cause);
	}
}

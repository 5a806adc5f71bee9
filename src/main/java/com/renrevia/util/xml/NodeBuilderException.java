package com.renrevia.util.xml;

import com.renrevia.infra.RenreviaException;

/**
 * Exception thrown when a document cannot be built into nodes: the XML is not well formed
 * (or not valid, in strict mode), or a node processor failed. Carries the line and column
 * of the parser where known (-1 otherwise).
 */
public class NodeBuilderException extends RenreviaException
{

	// Support unique object serialization across version
	private static final long serialVersionUID = 8100L;

	private final int line;

	private final int column;

	public NodeBuilderException(int line, int column, String message, Throwable cause)
	{
		// The message arguments are line, column and message, in that order; -1 stands for an
		// unknown position.
		super("NODE_BUILDER_FAILURE", new Object[] {Integer.valueOf(line), Integer.valueOf(column), message}, cause);
		this.line = line;
		this.column = column;
	}

	public int getLine()
	{
		return line;
	}

	public int getColumn()
	{
		return column;
	}
}

package com.renrevia.util.ewr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One error or warning: its type, the scope it concerns (a service or an object), the
 * message key, a numeric code and the values to put into the message.
 */
public class ErrorRecord implements Serializable
{

	// Support unique object serialization across version
	private static final long serialVersionUID = 8100L;

	private final ErrorTypeEnum type;

	private final String scope;

	private final String message;

	private final int code;

	private final List replacementValues;

	public ErrorRecord(ErrorTypeEnum type, String scope, String message, int code, List replacementValues)
	{
		this.type = type;
		this.scope = scope;
		this.message = message;
		this.code = code;
		// Copied, so later changes to the caller's list do not reach the record; null gives an
		// empty list.
		this.replacementValues = (replacementValues == null) ? new ArrayList() : new ArrayList(replacementValues);
	}

	public ErrorTypeEnum getType()
	{
		return type;
	}

	public String getScope()
	{
		return scope;
	}

	public String getMessage()
	{
		return message;
	}

	public int getCode()
	{
		return code;
	}

	public List getReplacementValues()
	{
		// The record's own list: changing it changes the record.
		return replacementValues;
	}

	@Override
	public String toString()
	{
		// A null type prints as an empty name; the values are added only when there are some.
		return ((type == null) ? "" : type.getName()) + " " + code + " " + scope + ": " + message
			+ (replacementValues.isEmpty() ? "" : " " + replacementValues);
	}
}

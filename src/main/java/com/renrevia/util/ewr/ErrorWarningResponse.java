package com.renrevia.util.ewr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The errors and warnings met while serving one request, sent back with the response.
 */
public class ErrorWarningResponse implements Serializable
{

	// Support unique object serialization across version
	private static final long serialVersionUID = 8100L;

	private final List<ErrorRecord> errors = new ArrayList<ErrorRecord>();

	private final List<ErrorRecord> warnings = new ArrayList<ErrorRecord>();

	public void addError(ErrorTypeEnum type, String scope, String message, int code)
	{
		// The record gets an empty list of replacement values.
		errors.add(new ErrorRecord(type, scope, message, code, null));
	}

	public void addError(ErrorTypeEnum type, String scope, String message, int code, List replacementValues)
	{
		errors.add(new ErrorRecord(type, scope, message, code, replacementValues));
	}

	public void addWarning(ErrorTypeEnum type, String scope, String message, int code)
	{
		// Warnings take no replacement values.
		warnings.add(new ErrorRecord(type, scope, message, code, null));
	}

	public boolean hasErrors()
	{
		return !errors.isEmpty();
	}

	public boolean hasWarnings()
	{
		return !warnings.isEmpty();
	}

	public List<ErrorRecord> getErrors()
	{
		// The list itself, not a copy: adding to it counts for hasErrors() and toString().
		return errors;
	}

	public List<ErrorRecord> getWarnings()
	{
		return warnings;
	}

	public void clear()
	{
		// Afterwards hasErrors() and hasWarnings() are both false.
		errors.clear();
		warnings.clear();
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// Errors come before warnings, one record per line, each ending in '\n'.
		for (ErrorRecord er : errors)
		{
			sb.append("ERROR ").append(er).append('\n');
		}
		for (ErrorRecord er : warnings)
		{
			sb.append("WARNING ").append(er).append('\n');
		}
		return sb.toString();
	}
}

package com.renrevia.util.ewr;

import com.renrevia.util.IQEnum;

/**
 * Kinds of the errors and warnings collected in an ErrorWarningResponse.
 */
public class ErrorTypeEnum extends IQEnum
{

	// Support unique object serialization across version
	private static final long serialVersionUID = 8100L;

	/** The request to the application was not valid (no request, bad method, bad parameters). */
	public static final ErrorTypeEnum APPLICATION_VALIDATION = add("APPLICATION_VALIDATION");

	/** An object given with the request was not valid (e.g. a missing or expired token). */
	public static final ErrorTypeEnum OBJECT_VALIDATION = add("OBJECT_VALIDATION");

	public static ErrorTypeEnum add(String name)
	{
		// The cast relies on IQEnum.add making an instance of the class passed in.
		return (ErrorTypeEnum)IQEnum.add(ErrorTypeEnum.class, name);
	}

	public static ErrorTypeEnum decode(int id)
	{
		return (ErrorTypeEnum)IQEnum.decode(ErrorTypeEnum.class, id);
	}

	public static ErrorTypeEnum decode(String name)
	{
		return (ErrorTypeEnum)IQEnum.decode(ErrorTypeEnum.class, name);
	}
}

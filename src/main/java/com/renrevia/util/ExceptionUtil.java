package com.renrevia.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers for showing exceptions.
 */
public class ExceptionUtil
{

	private ExceptionUtil()
	{
	}

	/**
	 * @return the stack trace of t (with its causes) as printed by printStackTrace.
	 * @throws IOException declared for the callers, which show the exception's text instead
	 */
	public static String getStackTrace(Throwable t) throws IOException
	{
		if (t == null)
		{
			// A null throwable gives an empty string, never the text "null".
			return "";
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		// The flush makes sure all printed text has reached the StringWriter.
		pw.flush();
		return sw.toString();
	}
}

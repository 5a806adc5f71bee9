package com.renrevia.infra.gateway.html13;

import java.io.PrintWriter;

import javax.servlet.ServletContext;

/**
 * The factory for Java runtimes without java.util.regex. The external regular expression library
 * it used is not part of this build and every supported runtime has java.util.regex, so it
 * works as RequestItemsFilterFactoryImpl14.
 */
public class RequestItemsFilterFactoryImpl13 extends RequestItemsFilterFactoryImpl14
{
	/**
	 * Adds nothing: patterns, logging and filters are those of RequestItemsFilterFactoryImpl14.
	 */
	public RequestItemsFilterFactoryImpl13(ServletContext context, PrintWriter pwError, boolean logThroughContainer)
	{
		super(context, pwError, logThroughContainer);
	}
}

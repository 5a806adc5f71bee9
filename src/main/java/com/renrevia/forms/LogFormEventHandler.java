/*
 * Writes the request's LogString value to the execution context's log as a FORM_EVENT event and
 * passes the context on.
 */
package com.renrevia.forms;

import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.request.HandlerException;
import com.renrevia.request.NamedHandler;
import com.renrevia.request.RequestContext;

/**
 * logs the request's LogString as a form event
 */
public class LogFormEventHandler implements NamedHandler, ILogConstants {
	protected static final String FORM_EVENT = "FORM_EVENT";

	public String getHandlerName() {
		return "Log Form Event";
	}

	public RequestContext handle(RequestContext requestContext) throws HandlerException {
		String logString = (String) requestContext.get("LogString");
		Execution.context().log().event(LOG_EVENT, FORM_EVENT, logString);
		// The same context is returned, so this handler only adds a log entry.
		return requestContext;
	}
}

package com.renrevia.request;

import com.renrevia.event.EventConstants;
import com.renrevia.event.EventDefinition;
import com.renrevia.event.EventHelper;
import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;
import com.renrevia.infra.Execution;
import com.renrevia.log.LogWriter;
import com.renrevia.log.MessageConstants;
import com.renrevia.log.MessageDefinition;

/**
 * {@link MessageDefinition}s, {@link EventDefinition}s and helper methods for
 * this module
 */
public class RequestHighlighterLogEvents implements MessageConstants, EventConstants {
	/**
	 * The revision string is held only as an embedded identifier and is never read by this class.
	 */
	private static final String __ident = "$Revision: 6225 $";

	/**
	 * Every message and event below is registered under this one module name, so changing it moves
	 * all of them at once.
	 */
	private static final String HTML_HIGHLIGHTER_MODULE = "com.renrevia.request";

	/** Message */
	public static final MessageDefinition HTML_HIGHLIGHTER_TIMEOUT = MessageDefinition.create(HTML_HIGHLIGHTER_MODULE, "HTML_HIGHLIGHTER_TIMEOUT",
			4, 2, 0);

	/** Message */
	public static final MessageDefinition HTML_HIGHLIGHTER_RESPONSE_CODE = MessageDefinition.create(HTML_HIGHLIGHTER_MODULE, "HTML_HIGHLIGHTER_RESPONSE_CODE",
			4, 2, 0);

	/** Message */
	public static final MessageDefinition HTML_HIGHLIGHTER_REDIRECT = MessageDefinition.create(HTML_HIGHLIGHTER_MODULE, "HTML_HIGHLIGHTER_REDIRECT", 4,
			2, 0);

	/** Message */
	public static final MessageDefinition HTML_HIGHLIGHTER_REDIRECT_LOCATION = MessageDefinition.create(HTML_HIGHLIGHTER_MODULE,
			"HTML_HIGHLIGHTER_REDIRECT_LOCATION", 3, 1, 0);

	/** Event */
	public static final EventDefinition HTML_HIGHLIGHTER_NOT_FOUND_ERROR = EventHelper.createAtomic(HTML_HIGHLIGHTER_MODULE, "HTML_HIGHLIGHTER_NOT_FOUND_ERROR",
			4, 0, new String[] { "URL", "ResponseCode" }, MessageDefinition.create(HTML_HIGHLIGHTER_MODULE,
					"HTML_HIGHLIGHTER_NOT_FOUND_ERROR", 3, 2, 8));

	/** Event */
	public static final EventDefinition HTML_HIGHLIGHTER_FORBIDDEN_ERROR = EventHelper.createAtomic(HTML_HIGHLIGHTER_MODULE, "HTML_HIGHLIGHTER_FORBIDDEN_ERROR",
			4, 0, new String[] { "URL", "ResponseCode" }, MessageDefinition.create(HTML_HIGHLIGHTER_MODULE,
					"HTML_HIGHLIGHTER_FORBIDDEN_ERROR", 3, 2, 8));

	/** Event */
	public static final EventDefinition HTML_HIGHLIGHTER_UNAUTHORIZED_ERROR = EventHelper.createAtomic(HTML_HIGHLIGHTER_MODULE, "HTML_HIGHLIGHTER_UNAUTHORIZED_ERROR",
			4, 0, new String[] { "URL", "ResponseCode" }, MessageDefinition.create(HTML_HIGHLIGHTER_MODULE,
					"HTML_HIGHLIGHTER_UNAUTHORIZED_ERROR", 3, 2, 8));

	/** Event */
	public static final EventDefinition HTML_HIGHLIGHTER_CLIENT_ERROR = EventHelper.createAtomic(HTML_HIGHLIGHTER_MODULE, "HTML_HIGHLIGHTER_CLIENT_ERROR",
			4, 0, new String[] { "URL", "ResponseCode" }, MessageDefinition.create(HTML_HIGHLIGHTER_MODULE,
					"HTML_HIGHLIGHTER_CLIENT_ERROR", 3, 2, 8));

	/** Event */
	public static final EventDefinition HTML_HIGHLIGHTER_SERVER_ERROR = EventHelper.createAtomic(HTML_HIGHLIGHTER_MODULE, "HTML_HIGHLIGHTER_SERVER_ERROR",
			4, 0, new String[] { "URL", "ResponseCode" }, MessageDefinition.create(HTML_HIGHLIGHTER_MODULE,
					"HTML_HIGHLIGHTER_SERVER_ERROR", 3, 2, 8));

	/**
	 * Convenience method to get the <code>LogWriter</code> from the current
	 * execution context and invoke
	 * {@link RequestHighlighterLogEvents#logHtmlHighlighterTimeout(LogWriter,String,int)}
	 * .
	 * 
	 * @param URL
	 *            URL that HTML Highlighter was processing when the timeout
	 *            occured.
	 * @param timeout
	 *            Timeout that was hit
	 */
	public static final void logHtmlHighlighterTimeout(String URL, int timeout) {
		LogWriter log = Execution.context().log();
		logHtmlHighlighterTimeout(log, URL, timeout);
	}

	/**
	 * Records a message to the log if it is needed for the current log settings
	 * 
	 * @param log
	 *            <code>LogWriter</code> to write to
	 * @param URL
	 *            URL that HTML Highlighter was processing when the timeout
	 *            occured.
	 * @param timeout
	 *            Timeout that was hit
	 */
	public static final void logHtmlHighlighterTimeout(LogWriter log, String URL, int timeout) {
		// The shouldWrite check comes first so the argument array and boxed Integer are built only
		// when the current log settings will keep the message; forceWrite then skips a second
		// check.
		if (log.shouldWrite(HTML_HIGHLIGHTER_TIMEOUT))
			log.forceWrite(HTML_HIGHLIGHTER_TIMEOUT, new Object[] { URL, new Integer(timeout) });
	}

	/**
	 * Convenience method to get the <code>LogWriter</code> from the current
	 * execution context and invoke
	 * {@link RequestHighlighterLogEvents#logHtmlHighlighterResponseCode(LogWriter,String,int)}
	 * .
	 * 
	 * @param URL
	 *            URL that HTML Highlighter was processing.
	 * @param code
	 *            HTTP response code
	 */
	public static final void logHtmlHighlighterResponseCode(String URL, int code) {
		LogWriter log = Execution.context().log();
		logHtmlHighlighterResponseCode(log, URL, code);
	}

	/**
	 * Records a message to the log if it is needed for the current log settings
	 * 
	 * @param log
	 *            <code>LogWriter</code> to write to
	 * @param URL
	 *            URL that HTML Highlighter was processing.
	 * @param code
	 *            HTTP response code
	 */
	public static final void logHtmlHighlighterResponseCode(LogWriter log, String URL, int code) {
		// Same pattern as the timeout message: no argument array is built unless the log will keep
		// it.
		if (log.shouldWrite(HTML_HIGHLIGHTER_RESPONSE_CODE))
			log.forceWrite(HTML_HIGHLIGHTER_RESPONSE_CODE, new Object[] { URL, new Integer(code) });
	}

	/**
	 * Convenience method to get the <code>LogWriter</code> from the current
	 * execution context and invoke
	 * {@link RequestHighlighterLogEvents#logHtmlHighlighterRedirect(LogWriter,String,int)}
	 * .
	 * 
	 * @param URL
	 *            URL that HTML Highlighter was processing proviing a redirect
	 * @param nested
	 *            the current nesting level of redirects
	 */
	public static final void logHtmlHighlighterRedirect(String URL, int nested) {
		LogWriter log = Execution.context().log();
		logHtmlHighlighterRedirect(log, URL, nested);
	}

	/**
	 * Records a message to the log if it is needed for the current log settings
	 * 
	 * @param log
	 *            <code>LogWriter</code> to write to
	 * @param URL
	 *            URL that HTML Highlighter was processing proviing a redirect
	 * @param nested
	 *            the current nesting level of redirects
	 */
	public static final void logHtmlHighlighterRedirect(LogWriter log, String URL, int nested) {
		// The nesting level is logged as a boxed Integer in the second slot, after the URL.
		if (log.shouldWrite(HTML_HIGHLIGHTER_REDIRECT))
			log.forceWrite(HTML_HIGHLIGHTER_REDIRECT, new Object[] { URL, new Integer(nested) });
	}

	/**
	 * Convenience method to get the <code>LogWriter</code> from the current
	 * execution context and invoke
	 * {@link RequestHighlighterLogEvents#logHtmlHighlighterRedirectLocation(LogWriter,String)}
	 * .
	 * 
	 * @param URL
	 *            URL of the location that was redirected to
	 */
	public static final void logHtmlHighlighterRedirectLocation(String URL) {
		LogWriter log = Execution.context().log();
		logHtmlHighlighterRedirectLocation(log, URL);
	}

	/**
	 * Records a message to the log if it is needed for the current log settings
	 * 
	 * @param log
	 *            <code>LogWriter</code> to write to
	 * @param URL
	 *            URL of the location that was redirected to
	 */
	public static final void logHtmlHighlighterRedirectLocation(LogWriter log, String URL) {
		// This message takes a single argument, the target URL, matching the one-field definition
		// above.
		if (log.shouldWrite(HTML_HIGHLIGHTER_REDIRECT_LOCATION))
			log.forceWrite(HTML_HIGHLIGHTER_REDIRECT_LOCATION, new Object[] { URL });
	}

	/**
	 * Looks up the event manager from the current execution context, so this must only be called
	 * where a context exists.
	 */
	public static final EventInstance recordHtmlHighlighterNotFoundError(String URL, int code) {
		EventManager events = Execution.context().eventManager();
		return recordHtmlHighlighterNotFoundError(events, URL, code);
	}

	public static final EventInstance recordHtmlHighlighterNotFoundError(EventManager events, String URL, int code) {
		// The argument order URL then code must match the field names given when the event was
		// defined.
		return events.record(HTML_HIGHLIGHTER_NOT_FOUND_ERROR, new Object[] { URL, new Integer(code) });
	}

	public static final EventInstance recordHtmlHighlighterForbiddenError(String URL, int code) {
		EventManager events = Execution.context().eventManager();
		return recordHtmlHighlighterForbiddenError(events, URL, code);
	}

	public static final EventInstance recordHtmlHighlighterForbiddenError(EventManager events, String URL, int code) {
		return events.record(HTML_HIGHLIGHTER_FORBIDDEN_ERROR, new Object[] { URL, new Integer(code) });
	}

	public static final EventInstance recordHtmlHighlighterUnauthorizedError(String URL, int code) {
		EventManager events = Execution.context().eventManager();
		return recordHtmlHighlighterUnauthorizedError(events, URL, code);
	}

	public static final EventInstance recordHtmlHighlighterUnauthorizedError(EventManager events, String URL, int code) {
		return events.record(HTML_HIGHLIGHTER_UNAUTHORIZED_ERROR, new Object[] { URL, new Integer(code) });
	}

	public static final EventInstance recordHtmlHighlighterClientError(String URL, int code) {
		EventManager events = Execution.context().eventManager();
		return recordHtmlHighlighterClientError(events, URL, code);
	}

	public static final EventInstance recordHtmlHighlighterClientError(EventManager events, String URL, int code) {
		return events.record(HTML_HIGHLIGHTER_CLIENT_ERROR, new Object[] { URL, new Integer(code) });
	}

	public static final EventInstance recordHtmlHighlighterServerError(String URL, int code) {
		EventManager events = Execution.context().eventManager();
		return recordHtmlHighlighterServerError(events, URL, code);
	}

	public static final EventInstance recordHtmlHighlighterServerError(EventManager events, String URL, int code) {
		return events.record(HTML_HIGHLIGHTER_SERVER_ERROR, new Object[] { URL, new Integer(code) });
	}

	/**
	 * Ends an event previously returned by one of the record methods, using the manager of the
	 * current execution context.
	 */
	public static void endEvent(EventInstance ei) {
		EventManager events = Execution.context().eventManager();
		endEvent(events, ei);
	}

	/**
	 * The manager passed here should be the same one that recorded the event.
	 */
	public static void endEvent(EventManager events, EventInstance ei) {
		events.end(ei);
	}

}

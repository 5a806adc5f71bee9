/*
 * Compiles the request filter patterns with java.util.regex and gives each HTTP request its own
 * RequestItemsFilterImpl, which reads the compiled patterns this factory keeps.
 */
package com.renrevia.infra.gateway.html;

import com.renrevia.infra.gateway.AgentException;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Request filters with java.util.regex patterns; messages go to the servlet container's log.
 */
public class RequestItemsFilterFactoryImpl extends AbstractRequestItemsFilterFactory
{
	public RequestItemsFilterFactoryImpl(ServletContext context) {
		super(context, null, true);
	}

	protected Object compile(String name, String pattern, boolean ignoreCase) throws AgentException {
		try {
			// With ignoreCase the pattern abc also matches ABC; otherwise no flags are set.
			return Pattern.compile(pattern, ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
		} catch (PatternSyntaxException e) {
			// A syntax error becomes an AgentException whose text names the filter and the
			// parser's reason.
			throw new AgentException("Bad pattern for request filter " + name + ": " + e.getMessage());
		}
	}

	protected void log(String s) {
		// With neither container logging nor an error writer, the message is dropped.
		if (logThroughContainer)
			context.log(s);
		else if (pwError != null)
			pwError.println(s);
	}

	protected void log(String s, Throwable ex) {
		if (logThroughContainer) {
			context.log(s, ex);
		} else if (pwError != null) {
			pwError.println(s);
			ex.printStackTrace(pwError);
		}
	}

	protected String formatMatch(Object match) {
		// A compiled key prints as regex plus its source, e.g. regex x-.*; a plain name prints as
		// it is.
		return match instanceof Pattern ? "regex " + ((Pattern) match).pattern() : String.valueOf(match);
	}

	protected String formatPattern(Object pattern) {
		return pattern == null ? "none" : ((Pattern) pattern).pattern();
	}

	public RequestItemsFilter newInstance(HttpServletRequest request, boolean debug) {
		return new RequestItemsFilterImpl(request, this, debug);
	}
}

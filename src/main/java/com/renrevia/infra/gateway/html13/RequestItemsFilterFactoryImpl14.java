/*
 * Builds java.util.regex request filters like the html package's factory, but takes the error
 * writer and the choice of container logging from its caller; RequestItemsFilterFactoryImpl13
 * reuses it unchanged.
 */
package com.renrevia.infra.gateway.html13;

import com.renrevia.infra.gateway.AgentException;
import com.renrevia.infra.gateway.html.AbstractRequestItemsFilterFactory;
import com.renrevia.infra.gateway.html.RequestItemsFilter;
import com.renrevia.infra.gateway.html.RequestItemsFilterImpl;

import java.io.PrintWriter;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Request filters with java.util.regex patterns; messages go to the container's log or to the
 * agent's error writer.
 */
public class RequestItemsFilterFactoryImpl14 extends AbstractRequestItemsFilterFactory
{
	public RequestItemsFilterFactoryImpl14(ServletContext context, PrintWriter pwError, boolean logThroughContainer)
	{
		super(context, pwError, logThroughContainer);
	}

	protected Object compile(String name, String pattern, boolean ignoreCase) throws AgentException
	{
		try
		{
			// Each call compiles a new Pattern; with ignoreCase the pattern abc also matches ABC.
			return Pattern.compile(pattern, ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
		}
		catch (PatternSyntaxException e)
		{
			// The PatternSyntaxException is not kept as the cause; only its message text reaches
			// the AgentException.
			throw new AgentException("Bad pattern for request filter " + name + ": " + e.getMessage());
		}
	}

	protected void log(String s)
	{
		// Container logging wins; the writer is used only when that is off and the writer is not
		// null.
		if (logThroughContainer)
			context.log(s);
		else if (pwError != null)
			pwError.println(s);
	}

	protected void log(String s, Throwable ex)
	{
		if (logThroughContainer)
		{
			context.log(s, ex);
		}
		else if (pwError != null)
		{
			pwError.println(s);
			// The stack trace follows the message on the same writer.
			ex.printStackTrace(pwError);
		}
	}

	protected String formatMatch(Object match)
	{
		return match instanceof Pattern ? "regex " + ((Pattern) match).pattern() : String.valueOf(match);
	}

	protected String formatPattern(Object pattern)
	{
		// A missing reject or accept pattern shows as none.
		return pattern == null ? "none" : ((Pattern) pattern).pattern();
	}

	public RequestItemsFilter newInstance(HttpServletRequest request, boolean debug)
	{
		return new RequestItemsFilterImpl(request, this, debug);
	}
}

/*
 * Checks that InfoParameters takes applicationName from the "application" user-agent parameter of
 * a GetInfo request, with a debug parameter set beside it.
 */
package com.renrevia.info;

import static org.junit.Assert.assertEquals;

import com.renrevia.request.Request;
import com.renrevia.request.RequestContext;

import org.junit.Test;

public class InfoParametersTest
{
	@Test
	public void applicationNameIsItsOwnParameter() throws Exception
	{
		Request rq = new Request("GetInfo");
		rq.addUserAgentRequestParameter("debug", "true");
		rq.addUserAgentRequestParameter("application", "default");
		assertEquals("default", new InfoParameters(new RequestContext(rq)).applicationName);
	}
}

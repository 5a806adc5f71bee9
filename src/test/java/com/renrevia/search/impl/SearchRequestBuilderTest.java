/*
 * Turns a principal into text through BinaryNode and puts it on a UserInfoImpl. It lets
 * SearchRequestBuilder's populateUserInfo place the user on the execution context and reads the
 * principal back, checking that a SimplePrincipal survives and another Principal type yields null.
 */
package com.renrevia.search.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.request.Request;
import com.renrevia.util.security.SimplePrincipal;
import com.renrevia.util.xml.BinaryNode;

import java.io.Serializable;
import java.security.Principal;

import org.junit.Test;

public class SearchRequestBuilderTest
{
	public static class OtherPrincipal implements Principal, Serializable
	{
		public String getName() { return "other"; }
	}

	private static Principal principalOf(Principal sent) throws Exception
	{
		UserInfoImpl ui = new UserInfoImpl();
		ui.setId("u1");
		ui.setDomain("d1");
		ui.setPrincipal(new BinaryNode("principal", sent).getText());
		// A context is made for populateUserInfo to fill and reset in finally, so the user does
		// not carry into the next call.
		ArchExecution.assureContext();
		try
		{
			new SearchRequestBuilder(null, null, ui, null).populateUserInfo(new Request("x"));
			return Execution.context().getUser().getPrincipal();
		}
		finally
		{
			ArchExecution.resetContext();
		}
	}

	@Test
	public void principalTextDecodesOnlySimplePrincipal() throws Exception
	{
		assertEquals(new SimplePrincipal("d1\\u1"), principalOf(new SimplePrincipal("d1\\u1")));
		// OtherPrincipal is serializable, so it turns into text too, yet decoding it must give
		// null.
		assertNull(principalOf(new OtherPrincipal()));
	}
}

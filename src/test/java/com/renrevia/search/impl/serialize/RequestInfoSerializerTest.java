/*
 * Builds a RequestInfoImpl with its search, client, user and CCA parts, writes it with toXml,
 * reads it back with RequestInfoSerializer.fromXml and compares it field by field. The token holds
 * &, <, > and quotes, and the session value is itself XML, so the round trip passes only if markup
 * in values comes back unchanged. Fields never set must come back null. Input whose root is not
 * requestInfo, or that is not XML at all, must be refused with IllegalArgumentException.
 */
package com.renrevia.search.impl.serialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renrevia.search.RequestInfo;
import com.renrevia.search.impl.CCAInfoImpl;
import com.renrevia.search.impl.ClientInfoImpl;
import com.renrevia.search.impl.RequestInfoImpl;
import com.renrevia.search.impl.SearchInfoImpl;
import com.renrevia.search.impl.UserInfoImpl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class RequestInfoSerializerTest
{
	@Test
	public void roundTripKeepsValuesMapsAndMarkup()
	{
		RequestInfoImpl ri = new RequestInfoImpl();
		ri.setTransactionId(7);
		ri.setSessionId("s-1");
		ri.setToken("a&b<c>\"d\"");
		SearchInfoImpl si = new SearchInfoImpl();
		si.setLanguage("en-US");
		si.setSession("<session id=\"1\"/>");
		ri.setSearchInfo(si);
		ClientInfoImpl ci = new ClientInfoImpl();
		ci.setHost("h");
		Map<String, String> headers = new LinkedHashMap<String, String>();
		headers.put("referer", "http://x/?a=1&b=2");
		// An empty header value must come back as an empty string, since assertEquals compares the
		// whole map and would catch a dropped entry or a null.
		headers.put("empty", "");
		ci.setRequestHeaderMap(headers);
		ri.setClientInfo(ci);
		UserInfoImpl ui = new UserInfoImpl();
		ui.setId("jdoe");
		ri.setUserInfo(ui);
		CCAInfoImpl cca = new CCAInfoImpl();
		// Set here as connected, the CCA part is checked after the round trip through isActive.
		// Its name, never set, is expected back as CCA.
		cca.setConnected(true);
		cca.setSRKey("SR-1");
		ri.setCCAInfo(cca);

		RequestInfo back = RequestInfoSerializer.fromXml(ri.toXml());
		assertEquals(7, back.getTransactionId());
		assertEquals("s-1", back.getSessionId());
		assertEquals("a&b<c>\"d\"", back.getToken());
		assertEquals("en-US", back.getSearchInfo().getLanguage());
		assertEquals("<session id=\"1\"/>", back.getSearchInfo().getSession());
		assertNull(back.getSearchInfo().getDomainGroup());
		assertEquals(headers, back.getClientInfo().getRequestHeaderMap());
		assertNull(back.getClientInfo().getRequestParameterMap());
		assertEquals("jdoe", back.getUserInfo().getId());
		assertTrue(back.getCCAInfo().isActive());
		assertEquals("CCA", back.getCCAInfo().getName());
		assertEquals("SR-1", back.getCCAInfo().getSRKey());
	}

	@Test
	public void partsThatAreMissingStayMissing()
	{
		// A root carrying only a negative transactionId: every part that is absent must stay null
		// rather than come back as an empty object.
		RequestInfo back = RequestInfoSerializer.fromXml("<requestInfo transactionId=\"-1\"/>");
		assertEquals(-1, back.getTransactionId());
		assertNull(back.getSearchInfo());
		assertNull(back.getCCAInfo());
		assertNull(back.getToken());
	}

	@Test
	public void otherXmlIsRejected()
	{
		// One input is XML with another root element, the other is not XML. Both must end in
		// IllegalArgumentException; any other exception escapes and fails the test.
		String[] bad = { "<request/>", "not xml" };
		for (int i = 0; i < bad.length; i++)
		{
			try
			{
				RequestInfoSerializer.fromXml(bad[i]);
				fail("accepted " + bad[i]);
			}
			catch (IllegalArgumentException ex)
			{
				// expected
			}
		}
	}
}

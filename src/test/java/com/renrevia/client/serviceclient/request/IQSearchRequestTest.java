package com.renrevia.client.serviceclient.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renrevia.client.serviceclient.IQServiceClient;
import com.renrevia.client.serviceclient.IQServiceClientManager;
import com.renrevia.search.util.GIML;

import org.junit.Test;

/**
 * The search side of the service client (SampleUse's first step): the initial screen runs through
 * the in-process gateway, and the session it answers is kept for the client's next call.
 */
public class IQSearchRequestTest {
  @Test
  public void initialScreenKeepsTheSessionForTheNextCall() throws Exception {
    // The address given is the in-process gateway on port 8223.
    IQServiceClient client = IQServiceClientManager.connect("admin", "admin", null, "SYSTEM", "",
        "http://127.0.0.1:8223/inquiragw/services/RequestProcessor", true);
    assertTrue(client.isValid());
    GIML giml = client.getSearchRequest().initialScreen();
    assertNotNull(giml.value);
    assertNotNull(giml.session);
    // The session from initialScreen is kept in the search info, and its id in the request info,
    // for the next call.
    assertEquals(giml.session, client.getSearchInfo().getSession());
    assertEquals(giml.sessionId, client.getRequestInfo().getSessionId());
  }
}

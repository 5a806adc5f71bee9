/*
 * Starts a fresh server from CRMODStandInServer before each test, loaded from crmod.xml, so links
 * made in one test do not carry into the next. Each test gets a gateway from
 * CRMGatewayFactory.getInstance with the server URL and credentials, then calls createGateway with
 * CRMOD. It passes a CRMContext to the link calls, and getLinkedAnswers reads back what the server
 * holds for a case.
 */
package com.renrevia.crmod.ssp.tools.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.crmondemand.standin.CRMODStandInServer;
import com.renrevia.crm.vo.CaseActivity;
import com.renrevia.crm.vo.CaseAnswerLinkInfo;
import com.renrevia.crmod.ssp.tools.mapper.ws.context.CRMContext;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The CRM On Demand gateway against the stand-in: link, list, unlink and roll back answers on a
 * service request, stateful and stateless.
 */
public class CRMODGatewayTest {
  private HttpServer server;
  private String url;

  @Before
  public void startServer() throws Exception {
    server = CRMODStandInServer.start(0, new File("stubs/com/crmondemand/standin/crmod.xml"));
    url = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  /**
   * A one-answer list; title and URL contain & so the round trip shows they come back as written.
   */
  private static List<CaseAnswerLinkInfo> answer(String sr, String key) {
    CaseAnswerLinkInfo a = new CaseAnswerLinkInfo();
    a.setCaseNumber(sr);
    a.setKey(key);
    a.setTitle("Reset & restart");
    a.setUrl("http://127.0.0.1/doc?id=1&l=en");
    List<CaseAnswerLinkInfo> l = new ArrayList<CaseAnswerLinkInfo>();
    l.add(a);
    return l;
  }

  @Test
  public void linksAndUnlinksAnAnswerStateful() throws Exception {
    CRMGateway gw = CRMGatewayFactory.getInstance(url, "crmuser", "crmpassword").createGateway("CRMOD");
    // After one link, this context holds one exe result.
    CRMContext ctx = new CRMContext(true, "crmuser", "crmpassword", null, null);
    assertEquals("success", gw.linkAnswers(answer("1-1002", "777"), ctx));
    assertEquals(1, ctx.getExeResults().size());
    CaseAnswerLinkInfo[] linked = gw.getLinkedAnswers("1-1002");
    assertEquals(1, linked.length);
    assertEquals("Reset & restart", linked[0].getTitle());
    assertEquals("http://127.0.0.1/doc?id=1&l=en", linked[0].getUrl());
    // Unlinking with a context that carries no user or password still succeeds.
    assertEquals("success", gw.unlinkAnswers(answer("1-1002", "777"), new CRMContext(true, null, null, null, null)));
    assertEquals(0, gw.getLinkedAnswers("1-1002").length);
  }

  @Test
  public void rollbackUndoesTheLinksDone() throws Exception {
    // The two extra factory arguments are the same values passed as the last two CRMContext
    // arguments below.
    CRMGateway gw = CRMGatewayFactory.getInstance(url, "crmuser", "crmpassword", "", "cca").createGateway("CRMOD");
    CRMContext ctx = new CRMContext(false, "crmuser", "crmpassword", "", "cca");
    assertEquals("success", gw.linkAnswers(answer("1-1001", "888"), ctx));
    // Case 1-1001 already has one linked answer in the data, so the new link makes two; rollback
    // brings it back to one.
    assertEquals(2, gw.getLinkedAnswers("1-1001").length);
    gw.rollbackLinkAnswers(answer("1-1001", "888"), ctx);
    assertEquals(1, gw.getLinkedAnswers("1-1001").length);
    // Rollback also clears the exe results the link left in the context.
    assertEquals(0, ctx.getExeResults().size());
  }

  @Test
  public void unknownCaseAndBadLoginFail() throws Exception {
    CRMGateway gw = CRMGatewayFactory.getInstance(url, "crmuser", "crmpassword").createGateway("CRMOD");
    String status = gw.linkAnswers(answer("9-9999", "1"), new CRMContext(true, null, null, null, null));
    // An unknown service request number gives a status text in place of success.
    assertTrue(status, status.startsWith("No service request"));
    CaseActivity act = new CaseActivity();
    act.setCaseNumber("1-1001");
    act.setSubject("Email sent to a@b.c");
    assertEquals("success", gw.createActivity(new CaseActivity[] {act}));
    // Making the gateway with a wrong password does not fail; the login error comes as an
    // IOException whose message mentions login, at the first call to the server.
    CRMGateway bad = CRMGatewayFactory.getInstance(url, "crmuser", "nope").createGateway("CRMOD");
    try {
      bad.getLinkedAnswers("1-1001");
      assertTrue("expected a login failure", false);
    } catch (java.io.IOException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("login"));
    }
  }
}

/*
 * IM and CRM On Demand servers are started on free ports from XML data files, and a temporary
 * config override naming the IM server's URL is put in place before the test runs. The test calls
 * CCACRMODHandler directly, calling init and then handle, with RequestContexts built from
 * ArchRequest. It first links document N1113 to case 1-1002 and then removes the link. Each step
 * is verified through the CRMOD gateway's getLinkedAnswers and through the CASELINKS of the IM
 * record read with IMWSClient. The removal must come after the add, because it sends the link key
 * that the add produced.
 */
package com.renrevia.request.cca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.crmondemand.standin.CRMODStandInServer;
import com.renrevia.crm.vo.CaseAnswerLinkInfo;
import com.renrevia.crmod.ssp.tools.gateway.CRMGatewayFactory;
import com.renrevia.imws.IMWSClient;
import com.renrevia.request.ArchRequest;
import com.renrevia.request.RequestContext;

import com.sun.net.httpserver.HttpServer;

import infomanager.standin.IMStandInServer;

import java.io.File;
import java.io.FileWriter;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A CCA request that links an answer to a CRM On Demand case and one that removes it, through
 * CCACRMODHandler, against the IM and CRM On Demand stand-ins (boots the instance, whose
 * info-manager.imws setting comes from a config override naming the IM stand-in).
 */
public class CCACRMODHandlerTest {
  /**
   * Server fields are shared between setup, teardown and the test.
   */
  private static HttpServer im;
  private static HttpServer crmod;
  private static String crmodUrl;

  @BeforeClass
  public static void startServers() throws Exception {
    im = IMStandInServer.start(0, new File("stubs/infomanager/standin/imdata.xml"));
    crmod = CRMODStandInServer.start(0, new File("stubs/com/crmondemand/standin/crmod.xml"));
    crmodUrl = "http://127.0.0.1:" + crmod.getAddress().getPort();
    // The override is created in the parent of the temp folder.
    File config = File.createTempFile("imws-config", ".xml", new File(System.getProperty("java.io.tmpdir")).getParentFile());
    config.deleteOnExit();
    FileWriter w = new FileWriter(config);
    w.write("<root><info-manager><imws><user>user</user><password>password</password>"
        + "<repository>REP</repository><url>http://127.0.0.1:" + im.getAddress().getPort()
        + "</url></imws></info-manager></root>");
    w.close();
    // Set during class setup, so it is in place before the handler, the gateway and IMWSClient are
    // used.
    System.setProperty("com.renrevia.infra.config.url", config.toURI().toString());
  }

  @AfterClass
  public static void stopServers() {
    im.stop(0);
    crmod.stop(0);
  }

  /**
   * The type is passed as both ArchRequest arguments, and every request names case 1-1002 and
   * document N1113.
   */
  private static RequestContext request(String type, String uiMode) {
    ArchRequest r = new ArchRequest(type, type);
    r.put("ui_mode", uiMode);
    r.put("CCASRKey", "1-1002");
    r.put("DocURL", "http://127.0.0.1:8226/content/N1113");
    r.put("DocTitle", "How do I reset the Widget Pro?");
    r.put("DocumentID", "N1113");
    r.put("isClickLinked", "true");
    return new RequestContext(r);
  }

  @Test
  public void addsAndRemovesASolutionLinkOnACase() throws Exception {
    CCACRMODHandler handler = new CCACRMODHandler();
    // The handler gets the CRMOD server's URL, credentials and empty properties.
    handler.init(crmodUrl, "crmuser", "crmpassword", new Properties());
    RequestContext add = request("CCAAddSolution", "add_solution");
    add.put("CCAAnswerSolutionsList", "N1113");
    handler.handle(add);
    assertTrue(caseLinks().contains("<CASENUMBER>1-1002</CASENUMBER>"));
    CaseAnswerLinkInfo[] linked = CRMGatewayFactory.getInstance().createGateway("CRMOD")
        .getLinkedAnswers("1-1002");
    assertEquals(1, linked.length);
    assertEquals("N1113", linked[0].getIMDocId());

    CCACRMODHandler remover = new CCACRMODHandler();
    remover.init(crmodUrl, "crmuser", "crmpassword", new Properties());
    // The type stays CCAAddSolution; only ui_mode and the list fields differ from the add.
    RequestContext rc = request("CCAAddSolution", "remove_solution");
    rc.put("CCAIMIDList", "N1113;");
    // Both lists are ';'-terminated; the checked list carries the link key from getLinkedAnswers,
    // not the document id.
    rc.put("CCACheckedAnswersList", linked[0].getKey() + ";");
    remover.handle(rc);
    assertTrue(CRMGatewayFactory.getInstance().createGateway("CRMOD").getLinkedAnswers("1-1002").length == 0);
    // After removal, the IM record must no longer mention the case number anywhere in its case
    // links.
    assertTrue(!caseLinks().contains("1-1002"));
  }

  /** The case links of IM record N1113, as IMWSClient reads them. */
  private static String caseLinks() throws Exception {
    // Walks DATA, CONTENT and CASELINKS of the record and renders that element as text for
    // substring checks.
    return new IMWSClient().getContent("0010004f42dd84011a5e8a7511007f89", "en_US").child("DATA")
        .child("CONTENT").child("CASELINKS").toString();
  }
}

/*
 * Starts one HTTP server from IMStandInServer for the whole class, loaded from the imdata.xml
 * under stubs, and builds its RequestProcessor URL. Each test logs in through
 * IQServiceClientManager.connect with the same arguments apart from user or password. It then
 * checks the client's validity, the errors kept in getEWR, or a content record read by document
 * id. The server is started before any test runs and stopped once after all of them.
 */
package com.renrevia.client.serviceclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renrevia.client.util.ReplacementTokenUtil;
import com.renrevia.im.ito.ContentRecordITO;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import infomanager.standin.IMStandInServer;

/**
 * The service client against the IM stand-in: login through the Axis security stub, a published
 * content record read by document id with its replacement tokens filled in (IMWSClient's path).
 */
public class IQServiceClientTest {
  private static HttpServer server;
  private static String url;

  @BeforeClass
  public static void startServer() throws Exception {
    // Port 0 is passed and the bound port is read back on the next line, so the URL follows
    // whatever port the server got.
    server = IMStandInServer.start(0, new File("stubs/infomanager/standin/imdata.xml"));
    url = "http://127.0.0.1:" + server.getAddress().getPort() + "/WebObjects/imws.woa/ws/RequestProcessor";
  }

  @AfterClass
  public static void stopServer() {
    server.stop(0);
  }

  @Test
  public void readsPublishedRecordAndReplacesTokens() throws Exception {
    IQServiceClient client = IQServiceClientManager.connect("user", "password", null, "REP", url, null, true);
    assertTrue(client.getEWR().toString(), client.isValid());
    ContentRecordITO record = client.getContentRecordRequest()
        .getPublishedContentRecordByDocumentIDAndLocale("N1113", "en_US");
    assertEquals("0010004f42dd84011a5e8a7511007f89", record.getContentId());
    String xml = ReplacementTokenUtil.replaceTokensInContentXml(record);
    assertTrue(xml, xml.contains("How do I reset the Widget Pro?"));
    assertTrue(xml, xml.contains("call 555-0100 if"));
    // The record's own XML still holds the token, so replaceTokensInContentXml returned new text
    // and left the record's XML unchanged.
    assertTrue(record.getXml().contains("{PRODUCT.en_US}"));
  }

  @Test
  public void wrongPasswordGivesInvalidClient() {
    IQServiceClient client = IQServiceClientManager.connect("user", "wrong", null, "REP", url, null, true);
    assertFalse(client.isValid());
    assertTrue(client.getEWR().hasErrors());
  }

  @Test
  public void unknownDocumentIsAnError() throws Exception {
    IQServiceClient client = IQServiceClientManager.connect("user", "password", null, "REP", url, null, true);
    try {
      client.getContentRecordRequest().getPublishedContentRecordByDocumentIDAndLocale("NONE", "en_US");
      // Reached only when no exception was thrown, and then fails the test.
      assertTrue("expected an exception", false);
    } catch (IQServiceClientException e) {
      assertTrue(client.getEWR().hasErrors());
    }
  }

  @Test
  public void noUserGivesNoClient() {
    // A null user makes connect return null rather than an invalid client.
    assertNull(IQServiceClientManager.connect(null, "x", null, "REP", url, null, true));
  }
}

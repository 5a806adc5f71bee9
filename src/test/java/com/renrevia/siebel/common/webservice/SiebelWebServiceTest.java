package com.renrevia.siebel.common.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.siebel.standin.SiebelStandInServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Siebel crawler's web service client (the generated Axis2 stubs) against the Siebel stand-in
 * server (stubs/com/siebel/standin) with its example service requests.
 */
public class SiebelWebServiceTest {

    /**
     * Shared by all tests: startStandIn sets them and stopStandIn stops the server.
     */
    private static HttpServer server;
    private static SiebelCrawlerWSClient client;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Port 0 lets the system pick a free port. The client URL is then built from the port
        // actually bound, so the test does not depend on any fixed port being free.
        server = SiebelStandInServer.start(0, new File("stubs/com/siebel/standin/servicerequests.xml"));
        client = new SiebelCrawlerWSClient("http://127.0.0.1:" + server.getAddress().getPort()
                + "/eai_enu/start.swe?SWEExtSource=WebService&SWEExtCmd=Execute", null, null, false);
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop(0);
    }

    @Test
    public void fullListHasTheServiceRequestsThatAreNotDeleted() throws Exception {
        RenreVia_spcCrawler_GetFullStub.RenreVia_spcCrawler_spcFull_spcGet_RenreViaCrawlerFullGet_Output out =
            client.getFullCrawlIDList();
        // The record count comes back as a string. "2", with 1-1003 absent from the response,
        // shows that the deleted record is left out of the full list.
        assertEquals("2", out.getRenreVia_spcRecord_spcCount());
        assertTrue(out.getRenreVia_spcResponse().indexOf("<SRNumber>1-1001</SRNumber>") >= 0);
        assertTrue(out.getRenreVia_spcResponse().indexOf("1-1003") < 0);
    }

    @Test
    public void updatedSinceADateGivesUpdatesAndDeletes() throws Exception {
        // The date is given as month/day/year with a time. The answer must mark 1-1002 as Update
        // and 1-1003 as Delete, and must not name 1-1001 at all.
        String xml = client.getUpdatedCrawlIDList("05/01/2026 00:00:00").getRenreVia_spcResponse();
        assertTrue(xml, xml.indexOf("<Operation2>Update</Operation2><RecordId>1-1002</RecordId>") >= 0);
        assertTrue(xml, xml.indexOf("<Operation2>Delete</Operation2><RecordId>1-1003</RecordId>") >= 0);
        assertTrue(xml, xml.indexOf("1-1001") < 0);
    }

    /**
     * Asks for the details of the single record 1-1002 under the given map name, in the namespaces
     * the request is wrapped in.
     */
    private static String detailRequest(String mapName) {
        // the request as SiebelXMLProcess writes it, with its trailing "</xml>"
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><m:RenreVia_spcCrawler_spcGet_spcSR_spcDetails_Get_spcSR_spcDetails_Input"
            + " xmlns:m=\"SiebelRenreVia\"><m0:ListOfRenreviaServiceRequestIo xmlns:m0=\"http://www.siebel.com/xml/RenreVia%20Service%20Request%20IO\">"
            + "<m0:ServiceRequest><m0:SRNumber>1-1002</m0:SRNumber></m0:ServiceRequest></m0:ListOfRenreviaServiceRequestIo>"
            + "<m:RenreVia_spcMap_spcName>" + mapName + "</m:RenreVia_spcMap_spcName>"
            + "</m:RenreVia_spcCrawler_spcGet_spcSR_spcDetails_Get_spcSR_spcDetails_Input></xml>";
    }

    @Test
    public void detailsOfRequestedServiceRequests() throws Exception {
        String xml = client.getSiebelDocDetails(detailRequest("RenreVia SR Map")).getRenreVia_spcResponse();
        assertTrue(xml, xml.startsWith("<ListOfRenreviaGetSrDetailsIo><ServiceRequest><SRNumber>1-1002</SRNumber>"));
        assertTrue(xml, xml.indexOf("<ListOfAction><Action><Type>Call</Type>") >= 0);
        assertTrue(xml, xml.indexOf("1-1001") < 0);
    }

    @Test
    public void requestWithTextOutsideLatin1IsRead() throws Exception {
        // The map name is made of characters outside Latin-1. The request must still be read and
        // answered for 1-1002.
        String xml = client.getSiebelDocDetails(detailRequest("SR \u30de\u30c3\u30d7")).getRenreVia_spcResponse();
        assertTrue(xml, xml.startsWith("<ListOfRenreviaGetSrDetailsIo><ServiceRequest><SRNumber>1-1002</SRNumber>"));
    }
}

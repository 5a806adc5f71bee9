/*
 * Runs the content-processing task for the "servicerequests" collection against an HTTP server on
 * port 8282 that SiebelStandInServer answers from an XML data file, then reads back what the
 * content store holds. Each crawl test first calls DBInterface.adminContentSchema and requires it
 * to succeed. One test drives TimedConnection directly with a server that fails its first request,
 * and one builds a detail request and only parses it. The last test swaps in a handler that fails
 * only detail requests, to check that a changed service request stays stored. Servers are stopped
 * in finally blocks, so port 8282 is free for the next test.
 */
package com.renrevia.content.siebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renrevia.common.ContentStore;
import com.renrevia.content.CollectionUtils;
import com.renrevia.content.ContentProcessorTask;
import com.renrevia.content.Crawler;
import com.renrevia.content.CrawlerConfig;
import com.renrevia.content.CrawlerException;
import com.renrevia.content.Document;
import com.renrevia.content.DocumentType;
import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.Execution;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.sql.DBInterface;
import com.siebel.standin.SiebelStandInServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * The Siebel crawler of the example installation ("servicerequests") against the Siebel stand-in
 * on 127.0.0.1:8282: a full crawl stores the service requests that are not deleted, as IQXML made
 * by the installation's siebel/main.xsl; the next crawl is incremental.
 */
public class SiebelCrawlJobTest {

    @Test
    public void fullThenIncrementalCrawl() throws Exception {
        File example = ExampleInstallation.use();
        assertTrue(DBInterface.adminContentSchema(false, true, true));
        // The data file is looked up beside the example installation's folder, under stubs; start
        // returns the running HttpServer that the finally block stops.
        HttpServer server = SiebelStandInServer.start(8282, new File(example.getParentFile(),
                "stubs/com/siebel/standin/servicerequests.xml"));
        try {
            TaskStatus full = new TaskStatus();
            // The same arguments are given to both runs; nothing in the call itself marks the
            // second run as incremental.
            new ContentProcessorTask().run(full, new String[] { "-u", "servicerequests" });
            Collection docs = Execution.context().content().getAllDocuments("servicerequests");
            // A TreeSet sorts the fetch URLs, so the string compared below doesn't depend on the
            // order getAllDocuments returns them in.
            TreeSet urls = new TreeSet();
            for (Iterator it = docs.iterator(); it.hasNext();) {
                Document d = (Document) it.next();
                assertEquals(DocumentType.DTDXML, d.getDocType());
                urls.add(d.getFetchURL());
            }
            // Exactly the two URLs for 1-1001 and 1-1002 are expected; any other service request
            // in the data file must not have been stored.
            assertEquals("[getSR?cca_obj_id=1-1001&cca_type=RenreviaServiceRequestIntegration, "
                    + "getSR?cca_obj_id=1-1002&cca_type=RenreviaServiceRequestIntegration]", urls.toString());

            // nothing changed since the full crawl: the incremental crawl adds nothing
            TaskStatus incremental = new TaskStatus();
            new ContentProcessorTask().run(incremental, new String[] { "-u", "servicerequests" });
            // The count is read from the second run's own TaskStatus, and the store must still
            // hold exactly the two documents of the full crawl.
            assertEquals(0, incremental.getAddedDocCount());
            assertEquals(2, Execution.context().content().getAllDocuments("servicerequests").size());
        } finally {
            // A delay of 0 closes the server at once, without waiting for open exchanges to
            // finish.
            server.stop(0);
        }
    }

    @Test
    public void aRetryAfterAFailedConnectionReachesTheServer() throws Exception {
        ExampleInstallation.use();
        // A one-element array lets the anonymous handler count requests, since a plain local int
        // could not be changed from inside it.
        final int[] requests = new int[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 19141), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                // the first request finds the server busy, the next one gets the answer
                byte[] body = "ok".getBytes("UTF-8");
                // The post-increment compares the old count: request 0 gets 503 and every later
                // one gets 200, each sent with the body "ok".
                ex.sendResponseHeaders(requests[0]++ == 0 ? 503 : 200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        server.start();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:19141/getSR").openConnection();
            // getConnIO gets the server that answers 503 first; it must hand back the body of the
            // later, successful request.
            InputStream in = TimedConnection.getConnIO(c, 10, 3);
            assertEquals("ok", new String(in.readAllBytes(), "UTF-8"));
            // Exactly two requests are expected: the failed one and one retry, with no further
            // attempt after the success.
            assertEquals(2, requests[0]);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void anIncrementalCrawlWhileTheServiceIsDownFailsWithTheCrawlerError() throws Exception {
        File example = ExampleInstallation.use();
        assertTrue(DBInterface.adminContentSchema(false, true, true));
        HttpServer server = SiebelStandInServer.start(8282, new File(example.getParentFile(),
                "stubs/com/siebel/standin/servicerequests.xml"));
        try {
            // A first crawl runs while the server is up, so the crawl below is, as the test's name
            // says, an incremental one; the server is then stopped, and nothing answers on port
            // 8282.
            new ContentProcessorTask().run(new TaskStatus(), new String[] { "-u", "servicerequests" });
        } finally {
            server.stop(0);
        }
        CrawlerConfig conf = (CrawlerConfig) CollectionUtils.getConfiguredCollectionsMap().get("servicerequests");
        ContentStore cs = Execution.context().content();
        // The crawler is driven step by step, connect and then findContent with the stored crawler
        // state, rather than through ContentProcessorTask, so findContent's exception reaches the
        // test directly.
        Crawler crawler = conf.getCrawler();
        crawler.connect(conf, cs.getCrawlerState(conf));
        try {
            crawler.findContent(cs.getContent(conf), conf, cs.getCrawlerState(conf), new TaskStatus());
            // Reaching fail means findContent returned normally with no server on the port.
            fail("the crawl went on without the service");
        } catch (CrawlerException expected) {
        }
    }

    @Test
    public void aDetailRequestIsWellFormedXml() throws Exception {
        ExampleInstallation.use();
        // No crawl or server is needed: the request is built from the collection's configuration
        // alone, with null as the second argument.
        SiebelXMLProcess processor = new SiebelXMLProcess(
                (CrawlerConfig) CollectionUtils.getConfiguredCollectionsMap().get("servicerequests"), null);
        // Adding one service request id to getSr gives populateRequest an id to put into the
        // request.
        processor.getSr().add("1-1001");
        String request = processor.populateRequest(1);
        // parse throws if the built request isn't well-formed XML, which fails the test; the
        // request's content is not checked beyond that.
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(request)));
    }

    @Test
    public void aFailedDetailRequestKeepsTheChangedServiceRequest() throws Exception {
        File example = ExampleInstallation.use();
        assertTrue(DBInterface.adminContentSchema(false, true, true));
        // 1-1001 was changed after every crawl, so each incremental crawl asks for its details
        File data = new File(System.getProperty("java.io.tmpdir"), "servicerequests-changed.xml");
        // The copy differs only where the date text occurs in the data file as written; if that
        // text isn't there, the copy equals the original.
        Files.write(data.toPath(), new String(Files.readAllBytes(new File(example.getParentFile(),
                "stubs/com/siebel/standin/servicerequests.xml").toPath()), "UTF-8")
                .replace("01/10/2026 09:00:00", "01/01/2099 00:00:00").getBytes("UTF-8"));
        HttpServer server = SiebelStandInServer.start(8282, data);
        try {
            // The first crawl against the altered file stores both service requests.
            new ContentProcessorTask().run(new TaskStatus(), new String[] { "-u", "servicerequests" });
        } finally {
            server.stop(0);
        }
        // the lists are answered, the detail request fails
        final SiebelStandInServer standIn = new SiebelStandInServer(data);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8282), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                // Reading the body in full to look for the detail operation's name consumes the
                // request stream.
                byte[] body = ex.getRequestBody().readAllBytes();
                if (new String(body, "UTF-8").contains("Get_spcSR_spcDetails_Input")) {
                    // A length of -1 sends the 500 status with no body.
                    ex.sendResponseHeaders(500, -1);
                    ex.close();
                } else {
                    // setStreams puts a fresh stream over the bytes already read, so standIn can
                    // read the request body again.
                    ex.setStreams(new ByteArrayInputStream(body), null);
                    standIn.handle(ex);
                }
            }
        });
        server.start();
        try {
            new ContentProcessorTask().run(new TaskStatus(), new String[] { "-u", "servicerequests" });
        } finally {
            server.stop(0);
        }
        // Both documents must still be present and none may be marked deleted, so the failed
        // detail fetch for 1-1001 did not make the crawl drop it.
        Collection docs = Execution.context().content().getAllDocuments("servicerequests");
        for (Iterator it = docs.iterator(); it.hasNext();) {
            Document d = (Document) it.next();
            assertTrue(d.getFetchURL() + " deleted", !d.isDeleted());
        }
        assertEquals(2, docs.size());
    }
}

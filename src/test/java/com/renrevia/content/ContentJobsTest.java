/*
 * Runs the content jobs, and the http and PDF components under them, against the example
 * installation. The content schema is created once for the class, so collections crawled by one
 * test stay in the store for the next. Tests find documents by the last segment of their fetch URL
 * through byFileName. The local http servers bind fixed loopback ports and each test stops its own
 * in finally, so a port held by another process makes those tests fail at HttpServer.create. The
 * last tests drive HttpTool, PDFBoxConverter and ContentStoreImpl directly, without a job.
 */
package com.renrevia.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renrevia.common.ContentStore;
import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.Execution;
import com.renrevia.prep.PrepTask;
import com.renrevia.prep.pdf.pdfbox.PDFBoxConverter;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.sql.DBInterface;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.BeforeClass;
import net.lanbebex.http.DownloadRuleSet;
import net.lanbebex.http.HttpDoc;
import net.lanbebex.http.HttpTool;
import net.lanbebex.spider.RobotTask;
import net.lanbebex.spider.WebRobot;

import org.junit.Test;

/**
 * The content jobs on the example installation: DBInterface creates the content schema (embedded
 * Derby), ContentProcessorTask crawls the "samples" folder (file crawler) and the "site" web site
 * (http crawler, served here on 127.0.0.1:8222), PrepTask prepares the crawled documents into
 * IQXML; everything is read back through the content service.
 */
public class ContentJobsTest {

    /**
     * Root of the example installation as returned by ExampleInstallation.use; the samples folder,
     * the site folder and the PDF are found under it.
     */
    private static File example;

    @BeforeClass
    public static void createSchema() throws Exception {
        example = ExampleInstallation.use();
        // drop (errors of missing tables are ignored) and create the content schema
        assertTrue(DBInterface.adminContentSchema(false, true, true));
    }

    /**
     * Keys each document by the text after the last '/' of its fetch URL, so a URL ending in
     * /samples/warranty.xml gives warranty.xml. A URL without '/' is kept whole and one ending in
     * '/' gives an empty key. Of two documents with the same file name, only the last one iterated
     * stays.
     */
    private static Map byFileName(Collection docs) {
        Map rc = new HashMap();
        for (Iterator it = docs.iterator(); it.hasNext();) {
            Document d = (Document) it.next();
            String url = d.getFetchURL();
            rc.put(url.substring(url.lastIndexOf('/') + 1), d);
        }
        return rc;
    }

    @Test
    public void fileCrawlThenPrep() throws Exception {
        // Runs the content job for the samples collection and expects exactly the four example
        // files, each with the type its extension names.
        new ContentProcessorTask().run(new TaskStatus(), new String[] { "-u", "samples" });
        ContentStore cs = Execution.context().content();
        Map docs = byFileName(cs.getAllDocuments("samples"));
        // On a wrong count, the key set in the message shows which files were found.
        assertEquals(docs.keySet().toString(), 4, docs.size());
        assertEquals(DocumentType.HTML, ((Document) docs.get("router-setup.html")).getDocType());
        assertEquals(DocumentType.PDF, ((Document) docs.get("battery-care.pdf")).getDocType());
        assertEquals(DocumentType.XML, ((Document) docs.get("warranty.xml")).getDocType());
        assertEquals(DocumentType.TEXT, ((Document) docs.get("printer-help.txt")).getDocType());

        // Prepares the crawled samples; the checks below read the IQXML this writes back to the
        // store.
        new PrepTask().run(new TaskStatus(), new String[] { "-f", "true", "-c", "samples" });
        assertTrue(iqxml(cs, "router-setup.html").indexOf("<title>Setting up the home router</title>") >= 0);
        assertTrue(iqxml(cs, "router-setup.html").indexOf("<title>Connecting the router</title>") >= 0);
        assertTrue(iqxml(cs, "battery-care.pdf").indexOf("Battery care guide") >= 0);
        // every body line of the page, not just the last one (PDFBoxDocumentWalker.endPage)
        assertTrue(iqxml(cs, "battery-care.pdf").indexOf("Charge the battery fully before the first use.") >= 0);
        assertTrue(iqxml(cs, "battery-care.pdf").indexOf("Do not leave the device in a hot car.") >= 0);
        assertTrue(iqxml(cs, "battery-care.pdf").indexOf("Replace the battery after about 500 charge cycles.") >= 0);
        assertTrue(iqxml(cs, "warranty.xml").indexOf("<title>Warranty terms</title>") >= 0);
        assertTrue(iqxml(cs, "printer-help.txt").indexOf("protective seal") >= 0);

        // without a fetch profile every stored component is read, not only the last row
        Document full = cs.getDocumentData("samples", ((Document) docs.get("printer-help.txt")).getFetchURL());
        cs.getDocumentData(full, null);
        assertNotNull(full.getContentMap().get(DataComponent.RAW));
        assertNotNull(full.getContentMap().get(DataComponent.IQXML));
    }

    private static String iqxml(ContentStore cs, String fileName) throws Exception {
        return iqxml(cs, "samples", fileName);
    }

    /**
     * Loads the full document by the fetch URL of the named file and returns its IQXML with each
     * line ended by '\n'. A file name not in the collection leaves d null, and the next line then
     * throws NullPointerException instead of failing an assertion.
     */
    private static String iqxml(ContentStore cs, String collection, String fileName) throws Exception {
        Document d = (Document) byFileName(cs.getAllDocuments(collection)).get(fileName);
        Document full = cs.getDocumentData(collection, d.getFetchURL());
        BufferedReader r = full.getIQXMLReader();
        // A document that was never prepared has no IQXML reader; this turns that into a failure
        // naming the file.
        assertNotNull("no IQXML for " + fileName, r);
        StringBuffer sb = new StringBuffer();
        String line;
        while ((line = r.readLine()) != null) {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

    /** Serves example/site, the way python3 -m http.server does for the README. */
    static HttpServer serveSite(final File root) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 8222), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                // The request path is resolved under root and canonicalized, so '..' segments are
                // collapsed before the prefix check; the path / names root itself, a directory,
                // and gets 404.
                File f = new File(root, ex.getRequestURI().getPath()).getCanonicalFile();
                byte[] body;
                int status = 200;
                if (f.isFile() && f.getPath().startsWith(root.getCanonicalPath())) {
                    body = Files.readAllBytes(f.toPath());
                    // Only names ending in .html are sent as UTF-8 HTML; every other file goes out
                    // as text/plain.
                    ex.getResponseHeaders().set("Content-Type", f.getName().endsWith(".html")
                        ? "text/html; charset=UTF-8" : "text/plain");
                } else {
                    status = 404;
                    body = "<html><body>not found</body></html>".getBytes("UTF-8");
                    ex.getResponseHeaders().set("Content-Type", "text/html");
                }
                // The exact body length is sent, because HttpServer takes 0 as an unknown length
                // and would chunk an empty file.
                ex.sendResponseHeaders(status, body.length);
                OutputStream os = ex.getResponseBody();
                os.write(body);
                // Closing the body stream ends the exchange.
                os.close();
            }
        });
        server.start();
        return server;
    }

    @Test
    public void httpCrawlFollowsLinksAppliesRulesAndRecords404() throws Exception {
        // The site is served only for the crawl and stopped in finally even if the job throws;
        // stop(0) does not wait for open exchanges.
        HttpServer server = serveSite(new File(example, "site"));
        try {
            new ContentProcessorTask().run(new TaskStatus(), new String[] { "-u", "site" });
        } finally {
            server.stop(0);
        }
        ContentStore cs = Execution.context().content();
        Map docs = byFileName(cs.getAllDocuments("site"));
        // Each expected page must have been reached during the crawl; the key set in the message
        // shows what was found instead.
        assertTrue(docs.keySet().toString(), docs.containsKey("index.html"));
        assertTrue(docs.keySet().toString(), docs.containsKey("modem.html"));
        assertTrue(docs.keySet().toString(), docs.containsKey("firmware.html"));
        // the crawl rule keeps the private folder out
        assertNull(docs.get("internal.html"));
        // the missing page is recorded as deleted with its status, and the crawl went on
        Document gone = (Document) docs.get("old-page.html");
        assertNotNull(docs.keySet().toString(), gone);
        assertEquals(404, gone.getStatusCode());
        assertTrue(gone.isDeleted());
        assertFalse(((Document) docs.get("modem.html")).isDeleted());
    }

    @Test
    public void prepTakesACommaSeparatedListOfCollections() throws Exception {
        // Both collections are crawled first so that the single prep run below has documents in
        // each.
        HttpServer server = serveSite(new File(example, "site"));
        try {
            new ContentProcessorTask().run(new TaskStatus(), new String[] { "-u", "site" });
        } finally {
            server.stop(0);
        }
        new ContentProcessorTask().run(new TaskStatus(), new String[] { "-u", "samples" });
        ContentStore cs = Execution.context().content();

        // the option's help names a comma separated list: each collection of it is prepared
        new PrepTask().run(new TaskStatus(), new String[] { "-f", "true", "-c", "samples,site" });
        // Each collection of the list is checked, not only the first one.
        assertTrue(iqxml(cs, "site", "modem.html").length() > 0);
        assertTrue(iqxml(cs, "samples", "printer-help.txt").indexOf("protective seal") >= 0);
    }

    @Test
    public void pageAnsweredWithNoContentIsAnEmptyDocument() throws Throwable {
        // Port 8222 is free again here because the site servers of the other tests are stopped in
        // their finally blocks.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 8222), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                // -1 tells HttpServer there is no body, as a 204 answer requires.
                ex.sendResponseHeaders(204, -1);
                ex.close();
            }
        });
        server.start();
        HttpTool tool = new HttpTool(new WebRobot());
        try {
            // HttpTool is called directly with no robot task, and the result must be a document
            // whose content is a zero-length array.
            HttpDoc doc = tool.retrieveDocument(null, new URL("http://127.0.0.1:8222/empty.html"), RobotTask.METHOD_GET, null);
            assertEquals(204, doc.getHttpCode());
            assertEquals(0, doc.getContent().length);
        } finally {
            // The tool's threads are shut down before the server stops, also when an assertion
            // fails.
            tool.shutdownThreads();
            server.stop(0);
        }
    }

    /**
     * The timeout ends the test after two minutes if the redirects never stop.
     */
    @Test(timeout = 120000)
    public void twoPagesRedirectingToEachOtherEndAfterABoundedNumberOfRequests() throws Throwable {
        final int[] requests = new int[1];
        // A port of its own, so this server does not clash with the site server on 8222.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 19250), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                // Counts every request that reaches the handler; /a.html is sent to /b.html and
                // every other path back to /a.html, with no body.
                requests[0]++;
                ex.getResponseHeaders().set("Location", ex.getRequestURI().getPath().equals("/a.html") ? "/b.html" : "/a.html");
                ex.sendResponseHeaders(302, -1);
                ex.close();
            }
        });
        server.start();
        WebRobot robot = new WebRobot();
        robot.setAllowAnyHost(true);
        robot.setIgnoreRobotsTxt(true);
        HttpTool tool = new HttpTool(robot);
        try {
            HttpDoc doc = tool.retrieveDocument(null, new URL("http://127.0.0.1:19250/a.html"), RobotTask.METHOD_GET, null);
            // The retrieval must stop by itself and hand back the last redirect after a bounded
            // number of requests, rather than looping until the timeout.
            assertTrue(doc.isRedirect());
            assertTrue("requests: " + requests[0], requests[0] <= 51);
        } finally {
            tool.shutdownThreads();
            server.stop(0);
        }
    }

    @Test
    public void aDocumentTheDownloadRulesRefuseByItsHeadersIsNotDownloaded() throws Throwable {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 19251), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                // 100000 zero bytes labelled application/octet-stream, with their length sent in
                // the headers.
                byte[] body = new byte[100000];
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(200, body.length);
                OutputStream os = ex.getResponseBody();
                os.write(body);
                os.close();
            }
        });
        server.start();
        DownloadRuleSet rules = new DownloadRuleSet();
        // One rule for text content plus a refusing default, so the octet-stream headers match no
        // allowing rule.
        rules.addRule("text", "*", 0, -1, true);
        rules.setDefault(false);
        HttpTool tool = new HttpTool(new WebRobot());
        tool.setDownloadRuleSet(rules);
        String url = "http://127.0.0.1:19251/setup.bin";
        try {
            // retrieveDocument returns null for the refused document.
            assertNull(tool.retrieveDocument(new RobotTask(url, 0, null, 0), new URL(url), RobotTask.METHOD_GET, null));
        } finally {
            tool.shutdownThreads();
            server.stop(0);
        }
    }

    @Test
    public void pdfFontDifferencesSkipMadeUpGlyphNamesInPlace() throws Exception {
        // Helvetica whose code 1 is the made-up glyph g42 and code 2 is "r"
        String text = "BT /F1 12 Tf 10 50 Td (The p\\002inte\\002 is \\002eady.) Tj ET";
        // The five objects of a one-page PDF: catalog, page tree, page, content stream and font;
        // each object's number is its index plus 1, which the references between them rely on.
        String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 100] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding << /Type /Encoding /BaseEncoding /WinAnsiEncoding /Differences [1 /g42 /r] >> >>" };
        StringBuffer pdf = new StringBuffer("%PDF-1.4\n");
        // Six xref entries, the free object 0 and objects 1 to 5, each entry 20 bytes long
        // including its space and newline.
        StringBuffer xref = new StringBuffer("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            // Records each object's start offset as ten digits before appending it; every
            // character here is a single byte, so the buffer length equals the byte offset.
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        // startxref must give the byte offset of the xref table, which starts right after the last
        // object.
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");

        Document doc = new Document();
        doc.setFetchURL("file:/tmp/ready.pdf");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ISO-8859-1 maps each char to one byte, which keeps the offsets in the xref table exact.
        new PDFBoxConverter().translate(doc, new ByteArrayInputStream(pdf.toString().getBytes("ISO-8859-1")), out,
            null, null, "PDF", Language.EN_US());
        // Differences [1 /g42 /r] gives code 1 the unknown g42 and code 2 r; the unknown name must
        // still take its slot, otherwise r would move to code 1 and \002 would not read as r.
        assertTrue(out.toString("UTF-8"), out.toString("UTF-8").indexOf("The printer is ready.") >= 0);
    }

    @Test
    public void pdfTitleLengthIsReadWithoutMaxSentences() throws Exception {
        File pdf = new File(example, "samples/battery-care.pdf");
        Document doc = new Document();
        doc.setFetchURL(pdf.toURI().toString());
        final Map config = new HashMap();
        config.put("title-in-first-page", "true");
        // With a 12-character limit, Battery care guide is cut to Battery care and ended with an
        // ellipsis; no maximum sentence count is set.
        config.put("max-title-length", "12");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The anonymous subclass's instance initializer passes the settings through config before
        // translate runs.
        new PDFBoxConverter() { { config(config); } }.translate(doc, new java.io.FileInputStream(pdf), out,
            null, null, "PDF", Language.EN_US());
        // Runs of whitespace become one space, so line breaks the converter puts around the title
        // do not matter.
        String text = out.toString("UTF-8").replaceAll("\\s+", " ");
        assertTrue(text, text.indexOf("<title> Battery care... </title>") >= 0);
    }

    @Test
    public void subtaskRunsWhileItsOwnStateIsRunning() throws Exception {
        Map values = new HashMap();
        // A store of its own on the content datasource, used without a job.
        values.put("datasource", com.renrevia.util.sql.Datasource.forName("content"));
        ContentStoreImpl cs = new ContentStoreImpl(values);
        CollectionInfo ci = new CollectionInfo("samples", 1, CollectionStatus.CRAWL);
        // ci already carries CRAWL, and asking for CRAWL must succeed; asking for PREP afterwards
        // must throw ConcurrentUpdateException.
        cs.assureState(ci, false, CollectionStatus.CRAWL.getName(), true);
        try {
            cs.assureState(ci, false, CollectionStatus.PREP.getName(), true);
            fail("prep while crawling");
        } catch (ConcurrentUpdateException e) {
        }
    }
}

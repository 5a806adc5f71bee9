package com.renrevia.request;

import static org.junit.Assert.assertEquals;

import static org.junit.Assert.assertTrue;

import com.renrevia.infra.ExampleInstallation;
import com.renrevia.response.SimpleResult;
import com.renrevia.retrieve.index.impl.scoring.ScoringResultLite;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Properties;

import org.junit.Test;

/**
 * A text document (ui.htmlHighlighting.contentSource) goes through the HTML highlighter: its text,
 * which follows no tag, is kept in the highlighted page.
 */
public class HTMLHighlighterTest {

    @Test
    public void aTextDocumentKeepsItsText() throws Exception {
        ExampleInstallation.use();
        File tmp = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
        // The file goes beside the temp folder and takes that folder's name, so it does not land
        // inside the test's own folder.
        File text = new File(tmp.getParentFile(), tmp.getName() + "-highlight.txt");
        text.deleteOnExit();
        Files.write(text.toPath(), "Printer help\nRemove the seal from the toner.".getBytes("UTF-8"));
        String page = new HTMLHighlighter().highlight(new RequestContext(new Request("AnswerQuestion")),
            text.toURI().toURL().toString(), new Properties(), new HTMLHighlightConfig(), new HashSet());
        // The page is compared whole: no tag is added and the newline is kept.
        assertEquals("Printer help\nRemove the seal from the toner.", page);
    }

    /**
     * A result linked through cs.jsp (ContentStoreURLBuilder: its url= value %-encoded) is fetched
     * with that value encoded once, not twice: the stand-in cs.jsp knows only the decoded value.
     */
    @Test
    public void aContentStoreLinkedResultIsFetchedOnce() throws Exception {
        ExampleInstallation.use();
        // Port 0 lets the system pick a free port on the loopback address, and backlog 0 takes the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/cs.jsp", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            boolean known = ("col=samples&url=file://localhost/kayak-hull.html").equals(URLDecoder.decode(query, "UTF-8"));
            byte[] body = (known ? "<html><body><p>Patch the kayak hull.</p></body></html>" : "No document").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // The "No document" body makes a wrong fetch show in the page assertion below.
            exchange.sendResponseHeaders(known ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The url= value is %-encoded once, as ContentStoreURLBuilder writes it.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/cs.jsp?col=samples&url=file%3A%2F%2Flocalhost%2Fkayak-hull.html";
            String page = new HTMLHighlighter().highlight(new RequestContext(new Request("AnswerQuestion")),
                new ScoringResultLite(), new SimpleResult("Kayak", url, "", 0, new ScoringResultLite(), 0),
                new Properties(), new HTMLHighlightConfig(), new HashSet());
            assertTrue(page, page.contains("Patch the kayak hull."));
        } finally {
            server.stop(0);
        }
    }

    /**
     * A UTF-8 page downloaded as ISO-8859-1 whose meta charset names UTF-8 is downloaded again as
     * UTF-8, so its text keeps its accented letters, also past the first 10 KB read.
     */
    @Test
    public void aPageIsReadInItsMetaCharset() throws Exception {
        ExampleInstallation.use();
        StringBuilder text = new StringBuilder();
        // 3000 times "café " is 3000 × 6 bytes in UTF-8 (é takes two), so 18000 bytes, well past
        // the first 10 KB.
        for (int i = 0; i < 3000; i++) {
            text.append("caf\u00e9 ");
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/menu.html", exchange -> {
            byte[] body = ("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head>"
                + "<body><p>" + text + "</p></body></html>").getBytes("UTF-8");
            // The header names no charset, so only the page's meta tag names UTF-8.
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String page = new HTMLHighlighter().highlight(new RequestContext(new Request("AnswerQuestion")),
                "http://127.0.0.1:" + server.getAddress().getPort() + "/menu.html", new Properties(),
                new HTMLHighlightConfig(), new HashSet());
            assertTrue("the page text is decoded as UTF-8", page.contains("<p>" + text + "</p>"));
        } finally {
            server.stop(0);
        }
    }

    /**
     * A page whose query ends in a parameter without a value is fetched with that parameter.
     */
    @Test
    public void aQueryEndingInAFlagIsFetchedWhole() throws Exception {
        ExampleInstallation.use();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/page.jsp", exchange -> {
            // The raw query is compared exactly. "id=7" alone, or "id=7&print=", would get a 404.
            boolean known = "id=7&print".equals(exchange.getRequestURI().getRawQuery());
            byte[] body = (known ? "<html><body><p>Printable page.</p></body></html>" : "No document").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(known ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String page = new HTMLHighlighter().highlight(new RequestContext(new Request("AnswerQuestion")),
                "http://127.0.0.1:" + server.getAddress().getPort() + "/page.jsp?id=7&print", new Properties(),
                new HTMLHighlightConfig(), new HashSet());
            assertTrue(page, page.contains("Printable page."));
        } finally {
            server.stop(0);
        }
    }
}

/*
 * Tests run Request objects through Processor.process against the example installation, whose
 * directories are set as system properties before any test runs. Each test first binds a new
 * Session to the thread through SessionAccess. It then builds a request of one type, fills its
 * parameters and processes it. It checks either the response's string form or the cause chain of
 * the RequestProcessorException thrown. The two search-within tests supply their page either as a
 * file written next to java.io.tmpdir or from an in-process HttpServer on a free port.
 */
package com.renrevia.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renrevia.infra.RenreviaException;
import com.renrevia.infra.requestprocessor.Processor;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;

import com.renrevia.util.xml.XMLUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Requests through the handler chains the config gives their types (requestprocessor.requests[]),
 * against the example installation. The instance boots here: java.io.tmpdir must be a folder of
 * the test's own (the build sets it).
 */
public class RequestProcessingTest
{
    /**
     * Runs once before any test, so that the first Processor to run sees the directories.
     */
    @BeforeClass
    public static void exampleInstallation() {
        String example = new File("example").getAbsolutePath();
        // A property is set only when it is absent, so values passed to the JVM take precedence
        // over the local example folder.
        if (System.getProperty("com.renrevia.infra.installDirectory") == null)
            System.setProperty("com.renrevia.infra.installDirectory", example);
        if (System.getProperty("com.renrevia.infra.baseDirectory") == null)
            System.setProperty("com.renrevia.infra.baseDirectory", example);
    }

    /**
     * Same as the three-argument form, with no user segment.
     */
    private static String ask(String question, int transactionId) throws Exception {
        return ask(question, transactionId, null);
    }

    /**
     * Sends an AnswerQuestion request and returns the response's toString, so that tests can
     * search the answer text as a plain string.
     */
    private static String ask(String question, int transactionId, String segment) throws Exception {
        Request rq = new Request("AnswerQuestion");
        // With a null segment, the request keeps whatever segment Request gives it by default.
        if (segment != null) rq.setUserSegment(segment);
        rq.put("Question", question);
        rq.put("TransactionId", "" + transactionId);
        return new Processor().process(rq).toString();
    }

    /**
     * The example dictionary (example/dictionary): an intent per question picks its template
     * answer; the gold customers' answer is left out by its profile's business condition.
     */
    @Test
    public void eachQuestionGetsTheAnswerOfItsIntent() throws Exception {
        // Transaction ids count up from 0 within the session set here.
        SessionAccess.set(new Session("1"));
        String reset = ask("How do I reset my password?", 0);
        assertTrue(reset, reset.contains("click Reset password"));
        assertFalse(reset, reset.contains("help desk is open"));
        String hours = ask("When are you open?", 1);
        assertTrue(hours, hours.contains("help desk is open"));
        assertFalse(hours, hours.contains("gold customer"));
        // An empty question is still processed without an exception, unlike a request with no
        // Question at all, but its response holds no answer element.
        String empty = ask("", 2);
        assertFalse(empty, empty.contains("<answer"));
    }

    /** The intents hold the normalized words (forget, hour) that questions are matched by. */
    @Test
    public void otherFormsOfAnIntentsWordsFindIt() throws Exception {
        SessionAccess.set(new Session("3"));
        String forgot = ask("I forgot the password for my account", 0);
        assertTrue(forgot, forgot.contains("click Reset password"));
        String hours = ask("Which hours does support work?", 1);
        assertTrue(hours, hours.contains("help desk is open"));
    }

    /** A request without a question is refused with NULL_QUESTION, its message fully formatted. */
    @Test
    public void aRequestWithoutQuestionIsRefused() throws Exception {
        SessionAccess.set(new Session("4"));
        // Question is never put, rather than being put as an empty string.
        Request rq = new Request("AnswerQuestion");
        rq.put("TransactionId", "0");
        try {
            new Processor().process(rq);
            fail("answered a request without a question");
        } catch (RequestProcessorException ex) {
            // A "{0}" left in the message would mean its arguments were not substituted.
            assertFalse(ex.getMessage(), ex.getMessage().contains("{0}"));
            // The id sits two causes below the thrown exception, one level deeper than for an
            // unknown request type.
            assertEquals("NULL_QUESTION", ((RenreviaException) ex.getCause().getCause()).getID());
        }
    }

    /** The profile "Gold customers" holds (= user.segment "gold"), read from the request. */
    @Test
    public void theGoldAnswerNeedsTheGoldSegment() throws Exception {
        SessionAccess.set(new Session("2"));
        String gold = ask("When are you open?", 0, "gold");
        assertTrue(gold, gold.contains("gold customer"));
        assertTrue(gold, gold.contains("help desk is open"));
        // Same question in the same session; only the segment differs, and the gold text must be
        // gone.
        String silver = ask("When are you open?", 1, "silver");
        assertFalse(silver, silver.contains("gold customer"));
    }

    @Test
    public void rateQuestionGoesThroughTheFeedbackHandler() throws Exception {
        SessionAccess.set(new Session("0"));
        // Transaction 1 points back to transaction 0 through PriorTransactionId.
        Request rq = new Request("RateQuestion");
        rq.put("TransactionId", "1");
        rq.put("PriorTransactionId", "0");
        rq.put("UserRating", "4");
        rq.put("UserFeedback", "helpful");
        Response rp = new Processor().process(rq);
        // getType gives the element kind "response", while the request type comes back as the
        // field "type" together with the echoed rating and feedback.
        assertEquals("response", rp.getType());
        assertEquals("RateQuestion", rp.get("type"));
        assertEquals("4", rp.get("UserRating"));
        assertEquals("helpful", rp.get("UserFeedback"));
    }

    @Test
    public void aTypeWithoutHandlerChainIsRefused() throws Exception {
        SessionAccess.set(new Session("0"));
        Request rq = new Request("NoSuchRequest");
        rq.put("TransactionId", "2");
        try {
            new Processor().process(rq);
            fail("processed a request type that has no handlers");
        } catch (RequestProcessorException ex) {
            // Here the RenreviaException is the direct cause, not the cause's cause.
            assertEquals("UNKOWN_REQUEST", ((RenreviaException) ex.getCause()).getID());
        }
    }

    /** Search within a file whose name has a '+' highlights that file (the '+' is not a space). */
    @Test
    public void searchWithinAFileWithAPlusInItsName() throws Exception {
        SessionAccess.set(new Session("5"));
        // The page goes in the parent of the canonical temp folder and takes that folder's name as
        // a prefix, so /b/tmp gives /b/tmp-ferry+tides.html.
        File tmp = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
        File page = new File(tmp.getParentFile(), tmp.getName() + "-ferry+tides.html");
        page.deleteOnExit();
        Files.write(page.toPath(), "<html><body><p>Bicycles ride free on the ferry.</p></body></html>".getBytes("UTF-8"));
        Request rq = new Request("SearchWithinQuestion");
        rq.put("Question", "do bicycles ride free");
        rq.put("TransactionId", "0");
        rq.put("ActionCode", "1");
        rq.put("ui_mode", "search_within");
        rq.put("SearchWithin", "1");
        // The '+' is put into the URL unescaped, so a decoder that turned it into a space would
        // name a file that does not exist.
        rq.put("SearchWithinDocUrl", "file://localhost" + page.getPath());
        rq.put("SearchWithinDocEncoding", "UTF-8");
        String answer = new Processor().process(rq).toString();
        assertTrue(answer, answer.contains("Bicycles ride free on the ferry."));
    }

    /**
     * Search within a cs.jsp-linked file (ContentStoreURLBuilder %-encodes the url= value) whose name
     * has a '+': the stand-in cs.jsp knows the value encoded once, and the page's form names the
     * document as the answer page's form does, so a next search within finds it too.
     */
    @Test
    public void searchWithinAContentStoreLinkedFile() throws Exception {
        // Port 0 lets the OS pick a free port on the loopback address, and a backlog of 0 leaves
        // the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/cs.jsp", exchange -> {
            String query = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8");
            boolean known = query.equals("col=samples&url=file://localhost/ferry+tides.html");
            byte[] body = (known ? "<html><body><p>Bicycles ride free on the ferry.</p></body></html>" : "No document").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // Only the exact expected query gets 200 with the page, and anything else gets 404
            // with "No document".
            exchange.sendResponseHeaders(known ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            // Closing the exchange ends the response.
            exchange.close();
        });
        server.start();
        try {
            // The URL is built from the port the server actually bound.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/cs.jsp?col=samples&url=file%3A%2F%2Flocalhost%2Fferry%2Btides.html";
            SessionAccess.set(new Session("6"));
            Request rq = new Request("SearchWithinQuestion");
            rq.put("Question", "do bicycles ride free");
            rq.put("TransactionId", "0");
            rq.put("ActionCode", "1");
            rq.put("ui_mode", "search_within");
            rq.put("SearchWithin", "1");
            rq.put("SearchWithinDocUrl", url);
            rq.put("SearchWithinDocEncoding", "UTF-8");
            String answer = new Processor().process(rq).toString();
            assertTrue(answer, answer.contains("Bicycles ride free on the ferry."));
            // The answer page's form must carry the same URL back as search_within_url; the
            // expected markup is XML-escaped because the response holds it in escaped form.
            assertTrue(answer, answer.contains(XMLUtil.escapeXML("name=\"search_within_url\" value=\"" + url + "\"")));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}

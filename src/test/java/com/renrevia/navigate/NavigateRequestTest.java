/*
 * Builds an isolated instance in a unique folder beside java.io.tmpdir through a configuration
 * override. It indexes the samples collection, classifies it into a two-facet taxonomy defined in
 * the test, and then drives requests through Processor. One test asks a question and then
 * navigates to KINDS.SETUP. The other two use CCA requests keyed by a case, against an HTTP server
 * started on port 8283, and check that the question, the case and the facets carry over through
 * navigation and paging. Setup sets the configuration before any task runs and saves the taxonomy
 * before ClassifyTask.
 */
package com.renrevia.navigate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.crmondemand.standin.CRMODStandInServer;
import com.renrevia.content.ContentProcessorTask;
import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.requestprocessor.Processor;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.navigate.impl.FacetContainerImpl;
import com.renrevia.navigate.impl.NavigationUtil;
import com.renrevia.prep.PrepTask;
import com.renrevia.request.Request;
import com.renrevia.retrieve.index.IndexMaintenanceTask;
import com.renrevia.retrieve.indexer.IndexerTask;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.io.FileUtils;
import com.renrevia.util.sql.DBInterface;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Navigate request through the request processor: after a question, navigating to a facet of
 * the test's own taxonomy (saved as the default taxonomy and classified over the indexed samples)
 * answers the question again with the documents of that facet only, the facet in effect; so does
 * the CCA navigation from a CCA question for a case (CRM On Demand stand-in on 8283), which keeps
 * the case.
 */
public class NavigateRequestTest {

    /**
     * Root of everything the test writes; it is deleted in removeData and stays null only if setup
     * fails before it is assigned.
     */
    private static File work;

    /** KINDS.SETUP: the documents with the word "router"; KINDS.SUPPLIES: those with "toner" */
    private static final String TAXONOMY = "<facets><facet><id>KINDS</id>"
        + "<setting type=\"string\" name=\"DESCRIPTION\">Kinds</setting>"
        + "<setting type=\"boolean\" name=\"CLASSIFY_RESULTS_UNSTRUCTURED\">true</setting>"
        + kind("SETUP", "router") + kind("SUPPLIES", "toner") + "</facet></facets>";

    /**
     * Builds one child facet whose IMLClassifier expression is the given word in double quotes,
     * with DOCUMENT_SCOPE as the result scope. The word is inserted as is, so it must not contain
     * XML or quote characters.
     */
    private static String kind(String id, String word) {
        return "<facet><id>" + id + "</id><setting type=\"string\" name=\"DESCRIPTION\">" + id + "</setting>"
            + "<setting type=\"boolean\" name=\"CLASSIFY_RESULTS_UNSTRUCTURED\">true</setting>"
            + "<classifier><class>com.renrevia.navigate.classify.IMLClassifier</class>"
            + "<setting type=\"string\" name=\"IML_EXPR\">\"" + word + "\"</setting>"
            + "<setting type=\"string\" name=\"RESULT_SCOPE\">DOCUMENT_SCOPE</setting></classifier></facet>";
    }

    @BeforeClass
    public static void indexAndClassify() throws Exception {
        // the instance's data folder, repository and content store are the test's own, beside
        // java.io.tmpdir
        ExampleInstallation.use();
        // The canonical file makes getParentFile give the real parent folder, and nanoTime gives
        // each run its own folder name.
        File tmp = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
        work = new File(tmp.getParentFile(), tmp.getName() + "-navigate-" + System.nanoTime());
        work.mkdirs();
        File override = new File(work, "override.xml");
        // The override moves the repository location, the default instance's data directory and
        // the content datasource's Derby database into the work folder; create=true creates the
        // database on first connect.
        Files.write(override.toPath(), ("<root><repository><location>" + new File(work, "svn").getPath()
            + "</location></repository><instance name=\"default\"><bootstrap><dataDirectory>"
            + new File(work, "data").getPath() + "</dataDirectory></bootstrap></instance><database><datasource name=\"content\">"
            + "<url>jdbc:derby:" + new File(work, "contentstore").getPath() + ";create=true</url></datasource></database></root>")
            .getBytes("UTF-8"));
        // Set before any of the tasks below run, so that all of them use these locations.
        System.setProperty("com.renrevia.infra.config.url", override.toURI().toURL().toString());
        assertTrue(DBInterface.adminContentSchema(false, true, true));
        // Crawl, prep, indexing and index maintenance run in pipeline order on samples; only the
        // indexing and maintenance statuses are checked.
        new ContentProcessorTask().run(new TaskStatus(), new String[] { "-u", "samples" });
        new PrepTask().run(new TaskStatus(), new String[] { "-f", "true", "-c", "samples" });
        TaskStatus index = new TaskStatus();
        new IndexerTask().run(index, new String[] { "-f", "true", "-c", "samples" });
        assertFalse("indexer failed", index.isFailed());
        TaskStatus maintenance = new TaskStatus();
        new IndexMaintenanceTask().run(maintenance, new String[] { "-c", "samples", "-f", "true", "-cm", "-gm", "-d" });
        assertFalse("index maintenance failed", maintenance.isFailed());
        // The taxonomy is saved as the default facet container before -init and classification, so
        // the classifier works with KINDS and its two subfacets.
        NavigationUtil.saveFacetContainerDefinition(new FacetContainerImpl("default", new StringReader(TAXONOMY)));
        NavigationUtil.main(new String[] { "-init" });
        TaskStatus classify = new TaskStatus();
        new ClassifyTask().run(classify, new String[] { "-a", "-c", "samples", "-m" });
        assertTrue("classification failed", classify.isSuccess());
    }

    @AfterClass
    public static void removeData() {
        // One recursive delete removes the data, repository and Derby files together.
        if (work != null)
            FileUtils.deleteRecursively(work);
    }

    @Test
    public void navigatingToAFacetAnswersWithItsDocumentsOnly() throws Exception {
        SessionAccess.set(new Session("1"));
        Request rq = new Request("AnswerQuestion");
        rq.put("Question", "How do I fix the printer?");
        rq.put("TransactionId", "0");
        String answer = new Processor().process(rq).toString();
        // The question alone returns both the printer page and the router page, so the printer
        // page's later absence comes from the facet.
        assertTrue(answer, answer.contains("/samples/printer-help.txt\""));
        assertTrue(answer, answer.contains("/samples/router-setup.html\""));

        rq = new Request("Navigate");
        rq.put("TransactionId", "1");
        // Both prior ids name transaction 0, the question being navigated.
        rq.put("PriorTransactionId", "0");
        rq.put("FacetPriorTransactionId", "0");
        rq.put("Facet", "KINDS.SETUP");
        String navigated = new Processor().process(rq).toString();
        assertTrue(navigated, navigated.contains("/samples/router-setup.html\""));
        assertFalse(navigated, navigated.contains("/samples/printer-help.txt\""));
        // Whitespace is stripped so that line breaks and indentation do not matter, which is why
        // the element name and the attribute run together as result-facetinEffect.
        assertTrue(navigated, navigated.replaceAll("\\s+", "").contains("<result-facetinEffect=\"true\"><id>KINDS.SETUP</id>"));
    }

    /**
     * Builds and processes one CCA request for case 1-1001. ui_mode is question when a question is
     * given and navigate otherwise. A facet adds the facet and both prior ids, each set to
     * transactionId minus one, so 11 refers back to 10.
     */
    private static String cca(String type, int transactionId, String question, String facet) throws Exception {
        Request rq = new Request(type);
        rq.put("TransactionId", "" + transactionId);
        rq.put("ui_mode", question != null ? "question" : "navigate");
        rq.put("CCASRKey", "1-1001");
        if (question != null) rq.put("Question", question);
        if (facet != null) {
            rq.put("PriorTransactionId", "" + (transactionId - 1));
            rq.put("FacetPriorTransactionId", "" + (transactionId - 1));
            rq.put("Facet", facet);
        }
        return new Processor().process(rq).toString();
    }

    @Test
    public void ccaNavigationAnswersTheCaseQuestionWithinTheFacet() throws Exception {
        // The server is started on the fixed port 8283 from crmod.xml and stopped with no delay in
        // finally, so the next test can bind the same port.
        HttpServer crmod = CRMODStandInServer.start(8283, new File("stubs/com/crmondemand/standin/crmod.xml"));
        try {
            SessionAccess.set(new Session("cca"));
            String answer = cca("CCAAnswerQuestion", 10, "How do I fix the printer?", null);
            assertTrue(answer, answer.contains("/samples/printer-help.txt\""));

            String navigated = cca("CCANavigate", 11, null, "KINDS.SETUP");
            // The navigate request carries no question, so the original question in the response
            // must come from transaction 10.
            assertTrue(navigated, navigated.contains("<original>How do I fix the printer?</original>"));
            assertTrue(navigated, navigated.contains("/samples/router-setup.html\""));
            assertFalse(navigated, navigated.contains("/samples/printer-help.txt\""));
            // The case key sent as CCASRKey comes back in the response as SRNumber.
            assertTrue(navigated, navigated.contains("<SRNumber>1-1001</SRNumber>"));
        } finally {
            crmod.stop(0);
        }
    }

    @Test
    public void pagingACcaQuestionKeepsThePageFacets() throws Exception {
        HttpServer crmod = CRMODStandInServer.start(8283, new File("stubs/com/crmondemand/standin/crmod.xml"));
        try {
            SessionAccess.set(new Session("ccaPaging"));
            cca("CCAAnswerQuestion", 20, "How do I fix the printer?", null);
            // the Agent's cca.jsp?ui_mode=paging&direction=next&answers_shown=1
            Request rq = new Request("CCANextResults");
            rq.put("TransactionId", "21");
            rq.put("PriorTransactionId", "20");
            rq.put("FacetPriorTransactionId", "20");
            rq.put("NavigationPurpose", "ANSWER");
            // Pages hold one answer each, so the next page is expected to start at 1.
            rq.put("NewPageSize", "1");
            rq.put("CCASRKey", "1-1001");
            String paged = new Processor().process(rq).toString();
            assertTrue(paged, paged.contains("page_start=\"1\""));
            // The KINDS.SETUP facet of the question still appears in the paged response.
            assertTrue(paged, paged.replaceAll("\\s+", "").contains("<id>KINDS.SETUP</id>"));
        } finally {
            crmod.stop(0);
        }
    }
}

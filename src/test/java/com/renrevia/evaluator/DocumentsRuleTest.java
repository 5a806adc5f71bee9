/*
 * Builds a private instance once for the class: an override configuration points the repository,
 * data folder and Derby content store into a fresh folder. The "samples" collection is then
 * crawled, prepared and indexed, and index maintenance is run, before any test starts. One test
 * sends an AnswerQuestion request through Processor and looks for the rule's id and a sample file
 * in the XML answer. The other calls the private getCollections of UnstructuredSearchAction by
 * reflection. The folder is deleted once all tests have run.
 */
package com.renrevia.evaluator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrevia.content.ContentProcessorTask;
import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.requestprocessor.Processor;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.prep.PrepTask;
import com.renrevia.request.Request;
import com.renrevia.request.RequestContext;
import com.renrevia.retrieve.index.IndexMaintenanceTask;
import com.renrevia.retrieve.indexer.IndexerTask;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.io.FileUtils;
import com.renrevia.util.sql.DBInterface;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example rule "Documents" searches the indexed samples with the question's own words (its
 * search component expands the words the rule's condition binds); data of the test's own.
 */
public class DocumentsRuleTest {

    private static File work;

    @BeforeClass
    public static void crawlPrepareAndIndex() throws Exception {
        // the instance's data folder, repository and content store are the test's own, beside
        // java.io.tmpdir
        ExampleInstallation.use();
        File tmp = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
        // The canonical path gives a real parent folder even if java.io.tmpdir is relative; the
        // work folder sits beside it, and System.nanoTime makes its name differ from run to run.
        work = new File(tmp.getParentFile(), tmp.getName() + "-documents-" + System.nanoTime());
        work.mkdirs();
        File override = new File(work, "override.xml");
        // The Derby URL carries create=true, so the content store database is created on first
        // connection.
        Files.write(override.toPath(), ("<root><repository><location>" + new File(work, "svn").getPath()
            + "</location></repository><instance name=\"default\"><bootstrap><dataDirectory>"
            + new File(work, "data").getPath() + "</dataDirectory></bootstrap></instance><database><datasource name=\"content\">"
            + "<url>jdbc:derby:" + new File(work, "contentstore").getPath() + ";create=true</url></datasource></database></root>")
            .getBytes("UTF-8"));
        // The property is set to the override file as a URL string, before the schema call and the
        // tasks that follow.
        System.setProperty("com.renrevia.infra.config.url", override.toURI().toURL().toString());
        assertTrue(DBInterface.adminContentSchema(false, true, true));
        new ContentProcessorTask().run(new TaskStatus(), new String[] { "-u", "samples" });
        // PrepTask and IndexerTask take "-f true" with "-c samples"; only the indexer and index
        // maintenance results are checked through isFailed.
        new PrepTask().run(new TaskStatus(), new String[] { "-f", "true", "-c", "samples" });
        TaskStatus index = new TaskStatus();
        new IndexerTask().run(index, new String[] { "-f", "true", "-c", "samples" });
        assertFalse("indexer failed", index.isFailed());
        TaskStatus maintenance = new TaskStatus();
        new IndexMaintenanceTask().run(maintenance, new String[] { "-c", "samples", "-f", "true", "-cm", "-gm", "-d" });
        assertFalse("index maintenance failed", maintenance.isFailed());
    }

    @AfterClass
    public static void removeData() {
        // work is still null if setup failed before it was assigned, and then nothing is deleted.
        if (work != null)
            FileUtils.deleteRecursively(work);
    }

    @Test
    public void aQuestionsOwnWordsFindTheDocumentHoldingThem() throws Exception {
        // The session is set on SessionAccess before Processor handles the request.
        SessionAccess.set(new Session("1"));
        Request rq = new Request("AnswerQuestion");
        rq.put("Question", "Where can I buy toner");
        rq.put("TransactionId", "0");
        rq.addArgument("structured_chart", null); // as the web agent puts it for a page without a chart
        String xml = new Processor().process(rq).toString();
        // The answer must name the rule by its id and hold a path that ends in printer-help.txt of
        // the samples collection.
        assertTrue(xml, xml.contains("rule='65e9dc05-b0a5-46f3-b4f7-7a46f5afa72a'"));
        assertTrue(xml, xml.contains("/samples/printer-help.txt\""));
    }

    @Test
    public void narrowingToTheSearchableCollectionsLeavesTheRestrictionWhole() throws Exception {
        // restricted is kept in a variable so the test can check afterwards that getCollections
        // left "servicerequests" in it.
        List restricted = new ArrayList(Arrays.asList("samples", "servicerequests"));
        UnstructuredSearchAction action = new UnstructuredSearchAction(new AnswerPart(0, null, 1f), "",
            Arrays.asList("samples"), new SetContentRestrictionAction(restricted, null), null, null, null, null, null, 0);
        Method getCollections = UnstructuredSearchAction.class.getDeclaredMethod("getCollections", RequestContext.class);
        getCollections.setAccessible(true);
        // Only "samples" is searchable, so of the two restricted collections only it comes back;
        // invoke passes a null RequestContext.
        assertEquals("[samples]", getCollections.invoke(action, (Object) null).toString());
        assertEquals("[samples, servicerequests]", restricted.toString());
    }
}

package com.renrevia.navigate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renrevia.content.ContentProcessorTask;
import com.renrevia.content.Document;
import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.Execution;
import com.renrevia.infra.requestprocessor.Processor;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.navigate.impl.NavigationUtil;
import com.renrevia.prep.PrepTask;
import com.renrevia.request.Request;
import com.renrevia.retrieve.index.IndexMaintenanceTask;
import com.renrevia.retrieve.index.IndexQueryResult;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.indexer.IndexerTask;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.sql.DBInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ClassifyTask on the example installation: the "samples" collection is crawled, prepared and
 * indexed, then classified into the example taxonomy (example/navigation/taxonomy.xml, seeded
 * as the "default" taxonomy): the keyword facet TOPICS by the words of its subfacets, the date
 * facet DATES by the "date" meta tag (year / month). FACET("...") queries then find the
 * documents of each facet, and the document answers of a question carry their facets.
 */
public class ClassifyTaskTest {

    /** file name of each indexed document by its unique id */
    private static Map names = new HashMap();

    @BeforeClass
    public static void indexAndClassify() throws Exception {
        // The example installation is selected first, so the schema and every task below work on
        // its configuration and stores.
        ExampleInstallation.use();
        // The content schema has to exist before the content processor stores the "samples"
        // documents in it.
        assertTrue(DBInterface.adminContentSchema(false, true, true));
        // The steps run in pipeline order: content, preparation, indexing, index maintenance, then
        // classification, which queries the index built here.
        new ContentProcessorTask().run(new TaskStatus(), new String[] { "-u", "samples" });
        new PrepTask().run(new TaskStatus(), new String[] { "-f", "true", "-c", "samples" });
        TaskStatus index = new TaskStatus();
        new IndexerTask().run(index, new String[] { "-f", "true", "-c", "samples" });
        assertFalse("indexer failed", index.isFailed());
        TaskStatus maintenance = new TaskStatus();
        new IndexMaintenanceTask().run(maintenance, new String[] { "-c", "samples", "-f", "true", "-cm", "-gm", "-d" });
        assertFalse("index maintenance failed", maintenance.isFailed());
        // -init seeds the "default" taxonomy before ClassifyTask classifies the collection into
        // it.
        NavigationUtil.main(new String[] { "-init" });

        TaskStatus classify = new TaskStatus();
        new ClassifyTask().run(classify, new String[] { "-a", "-c", "samples", "-m" });
        assertTrue("classification failed", classify.isSuccess());

        // Each unique id maps to the last path segment of its fetch URL, e.g.
        // ".../samples/router-setup.html" gives "router-setup.html"; facet() reports documents by
        // these names.
        for (Iterator it = Execution.context().content().getAllDocuments("samples").iterator(); it.hasNext();) {
            Document d = (Document) it.next();
            String url = d.getFetchURL();
            names.put(new Integer(d.getUniqueId()), url.substring(url.lastIndexOf('/') + 1));
        }
    }

    /** The file names of the documents of a facet of "samples". */
    private static String facet(String name) throws Exception {
        // The facet name is quoted inside FACET("..."), and the query is unscored and limited to
        // "samples".
        IndexQueryResult r = Execution.context().index().evaluateUnscored("FACET(\"" + name + "\")", "samples",
                Execution.context().language());
        assertNotNull(name, r);
        // A TreeSet sorts the names, so the expected strings are in alphabetical order whatever
        // order the index returns; an empty facet gives "[]".
        TreeSet rc = new TreeSet();
        MatchLite m = r.getData();
        if (m != null && !m.isEmpty()) {
            // Positions are walked from getStartPos until getNextPos returns a negative value.
            for (int pos = m.getStartPos(); pos >= 0; pos = m.getNextPos(pos)) {
                rc.add(names.get(new Integer(m.getDocId(pos))));
            }
        }
        return rc.toString();
    }

    @Test
    public void keywordFacetsHoldTheDocumentsWithTheirWords() throws Exception {
        assertEquals("[router-setup.html]", facet("TOPICS.NETWORKING"));
        assertEquals("[battery-care.pdf]", facet("TOPICS.POWER"));
        assertEquals("[warranty.xml]", facet("TOPICS.WARRANTY"));
        // the router page links to the printer help
        assertEquals("[printer-help.txt, router-setup.html]", facet("TOPICS.PRINTING"));
    }

    @Test
    public void theDateFacetIsBuiltFromTheDateMetaTag() throws Exception {
        assertEquals("[router-setup.html]", facet("DATES.2026.March"));
        FacetContainer fc = Execution.context().navigation().getFacetContainer("default", "samples");
        // The ANY year level resolves to the year that holds March, 2026.
        assertEquals("DATES.2026.March", fc.getFacet("DATES.ANY.March").getFullName());
    }

    /** The example rule "Documents" answers with documents of "samples", each with its facets. */
    @Test
    public void theAnswersOfAQuestionCarryTheirFacets() throws Exception {
        // The request processor needs a session on the current thread.
        SessionAccess.set(new Session("1"));
        Request rq = new Request("AnswerQuestion");
        rq.put("Question", "How do I fix the printer?");
        rq.put("TransactionId", "0");
        String response = new Processor().process(rq).toString();
        assertTrue(response, response.contains("type=\"unstructured\""));
        // The facets of an answer appear as item ids.
        assertTrue(response, response.contains("<item id=\"TOPICS.PRINTING\""));
    }
}

/*
 * Sets up the example's structured data source and checks it end to end. A Derby table is created
 * from the example script, and the content schema is made only if it is absent. The table is then
 * crawled as collection "products" and its key map extracted. Rows are queried two ways: through
 * the structured-data service, and directly through NavigatableDatabaseRetriever with a set of
 * candidate row ids. createTable must run before either test. Each test runs the crawl and the
 * key-map extraction itself, so neither test depends on the other having run first.
 */
package com.renrevia.retrieve.structured;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renrevia.common.ContentStore;
import com.renrevia.content.ContentProcessorTask;
import com.renrevia.content.Document;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExampleInstallation;
import com.renrevia.request.Request;
import com.renrevia.request.RequestContext;
import com.renrevia.response.StructuredResult;
import com.renrevia.util.sql.parser.SQLStatement;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.sql.DBInterface;
import com.renrevia.util.xml.NodeBuilder;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import gnu.trove.TIntArrayList;

import org.apache.derby.tools.ij;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The structured data source of the example installation: table PRODUCTS of a Derby database
 * (example/data/structured/create_products.sql), schema table "products" of the structured-data
 * service, crawled by the database crawler as collection "products".
 */
public class ProductsTableTest {

    /**
     * Public and static so another test class's setup can call it as well. Repeated runs are
     * tolerated, since script errors are ignored and the schema is only created when missing.
     */
    @BeforeClass
    public static void createTable() throws Exception {
        // Selects the example installation before any database or context access below.
        ExampleInstallation.use();
        // the script's errors when the table and rows are there already are of no concern here
        Connection c = DriverManager.getConnection("jdbc:derby:example/development/content/products;create=true", "products", "products");
        // A relative path, resolved against the JVM's working directory, so the tests must start
        // from the folder that holds example/.
        InputStream in = new FileInputStream("example/data/structured/create_products.sql");
        try {
            // The error count that ij.runScript returns is not checked, so a failing statement
            // does not stop the setup.
            ij.runScript(c, in, "UTF-8", System.out, "UTF-8");
        } finally {
            in.close();
            c.close();
        }
        // the content schema, unless it is there already
        Connection cs = Execution.context().content().getDatasource().getConnection();
        // Only DOC_META_INFO is looked for; if that table exists, the whole content schema is
        // taken to be present.
        ResultSet rs = cs.getMetaData().getTables(null, null, "DOC_META_INFO", null);
        boolean there = rs.next();
        rs.close();
        // Committed before closing, because Derby will not close a connection whose transaction is
        // still open when autocommit is off.
        cs.commit();
        cs.close();
        if (!there) {
            assertTrue(DBInterface.adminContentSchema(false, false, true));
        }
    }

    @Test
    public void crawlKeyMapAndQuery() throws Exception {
        new ContentProcessorTask().run(new TaskStatus(), new String[] { "-r", "products" });
        new ContentProcessorTask().run(new TaskStatus(), new String[] { "-u", "products" });
        ContentStore cs = Execution.context().content();
        Collection docs = cs.getAllDocuments("products");
        Set keys = new HashSet();
        for (Iterator it = docs.iterator(); it.hasNext();) {
            String url = ((Document) it.next()).getFetchURL();
            // The row key is the part of the fetch URL after '#'. A URL without '#' gives indexOf
            // -1, so the whole URL would be kept. The set drops duplicates, so five keys means
            // five distinct rows.
            keys.add(url.substring(url.indexOf('#') + 1));
        }
        assertEquals(keys.toString(), 5, keys.size());
        assertTrue(keys.contains("3"));

        // Runs after the crawl, so the key map covers the rows just crawled.
        new ExtractKeyMapTask().run(new TaskStatus(), new String[] { "-d", "products" });
        StructuredDataService sds = Execution.context().structuredData();
        KeyMap keymap = sds.getKeyMap("products");
        assertNotNull(keymap);
        assertEquals("products", sds.getSchemas().getTableForCollection("products"));

        // the rows of a question's structured search: the facets are read in a request's context
        Request request = (Request) new NodeBuilder(Request.instantiator).process(new StringReader(
            "<message type=\"request\"><params><param name=\"type\">AnswerQuestion</param>"
            + "<param name=\"Question\">jackets</param></params></message>"));
        ArchExecution.context().setRequestContext(new RequestContext(request));
        StructuredResult result = sds.evaluate(0, "SELECT name, price FROM products WHERE category = 'jackets'",
            null, Execution.context().language(), "products", null);
        assertNotNull(result);
        assertEquals(2, result.numRows());
        Set names = new HashSet();
        for (int i = 0; i < result.numRows(); i++) {
            names.add(result.getRow(i).get(0));
            // Each returned row id must map back to a key, which ties the rows to the crawled
            // documents.
            assertTrue(keymap.getKey(result.getRow(i).id) != null);
        }
        assertEquals(new HashSet(java.util.Arrays.asList(new String[] { "Storm Jacket", "Fleece Vest" })), names);
    }

    @Test
    public void noLimitKeepsTheRowsOfTheCandidates() throws Exception {
        new ContentProcessorTask().run(new TaskStatus(), new String[] { "-u", "products" });
        new ExtractKeyMapTask().run(new TaskStatus(), new String[] { "-d", "products" });
        StructuredDataService sds = Execution.context().structuredData();
        KeyMap keymap = sds.getKeyMap("products");
        Schema schema = sds.getSchemas();
        // max-answers -1 is the documented "no limit"; the candidates are the two jackets
        Map options = new HashMap();
        options.put("max-answers", new Integer(-1));
        options.put("max-iml-results-in-query", new Integer(500));
        // keymap.getId turns the row keys "3" and "4" into the numeric ids from which the match is
        // built.
        TIntArrayList ids = new TIntArrayList(new int[] { keymap.getId("3"), keymap.getId("4") });
        SQLStatement statement = SQLStatement.fromString("SELECT name FROM products");
        statement.clean();
        StructuredResult result = new NavigatableDatabaseRetriever().evaluate(schema, "products", keymap, statement,
            schema.getDatasource("products"), StructuredDataServiceHelper.createMatch(ids), options);
        assertNotNull(result);
        Set names = new HashSet();
        for (int i = 0; i < result.numRows(); i++) {
            names.add(result.getRow(i).get(0));
        }
        // The statement has no WHERE clause, so getting only the two jacket names shows that the
        // rows are restricted to the candidate ids, even with no answer limit.
        assertEquals(new HashSet(java.util.Arrays.asList(new String[] { "Storm Jacket", "Fleece Vest" })), names);
    }
}

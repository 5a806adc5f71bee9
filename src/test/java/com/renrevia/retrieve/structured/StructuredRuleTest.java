package com.renrevia.retrieve.structured;

import static org.junit.Assert.assertTrue;

import com.renrevia.content.ContentProcessorTask;
import com.renrevia.infra.requestprocessor.Processor;
import com.renrevia.request.Request;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.userdata.IsolatedInstance;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example rule "Jackets" (example/dictionary/domain/RULE/42b37fa9-...) sends a question about
 * jackets to the products table (a DATABASE_ANSWERSOURCE, evaluator.StructuredSearchAction): the
 * answer is a structured one carrying the table's rows. The repository (seeded from the example
 * dictionary), the content store and the key map are the test's own.
 */
public class StructuredRuleTest {

    @BeforeClass
    public static void boot() throws Exception {
        // the isolated instance comes up before the table is created, so the crawl and key map
        // land in the test's own stores.
        IsolatedInstance.boot();
        ProductsTableTest.createTable();
        // the rows' keys: the table crawled as collection "products", its key map extracted
        new ContentProcessorTask().run(new TaskStatus(), new String[] { "-u", "products" });
        new ExtractKeyMapTask().run(new TaskStatus(), new String[] { "-d", "products" });
    }

    @AfterClass
    public static void remove() {
        // drops the instance booted above.
        IsolatedInstance.remove();
    }

    @Test
    public void questionToTheTableReturnsItsRows() throws Exception {
        Request rq = new Request("AnswerQuestion");
        rq.put("Question", "Which jackets do you sell?");
        rq.put("TransactionId", "0");
        String response = new Processor().process(rq).toString();
        // the rule id and the structured type together tie the answer to the "Jackets" rule.
        assertTrue(response, response.contains("rule=\"42b37fa9-cebb-47a1-898a-8fe333b25361\" type=\"structured\""));
        // two rows, the same two that ProductsTableTest's category query returns.
        assertTrue(response, response.contains("total_results=\"2\""));
        assertTrue(response, response.contains("<field type=\"code\">Storm Jacket</field>"));
        assertTrue(response, response.contains("<field type=\"code\">Fleece Vest</field>"));
        // prices come out with two decimals.
        assertTrue(response, response.contains("<field type=\"number\">149.00</field>"));
    }
}

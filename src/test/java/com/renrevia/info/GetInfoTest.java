/*
 * Crawls, prepares and indexes the "samples" collection once, then sends GetInfo and Login
 * requests through Processor and checks text in the XML responses. The send helper numbers
 * transactions and routes each name and value pair either into the request or to its user-agent
 * parameters. Each test sets a new Session and logs in with the admin account. The first test also
 * checks that GetInfo sent before login answers with a login specification.
 */
package com.renrevia.info;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.renrevia.content.ContentProcessorTask;
import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.requestprocessor.Processor;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.prep.PrepTask;
import com.renrevia.request.Request;
import com.renrevia.retrieve.indexer.IndexerTask;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.sql.DBInterface;

/**
 * The diagnostics request "GetInfo" (requestprocessor.requests[GetInfo]) after the "samples"
 * folder of the example installation is crawled, prepared and indexed: it lists the crawled and
 * prepared documents and the collection's forward index revision. The request needs a login.
 */
public class GetInfoTest
{
	/**
	 * Shared across tests and incremented on each send, so every request carries a new
	 * TransactionId.
	 */
	private static int transaction = 0;

	@BeforeClass
	public static void crawlPrepAndIndex() throws Exception
	{
		ExampleInstallation.use();
		assertTrue(DBInterface.adminContentSchema(false, true, true));
		new ContentProcessorTask().run(new TaskStatus(), new String[] { "-u", "samples" });
		new PrepTask().run(new TaskStatus(), new String[] { "-f", "true", "-c", "samples" });
		new IndexerTask().run(new TaskStatus(), new String[] { "-c", "samples" });
	}

	/**
	 * parameters alternate name and value; an odd count makes parameters[i + 1] run past the end
	 * of the array.
	 */
	private static String send(String type, String... parameters) throws Exception
	{
		Request rq = new Request(type);
		rq.put("TransactionId", "" + (transaction++));
		rq.assureConstraint().setUserAddress("127.0.0.1");
		for (int i = 0; i < parameters.length; i += 2)
		{
			// Names that start with field: or sfield:, and nextRequest, go into the request
			// itself; every other name becomes a user-agent parameter.
			if (parameters[i].startsWith("field:") || parameters[i].startsWith("sfield:") || parameters[i].equals("nextRequest"))
				rq.put(parameters[i], parameters[i + 1]);
			else
				rq.addUserAgentRequestParameter(parameters[i], parameters[i + 1]);
		}
		return new Processor().process(rq).toString();
	}

	@Test
	public void reportsCrawlPrepAndIndexState() throws Exception
	{
		SessionAccess.set(new Session("get-info-test"));
		String login = send("GetInfo", "mode", "2", "stage", "crawl");
		assertTrue(login, login.contains("<loginSpec>"));
		String collections = send("Login", "field:USER_ID", "admin", "sfield:PASSWORD", "admin123");
		// The login reply must list samples among the collections.
		assertTrue(collections, collections.contains("<collection>samples</collection>"));

		String crawled = send("GetInfo", "mode", "32", "collectionName", "samples");
		// Mode 32 lists crawled documents, mode 33 prepared ones, and mode 3 with stage index
		// shows the forward index revision.
		assertTrue(crawled, crawled.contains("<CrawlDoc docId=\"1\" isDeleted=\"false\""));
		assertTrue(crawled, crawled.contains("example/samples/warranty.xml\""));
		String prepared = send("GetInfo", "mode", "33", "collectionName", "samples");
		assertTrue(prepared, prepared.contains("example/samples/battery-care.pdf\""));
		String index = send("GetInfo", "mode", "3", "stage", "index", "collectionName", "samples");
		// (?s) lets .* span line breaks; the revision must be digits followed by -Full.
		assertTrue(index, index.matches("(?s).*<FORWARD_REVISION_SCREEN>\\s*<revision>\\d+-Full</revision>.*"));
	}

	@Test
	public void aStageScreenNeedsItsStage() throws Exception
	{
		SessionAccess.set(new Session("get-info-test-2"));
		// Logs in before the request under test; the login's reply is not checked.
		send("Login", "field:USER_ID", "admin", "sfield:PASSWORD", "admin123", "nextRequest", "EmptyRequest");
		String missing = send("GetInfo", "mode", "2");
		// Mode 2 without a stage is answered with an ERROR element instead of a screen.
		assertTrue(missing, missing.contains("<ERROR>Missing stage parameter</ERROR>"));
	}

	@Test
	public void showsThePreparedIQXMLOfADocument() throws Exception
	{
		SessionAccess.set(new Session("get-info-test-3"));
		send("Login", "field:USER_ID", "admin", "sfield:PASSWORD", "admin123", "nextRequest", "EmptyRequest");
		String iqxml = send("GetInfo", "mode", "25", "collectionName", "samples", "documentId", "1");
		// The prepared document comes back as escaped text, so its XML declaration appears as
		// &lt;?xml.
		assertTrue(iqxml, iqxml.contains("<IQXMLDocument>&lt;?xml"));
	}
}

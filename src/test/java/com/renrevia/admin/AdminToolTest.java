/*
 * Sends Admin and Login requests through the request Processor of the example installation and
 * checks the rendered XML. Each test sets its own Session before its first request, so the
 * requests within one test share login and screen state. The class-level setup records the config
 * store's file names and the bytes of index.xml before any test runs. The class-level teardown
 * then deletes the .xml files added since and restores index.xml, or deletes it if it was absent.
 * The transaction counter is shared by all tests.
 */
package com.renrevia.admin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.Instance;
import com.renrevia.infra.requestprocessor.Processor;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.request.Request;

/**
 * The web Administration Tool through its request type "Admin" (requestprocessor.requests[Admin],
 * AdminHandler), as the html Agent sends it: the request asks for a login first (Login restarts
 * it), then shows a config screen, changes a value in edit mode (the object is in the History of
 * unvalidated objects) and cancels, which rolls the value back.
 */
public class AdminToolTest
{
	/**
	 * Filled in by boot and used by removeConfigCopy; before holds file names, and indexBefore is
	 * null when index.xml did not exist at boot.
	 */
	private static File configStore;
	private static Set before;
	private static byte[] indexBefore;
	/**
	 * Incremented on every send across all tests, so each request in a run carries a distinct
	 * TransactionId.
	 */
	private static int transaction = 0;

	@BeforeClass
	public static void boot() throws Exception
	{
		ExampleInstallation.use();
		// the tool copies the config into the instance's config store on first use: what this
		// test adds there is removed again, so the shipped config stays in force
		configStore = new File(Instance.getInstance().getDataDirectory(), "data/config/default");
		before = new HashSet(Arrays.asList(list(configStore)));
		File index = new File(configStore, "index.xml");
		indexBefore = index.exists() ? Files.readAllBytes(index.toPath()) : null;
	}

	@AfterClass
	public static void removeConfigCopy() throws Exception
	{
		String[] names = list(configStore);
		// Only .xml files that were not present at boot are deleted; index.xml is handled on its
		// own below.
		for (int i = 0; i < names.length; i++)
			if (!before.contains(names[i]) && names[i].endsWith(".xml"))
				new File(configStore, names[i]).delete();
		File index = new File(configStore, "index.xml");
		if (indexBefore == null)
			index.delete();
		else
			Files.write(index.toPath(), indexBefore);
	}

	private static String[] list(File dir)
	{
		// File.list returns null when the directory is missing or unreadable; the empty array lets
		// boot and the teardown loop without a null check.
		String[] names = dir.list();
		return names == null ? new String[0] : names;
	}

	private static String send(String type, String... parameters) throws Exception
	{
		Request rq = new Request(type);
		rq.put("TransactionId", "" + (transaction++));
		rq.assureConstraint().setUserAddress("127.0.0.1");
		// Parameters come as name/value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException. Names starting with field: or sfield:, and nextRequest,
		// are put on the request itself; all others are added as user agent request parameters,
		// e.g. "object", "ui" becomes object=ui.
		for (int i = 0; i < parameters.length; i += 2)
		{
			if (parameters[i].startsWith("field:") || parameters[i].startsWith("sfield:") || parameters[i].equals("nextRequest"))
				rq.put(parameters[i], parameters[i + 1]);
			else
				rq.addUserAgentRequestParameter(parameters[i], parameters[i + 1]);
		}
		return new Processor().process(rq).toString();
	}

	@Test
	public void changeAValueAndRollItBack() throws Exception
	{
		SessionAccess.set(new Session("admin-tool-test-1"));
		String login = send("Admin");
		assertTrue(login, login.contains("<loginSpec>"));
		String frame = send("Login", "field:USER_ID", "admin", "sfield:PASSWORD", "admin123");
		assertTrue(frame, frame.contains("<param name=\"i_show_frame\">true</param>"));
		String screen = send("Admin", "object", "requestprocessor");
		assertTrue(screen, screen.contains("<screen name=\"requestprocessor\">"));
		assertTrue(screen, screen.contains("key=\"requestprocessor.questionHistorySize\" name=\"questionHistorySize\" type=\"Integer\" value=\"20\""));

		String ui = send("Admin", "object", "ui");
		assertTrue(ui, ui.contains("key=\"ui.performClickThruTracking\" name=\"performClickThruTracking\" type=\"Boolean\" value=\"true\""));

		// The edit sends the new value 30 under the key shown on the screen, together with edit
		// mode and the selected entry.
		String edited = send("Admin", "object", "requestprocessor", "history", "requestprocessor",
				"command", "edit", "selected_entry", "requestprocessor", "i_edit_mode", "true",
				"requestprocessor.questionHistorySize", "30");
		assertTrue(edited, edited.contains("name=\"questionHistorySize\" type=\"Integer\" value=\"30\""));
		assertTrue(edited, edited.contains("<param name=\"nonvalidatedobjects\">requestprocessor</param>"));

		// Cancel names requestprocessor as non-validated, which brings back the value 20 and
		// empties the list.
		String cancelled = send("Admin", "object", "requestprocessor", "history", "requestprocessor",
				"nonvalidatedobjects", "requestprocessor", "command", "cancel");
		assertTrue(cancelled, cancelled.contains("name=\"questionHistorySize\" type=\"Integer\" value=\"20\""));
		assertTrue(cancelled, cancelled.contains("<param name=\"nonvalidatedobjects\"/>"));
	}

	@Test
	public void anEditSentToANewSessionIsNotApplied() throws Exception
	{
		SessionAccess.set(new Session("admin-tool-test-3"));
		send("Login", "field:USER_ID", "admin", "sfield:PASSWORD", "admin123", "nextRequest", "EmptyRequest");
		// the session holds no screens yet (as after it expired): the edit is dropped, not run
		String edited = send("Admin", "object", "requestprocessor", "history", "requestprocessor",
				"command", "edit", "selected_entry", "requestprocessor", "i_edit_mode", "true",
				"requestprocessor.questionHistorySize", "30");
		assertTrue(edited, edited.contains("<param name=\"unsaved-changes\">false</param>"));
		assertFalse(edited, edited.contains("<error>"));
	}

	@Test
	public void aScreenWithoutAdministrableEntriesIsRefused() throws Exception
	{
		SessionAccess.set(new Session("admin-tool-test-2"));
		// With nextRequest set to Admin, the Login response already shows the frame, so this
		// session needs no separate first Admin request.
		String frame = send("Login", "field:USER_ID", "admin", "sfield:PASSWORD", "admin123", "nextRequest", "Admin");
		assertTrue(frame, frame.contains("<param name=\"i_show_frame\">true</param>"));
		String denied = send("Admin", "object", "content");
		assertTrue(denied, denied.contains("Page content Permission denied."));
		assertFalse(denied, denied.contains("<screen"));
	}
}

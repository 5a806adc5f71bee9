/*
 * Starts the embedded WebServer against the example templates and drives ask.jsp over HTTP. The
 * tests cover a posted question, an unknown mode, the content-store page, and an admin login
 * followed by edit, cancel, apply and save. Before the tests it records the names in the config
 * store and the bytes of index.xml. Afterwards it deletes only the new .xml files, and restores
 * index.xml or removes it, so what the admin test saved does not stay.
 */
package com.renrevia.infra.gateway.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.Instance;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web UI in the embedded container against the example installation: ask.jsp hands the
 * form to the html Agent, which renders the answer with example/xsl/main.xsl. The instance boots
 * here: java.io.tmpdir must be a folder of the test's own (the build sets it).
 */
public class WebServerTest
{
	private static WebServer server;
	private static File configStore;
	/**
	 * Names in the config store before the tests. Only .xml files outside this set are deleted
	 * afterwards or read as the saved config.
	 */
	private static Set before;
	/**
	 * Bytes of index.xml before the tests, or null if it did not exist; in that case stop deletes
	 * the file.
	 */
	private static byte[] indexBefore;

	@BeforeClass
	public static void start() throws Exception
	{
		File example = ExampleInstallation.use();
		System.setProperty("com.renrevia.infra.gateway.html.templateLocation", example.toURI().toString());
		// Every request URL uses server.getPort(), so the port comes from the running server.
		server = new WebServer(0, null);
		// the Administration Tool keeps the HTTP session (a cookie) and saves the config into the
		// instance's config store: what this test adds there is removed again
		CookieHandler.setDefault(new CookieManager());
		configStore = new File(Instance.getInstance().getDataDirectory(), "data/config/default");
		String[] names = configStore.list();
		// list() returns null when the folder does not exist yet. The set is then empty, and any
		// .xml file found later counts as new.
		before = new HashSet(Arrays.asList(names == null ? new String[0] : names));
		File index = new File(configStore, "index.xml");
		indexBefore = index.exists() ? Files.readAllBytes(index.toPath()) : null;
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// server stays null if start failed before the server was created.
		if (server != null)
			server.stop();
		String[] names = configStore.list();
		// The null check covers a config store folder that was never created.
		for (int i = 0; names != null && i < names.length; i++)
			if (!before.contains(names[i]) && names[i].endsWith(".xml"))
				new File(configStore, names[i]).delete();
		File index = new File(configStore, "index.xml");
		if (indexBefore == null)
			index.delete();
		else
			Files.write(index.toPath(), indexBefore);
	}

	private static String call(String method, String query) throws Exception
	{
		// GET puts the query on the URL, while POST sends it as a form-encoded body. A POST
		// therefore needs a non-null query.
		URL url = new URL("http://" + WebServer.HOST + ":" + server.getPort() + "/ask.jsp"
			+ (method.equals("GET") && query != null ? "?" + query : ""));
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setRequestMethod(method);
		if (method.equals("POST")) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = c.getOutputStream();
			os.write(query.getBytes("UTF-8"));
			os.close();
		}
		// Any status other than 200 fails the test before the body is read.
		assertEquals(200, c.getResponseCode());
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		// read returns -1 at the end of the stream, which ends the loop.
		for (int n; (n = in.read(b)) > 0; )
			out.write(b, 0, n);
		in.close();
		return out.toString("UTF-8");
	}

	@Test
	public void aPostedQuestionGetsTheAnswerOfItsIntent() throws Exception
	{
		// The answer text and the question box must both appear, so the page is the form rendered
		// together with its answer.
		String page = call("POST", "question_box=" + URLEncoder.encode("How do I reset my password?", "UTF-8"));
		assertTrue(page, page.contains("click Reset password"));
		assertTrue(page, page.contains("name=\"question_box\""));
	}

	@Test
	public void theContentStorePageOpensNoSession() throws Exception
	{
		// the highlighter fetches cs.jsp and hands its cookies on to the browser: a session of its
		// own would replace the user's (a client of its own, without the test's cookies)
		HttpResponse r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://" + WebServer.HOST
			+ ":" + server.getPort() + "/cs.jsp?col=samples")).build(),
			HttpResponse.BodyHandlers.ofString());
		// The request names only a collection. The response must be 404 and must carry no
		// Set-Cookie header.
		assertEquals(404, r.statusCode());
		assertFalse(r.headers().firstValue("Set-Cookie").isPresent());
	}

	@Test
	public void anUnknownModeGetsTheErrorPage() throws Exception
	{
		// An unknown ui_mode renders the error page, which carries the code INVALID_MODE.
		String page = call("GET", "ui_mode=nonsense");
		assertTrue(page, page.contains("INVALID_MODE"));
	}

	@Test
	public void theAdministrationToolLogsInChangesAValueAndRollsItBack() throws Exception
	{
		// The same cookie session carries through these calls: login form, refused login, accepted
		// login, then the ui screen.
		String login = call("GET", "ui_mode=admin");
		assertTrue(login, login.contains("name=\"sfield:PASSWORD\"") && login.contains("name=\"nextRequest\""));
		String refused = call("POST", "ui_mode=admin&request=Login&nextRequest=Admin&field:USER_ID=admin&sfield:PASSWORD=wrong");
		assertTrue(refused, refused.contains("Login failed: AUTHENTICATION_FAILED"));
		String home = call("POST", "ui_mode=admin&request=Login&nextRequest=Admin&field:USER_ID=admin&sfield:PASSWORD=admin123");
		assertTrue(home, home.contains("object=ui"));

		// Reads the current value and picks the other one. For example, "true" gives "false" and
		// anything else gives "true", so the change shows whatever the starting state.
		String was = searchWithin(call("GET", "ui_mode=admin&object=ui"));
		String other = "true".equals(was) ? "false" : "true";
		String screen = "ui_mode=admin&object=ui&history=ui&selected_entry=ui&ui.performSearchWithin=" + other;
		String applied = call("POST", screen + "&nonvalidatedobjects=&i_edit_mode=true&command=edit");
		assertEquals(applied, other, searchWithin(applied));
		// After edit applies the new value, cancel must show the value as it was before the edit.
		String cancelled = call("POST", screen + "&nonvalidatedobjects=ui&i_edit_mode=false&command=cancel");
		assertEquals(cancelled, was, searchWithin(cancelled));

		// ok applies the value and save writes the config. Only .xml files created since start are
		// read, so a value stored by an earlier run cannot satisfy the check.
		call("POST", screen + "&nonvalidatedobjects=&i_edit_mode=true&command=ok");
		String saved = call("POST", "ui_mode=admin&command=save");
		assertFalse(saved, saved.contains("class=\"error\""));
		String stored = "";
		String[] names = configStore.list();
		for (int i = 0; i < names.length; i++)
			if (!before.contains(names[i]) && names[i].endsWith(".xml"))
				stored += new String(Files.readAllBytes(new File(configStore, names[i]).toPath()), "UTF-8");
		assertTrue(stored, stored.contains("<performSearchWithin>" + other + "</performSearchWithin>"));
	}

	/** The selected value of the ui screen's performSearchWithin field. */
	private static String searchWithin(String page)
	{
		// DOTALL lets .*? cross the lines between the field name and its options. The lazy match
		// stops at the first selected option after the field. Returns null when no option is
		// marked selected.
		Matcher m = Pattern.compile("name=\"ui.performSearchWithin\">.*?<option value=\"(\\w+)\" selected", Pattern.DOTALL).matcher(page);
		return m.find() ? m.group(1) : null;
	}
}

package com.renrevia.infra.gateway.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renrevia.infra.ExampleInstallation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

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

	@BeforeClass
	public static void start() throws Exception
	{
		File example = ExampleInstallation.use();
		System.setProperty("com.renrevia.infra.gateway.html.templateLocation", example.toURI().toString());
		server = new WebServer(0, null);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		if (server != null)
			server.stop();
	}

	private static String call(String method, String query) throws Exception
	{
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
		assertEquals(200, c.getResponseCode());
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0; )
			out.write(b, 0, n);
		in.close();
		return out.toString("UTF-8");
	}

	@Test
	public void aPostedQuestionGetsTheAnswerOfItsIntent() throws Exception
	{
		String page = call("POST", "question_box=" + URLEncoder.encode("How do I reset my password?", "UTF-8"));
		assertTrue(page, page.contains("click Reset password"));
		assertTrue(page, page.contains("name=\"question_box\""));
	}

	@Test
	public void anUnknownModeGetsTheErrorPage() throws Exception
	{
		String page = call("GET", "ui_mode=nonsense");
		assertTrue(page, page.contains("INVALID_MODE"));
	}
}

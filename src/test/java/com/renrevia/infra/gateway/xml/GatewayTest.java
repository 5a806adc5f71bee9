package com.renrevia.infra.gateway.xml;

import static org.junit.Assert.assertTrue;

import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

/**
 * The xml Gateway's messages as its main reads them from a file: a Login (field:USER_ID,
 * sfield:PASSWORD) logs the session in as that user, although the Gateway names every other
 * request after the OS user, and restarts the request named by nextRequest.
 */
public class GatewayTest
{
	@Test
	public void aLoginLogsTheSessionInAndRunsTheNextRequest() throws Exception
	{
		ExampleInstallation.use();
		// A new session per test, so the user read afterwards was set by this input's login.
		SessionAccess.set(new Session("0"));
		String login = "<message type=\"request\"><params><param name=\"type\">Login</param>"
			+ "<param name=\"TransactionId\">1</param><param name=\"field:USER_ID\">admin</param>"
			+ "<param name=\"sfield:PASSWORD\">admin123</param><param name=\"nextRequest\">EmptyRequest</param>"
			+ "</params></message>\n\n";
		StringWriter out = new StringWriter();
		Gateway.process(new BufferedReader(new StringReader(login)), new PrintWriter(out));
		String response = out.toString();
		// The response is typed after nextRequest, not Login, so the login went on to
		// EmptyRequest.
		assertTrue(response, response.contains("<param name=\"type\">EmptyRequest</param>"));
		// Only the end of the login id is fixed here, not the whole id.
		assertTrue(response, SessionAccess.get().getUser().getLoginId().endsWith("admin"));
	}

	@Test
	public void aCommentLineBeforeTheFirstMessageIsSkipped() throws Exception
	{
		ExampleInstallation.use();
		SessionAccess.set(new Session("0"));
		// A line starting with # comes before the first message and must not stop the login.
		String input = "# the start page\n<message type=\"request\"><params><param name=\"type\">Login</param>"
			+ "<param name=\"TransactionId\">1</param><param name=\"field:USER_ID\">admin</param>"
			+ "<param name=\"sfield:PASSWORD\">admin123</param><param name=\"nextRequest\">EmptyRequest</param>"
			+ "</params></message>\n\n";
		StringWriter out = new StringWriter();
		Gateway.process(new BufferedReader(new StringReader(input)), new PrintWriter(out));
		String response = out.toString();
		assertTrue(response, response.contains("<param name=\"type\">EmptyRequest</param>"));
	}
}

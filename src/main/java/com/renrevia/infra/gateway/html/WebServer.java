package com.renrevia.infra.gateway.html;

import com.renrevia.infra.Execution;

import java.io.File;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Runs the web UI (the webapp folder next to this class: web.xml, ask.jsp) in an embedded Jetty
 * servlet container on 127.0.0.1, with the instance booted in the same JVM.
 * <p>
 * Usage: WebServer [-port n] [-webapp folder]. The templates come from
 * -Dcom.renrevia.infra.gateway.html.templateLocation (else the classpath).
 */
public class WebServer
{
	public static final String HOST = "127.0.0.1";
	public static final String WEBAPP_RESOURCE = "/com/renrevia/infra/gateway/html/webapp/";

	private final Server server;

	/**
	 * Boots the instance and starts the container.
	 *
	 * @param port the port, 0 for any free one
	 * @param webapp the webapp folder, null for the one on the classpath
	 */
	public WebServer(int port, String webapp) throws Exception
	{
		// The instance is booted before the container starts, so the first JSP request finds it in
		// the same JVM.
		Execution.context();

		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		// Bound to loopback only; other hosts cannot reach the UI.
		connector.setHost(HOST);
		connector.setPort(port);
		server.addConnector(connector);

		WebAppContext context = new WebAppContext();
		context.setContextPath("/");
		if (webapp != null) {
			// A folder given here replaces the classpath webapp, so the JSPs are served from disk.
			context.setBaseResource(Resource.newResource(new File(webapp)));
		} else {
			URL url = WebServer.class.getResource(WEBAPP_RESOURCE);
			if (url == null)
				throw new IllegalStateException("No webapp at " + WEBAPP_RESOURCE);
			context.setBaseResource(Resource.newResource(url));
		}
		// A fixed work folder under the temp directory, so every run by the same user reuses it.
		File work = new File(System.getProperty("java.io.tmpdir"), "webui");
		work.mkdirs();
		context.setTempDirectory(work);
		// The JSP engine (apache-jsp) starts through its ServletContainerInitializer, which the
		// annotation configuration finds; only the JSP jars are scanned, not the whole classpath.
		Configuration.ClassList classes = Configuration.ClassList.setServerDefault(server);
		classes.addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
			"org.eclipse.jetty.annotations.AnnotationConfiguration");
		context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
			".*/apache-jsp-[^/]*\\.jar$");
		// Classes of the project come from the JVM's classpath, as the instance is already there.
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
	}

	/** The port the container listens on. */
	public int getPort()
	{
		// getLocalPort reports the bound port, so with port 0 it shows the one the system picked.
		// The constructor adds only this one connector.
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public void stop() throws Exception
	{
		server.stop();
	}

	public void join() throws InterruptedException
	{
		server.join();
	}

	public static void main(String[] args) throws Exception
	{
		int port = 8080;
		String webapp = null;
		// Options come in pairs. The condition stops before a trailing option that has no value,
		// and the odd-count check below then rejects it.
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("-port"))
				port = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("-webapp"))
				webapp = args[i + 1];
			else
				throw new IllegalArgumentException("Usage: WebServer [-port n] [-webapp folder]");
		}
		if (args.length % 2 != 0)
			throw new IllegalArgumentException("Usage: WebServer [-port n] [-webapp folder]");
		WebServer ws = new WebServer(port, webapp);
		System.out.println("Web UI at http://" + HOST + ":" + ws.getPort() + "/ask.jsp");
		// Blocks until the server stops, which keeps main alive.
		ws.join();
	}
}

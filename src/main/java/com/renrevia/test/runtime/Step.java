/*
 * Wraps one step element of the XML report that Test writes, for use in the viewer. Its name and
 * success attributes drive list display. Its message children are read by position: the request,
 * then the recorded response, then the new response. show re-parses a stored response, points its
 * baseURL parameter at the local install's webapps folder, renders it to HTML and opens it in a
 * browser.
 */
package com.renrevia.test.runtime;

import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.infra.gateway.html.HTMLOutput;
import com.renrevia.request.Response;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.workbench.util.BrowserControl;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

/**
 * Lightweight DOM for holding a single step comparison
 */
class Step implements Failable {
	Node node; 
	Step(Node n) { node = n; }
	public String toString() { return node.getAttribute("name"); }
	public boolean failed() { return node.getAttribute("success").equals("false"); }
	public void showOriginal() throws Exception { show(1); }
	public void showNew() throws Exception { show(2); }
	public Node getNewResult() { return getMessage(2); }
	public Node getOldResult() { return getMessage(1); }
	/**
	 * Positions follow the order Test writes them: 0 request, 1 recorded response, 2 new response;
	 * position 2 exists only for failed steps, since Test writes the new response only then.
	 */
	public Node getMessage(int pos) { return (Node) node.children("message").get(pos); }
	public void show(int pos) throws Exception {
		Node n = getMessage(pos);
		// The message is re-parsed from its text through Response.instantiator so that it becomes
		// a Response, which HTMLOutput can transform.
		NodeBuilder nb = new NodeBuilder(Response.instantiator);
		Response rs = (Response) nb.process(new StringReader(n.toString()));
		List params = rs.child("params").children("param");
		for(int i = 0; i < params.size(); i++) {
			Node param = (Node) params.get(i);
			if(param.getAttribute("name").equals("baseURL")) {
				String baseURL = "file://" + Execution.context().config().get(new Key("install.home")) + "/webapps/";
				param.setText(baseURL);
			}
		}
		StringWriter answerWriter = new StringWriter();
		HTMLOutput.transfrom(rs, new PrintWriter(answerWriter));
		BrowserControl.displayHTML(answerWriter.toString());
	}
}

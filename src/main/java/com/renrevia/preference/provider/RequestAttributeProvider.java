/*
 * Supplies preference values read from the user-agent attributes of the current request, looking
 * each key up in the RequestContext of the executing context. A lookup yields null when there is
 * no request context or no such attribute. Writes are accepted but kept nowhere. main parses a
 * sample XML request, installs its context and prints one lookup.
 */
package com.renrevia.preference.provider;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.preference.AbstractProvider;
import com.renrevia.preference.Preference;
import com.renrevia.preference.PreferenceValue;
import com.renrevia.request.Request;
import com.renrevia.request.RequestContext;
import com.renrevia.util.xml.NodeBuilder;

import java.io.StringReader;

public class RequestAttributeProvider extends AbstractProvider {
	private static final long serialVersionUID = 8100L;
	private static final String type = "Request Attribute Preference Provider";
	static {
		new String(
				"$Id: RequestAttributeProvider.java 42649 2012-06-18 16:26:55Z dev.user@corp.example $");
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	protected PreferenceValue get(Preference p, String key) {
		PreferenceValue rc = null;
		// Without a request context there is nothing to read, so the method falls through and
		// returns null instead of failing.
		RequestContext requestContext = Execution.context().getRequestContext();
		if (requestContext != null) {
			String tmp = requestContext.getUserAgentRequestAttribute(key);
			if (tmp != null) {
				// The raw attribute string is wrapped unchanged with its Preference; a comma list
				// such as prod1,prod2 is not split here.
				rc = new PreferenceValue(p, tmp);
			}
		}
		return rc;
	}

	@Override
	protected boolean set(String key, PreferenceValue value) {
		// request attributes are read-only; always reports success
		return true;
	}

	@Override
	public void rundown() {
	}

	private static void test(RequestAttributeProvider rpp, String key) {
		AbstractProvider[] aps = new AbstractProvider[] { rpp };
		// The Preference lists only this provider and exists just to be passed to get. get is
		// called directly, so the printed value, or null, comes straight from this lookup.
		Preference p = new Preference(key, aps, Preference.PROVIDERS_FIRST, Preference.NO_CACHE, false);
		p.forceExactMatch(true);
		System.out.println(rpp.get(p, p.getName()));
	}

	public static void main(String[] args) throws Exception {
		String requestXML = "<message type=\"request\">"
				+ "<params>"
				+ "<param name=\"type\">AnswerQuestion</param>"
				+ "<param name=\"Question\">rules</param>"
				+ "<param name=\"TransactionId\">0</param>"
				+ "<param name=\"user-agent.attributes.attribute1\">prod1,prod2</param>"
				+ "</params>" + "</message>";
		// The sample request has a parameter named user-agent.attributes.attribute1, whose last
		// segment is the key passed to test below.
		NodeBuilder nb = new NodeBuilder(Request.instantiator);
		Request r = (Request) nb.process(new StringReader(requestXML));
		RequestContext rc = new RequestContext(r);
		ArchExecution.context().setRequestContext(rc);
		RequestAttributeProvider rpp = new RequestAttributeProvider();
		test(rpp, "attribute1");
	}

}

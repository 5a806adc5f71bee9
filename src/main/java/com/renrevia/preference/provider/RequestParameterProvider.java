/*
 * Supplies preference values from the user-agent parameters of the current request. An ordinary
 * preference name maps to one parameter lookup. A name ending in '+' is treated as an array: its
 * key becomes a cached regular expression that selects indexed parameters such as items[0] and
 * items[1], and their values are joined with commas. Writes are accepted but kept nowhere, and
 * main prints a few lookups against a sample XML request.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RequestParameterProvider extends AbstractProvider {
	private static final long serialVersionUID = 8100L;
	private static final String type = "Request Parameter Preference Provider";

	static {
		new String(
				"$Id: RequestParameterProvider.java 42649 2012-06-18 16:26:55Z dev.user@corp.example $");
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	protected PreferenceValue get(Preference p, String key) {
		PreferenceValue rc = null;
		RequestContext requestContext = Execution.context().getRequestContext();
		if (requestContext != null) {
			String value;
			// The array case is chosen from the Preference's name, while every lookup below uses
			// the key argument.
			if (!p.getName().endsWith("+")) {
				value = requestContext.getUserAgentRequestParameter(key);
			} else {
				// array preference: join all indexed parameters with commas
				Pattern pattern = getArrayKeyPattern(key);
				if (pattern != null) {
					// If no parameter matches, the buffer stays empty, so value becomes the empty
					// string rather than null and a PreferenceValue is still returned.
					Properties props = requestContext.getParameters(pattern);
					StringBuffer sb = new StringBuffer();
					// Values come in the iteration order of the Properties table, which is hash
					// order and not numeric index order, so items[1] may be joined before
					// items[0].
					for (Iterator it = props.values().iterator(); it.hasNext();) {
						if (sb.length() > 0)
							sb.append(",");
						sb.append((String) it.next());
					}
					value = sb.toString();
				} else {
					// A pattern that could not be compiled comes back as null, so the array name
					// falls back to a plain single-parameter lookup.
					value = requestContext.getUserAgentRequestParameter(key);
				}
			}
			if (value != null) {
				rc = new PreferenceValue(p, value);
			}
		}
		return rc;
	}

	/**
	 * Maps each raw key, trailing '+' included, to its compiled pattern. Reads and writes to this
	 * HashMap in getArrayKeyPattern happen under that method's lock.
	 */
	protected Map arrayKey2PatternMap = new HashMap();

	protected synchronized Pattern getArrayKeyPattern(String key) {
		Pattern p = (Pattern) arrayKey2PatternMap.get(key);
		if (p == null) {
			StringBuffer sb = new StringBuffer(key);
			if (key.endsWith("+"))
				sb.setLength(key.length() - 1);
			// Example: key items+ becomes the regex items\[[0-9]+\]$, anchored only at the end, so
			// it matches items[0] or items[12]. The key itself is not quoted, so a dot in it keeps
			// its regex meaning of any character.
			sb.append("\\[[0-9]+\\]$");
			try {
				p = Pattern.compile(sb.toString());
				arrayKey2PatternMap.put(key, p);
			} catch (PatternSyntaxException ex) {
				// A failed compile is printed and not cached, so the same key is compiled again on
				// every call and null is returned.
				ex.printStackTrace();
			}
		}
		return p;
	}

	@Override
	protected boolean set(String key, PreferenceValue value) {
		// request parameters are read-only; always reports success
		return true;
	}

	@Override
	public void rundown() {
	}

	private static void test(RequestParameterProvider rpp, String key) {
		AbstractProvider[] aps = new AbstractProvider[] { rpp };
		Preference p = new Preference(key, aps, Preference.PROVIDERS_FIRST, Preference.NO_CACHE, false);
		p.forceExactMatch(true);
		// Calls get directly with a one-provider, uncached Preference, so the printed value, or
		// null, comes from this provider alone.
		System.out.println(rpp.get(p, p.getName()));
	}

	public static void main(String[] args) throws Exception {
		String requestXML = "<message type=\"request\">"
				+ "<params>"
				+ "<param name=\"type\">AnswerQuestion</param>"
				+ "<param name=\"Question\">rules</param>"
				+ "<param name=\"TransactionId\">0</param>"
				+ "<param name=\"user-agent.parameters.restriction.level.product\">prod1,prod2</param>"
				+ "<param name=\"user-agent.parameters.restriction.level\">upper level</param>"
				+ "<param name=\"user-agent.parameters.restriction.level.type\">type3,type4</param>"
				+ "<param name=\"user-agent.attributes.restriction.level.type\">attribute1, attribute2</param>"
				+ "</params>" + "</message>";
		NodeBuilder nb = new NodeBuilder(Request.instantiator);
		Request r = (Request) nb.process(new StringReader(requestXML));
		RequestContext rc = new RequestContext(r);
		ArchExecution.context().setRequestContext(rc);
		// Goes through the full preferences service rather than test: first a key whose parameter
		// is in the sample request, then two keys with no matching parameter.
		System.out.println(Execution.context().preferences()
				.getPreferenceValue("restriction.level.product"));
		System.out.println(Execution.context().preferences()
				.getPreferenceValue("restriction.level.bad"));
		{
			PreferenceValue pv = Execution.context().preferences()
					.getPreferenceValue("restriction.level.badx");
			System.out.println(pv);
			System.out.println(pv.getRealPreference());
		}
		// Now get metadata
		{
			// Lists every preference key the service reports, to show its metadata.
			for (Iterator it = Execution.context().preferences()
					.getPreferenceKeys().iterator(); it.hasNext();) {
				System.out.println("preference key = " + it.next());
			}
		}
	}

}

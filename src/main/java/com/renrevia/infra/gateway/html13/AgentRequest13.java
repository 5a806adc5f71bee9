package com.renrevia.infra.gateway.html13;

import com.renrevia.infra.gateway.AgentRequest;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request built by an agent from the HTTP request, with the same items as a request.Request:
 * named values (params), the user agent's parameters, headers and attributes
 * (user-agent.parameters.x, user-agent.headers.x, user-agent.attributes.x) and the constraint
 * (language, result language, domain group, segment, question type, user address and host).
 * toString gives its XML:
 * <pre>
 * &lt;message type="request" name="AnswerQuestion"&gt;
 *   &lt;params&gt;&lt;param name="..."&gt;...&lt;/param&gt;...&lt;/params&gt;
 *   &lt;constraint&gt;&lt;language&gt;en-US&lt;/language&gt;...&lt;/constraint&gt;
 *   &lt;session&gt;(the XML session kept by the agent)&lt;/session&gt;
 * &lt;/message&gt;
 * </pre>
 */
public class AgentRequest13 implements AgentRequest
{
	protected final String requestType;
	protected final String language;
	protected final Map<String, String> params = new LinkedHashMap<String, String>();
	protected final Map<String, String> constraint = new LinkedHashMap<String, String>();
	protected final String xmlSession;
	protected String application;

	public AgentRequest13(String requestType, String language, String resultLanguage, String domainGroup,
		String charEncoding, String userName, String userAddress, String userHost, String baseURL,
		String extSessionId, String segment, String questionType, boolean hasSessionExpired, String xmlSession)
	{
		this.requestType = requestType;
		this.language = language;
		this.xmlSession = xmlSession;
		// Constraints appear in the XML in this order. A null or empty value adds no element.
		constraint("language", language);
		constraint("resultLanguage", resultLanguage);
		constraint("domainGroup", domainGroup);
		constraint("userSegment", segment);
		constraint("questionType", questionType);
		constraint("userAddress", userAddress);
		constraint("userHost", userHost);
		// Unlike constraints, an empty argument is kept; only a null one is dropped.
		addArgument("charset", charEncoding);
		addArgument("userName", userName);
		addArgument("baseURL", baseURL);
		addArgument("externalSessionId", extSessionId);
		// sessionExpired is only present when true; a live session adds no param for it.
		if (hasSessionExpired)
			addArgument("sessionExpired", "true");
	}

	private void constraint(String name, String value)
	{
		if (value != null && value.length() > 0)
			constraint.put(name, value);
	}

	/** Sets a named value (a null value is left out). */
	public void addArgument(String name, String value)
	{
		// A repeated name replaces the value but keeps its first position, because the map is a
		// LinkedHashMap.
		if (name != null && value != null)
			params.put(name, value);
	}

	public void addUserAgentRequestParameter(String name, String value)
	{
		addArgument("user-agent.parameters." + name, value);
	}

	public void addUserAgentRequestHeader(String name, String value)
	{
		// Header and attribute names are lowercased, so "Accept" and "accept" end up as one param.
		// Parameter names keep their case. The name must not be null here.
		addArgument("user-agent.headers." + name.toLowerCase(), value);
	}

	public void addUserAgentRequestAttribute(String name, String value)
	{
		addArgument("user-agent.attributes." + name.toLowerCase(), value);
	}

	/** The application the request is for (by default the instance's default application). */
	public void setApplication(String application)
	{
		this.application = application;
	}

	public String getApplication()
	{
		return application;
	}

	public String getRequestType()
	{
		return requestType;
	}

	public String getLanguage()
	{
		return language;
	}

	/** The named values, in the order they were set. */
	public Map<String, String> getArguments()
	{
		// This is the live map, so changes made through it show up in toString and copyArguments.
		return params;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer("<message type=\"request\" name=\"");
		escape(sb, requestType);
		sb.append('"');
		if (application != null)
		{
			sb.append(" application=\"");
			escape(sb, application);
			sb.append('"');
		}
		sb.append('>');
		appendParams(sb, params);
		if (!constraint.isEmpty())
		{
			sb.append("<constraint>");
			for (Iterator<Map.Entry<String, String>> it = constraint.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry<String, String> e = it.next();
				// Keys are written as element names without escaping. The keys set in this class
				// are fixed names.
				sb.append('<').append(e.getKey()).append('>');
				escape(sb, e.getValue());
				sb.append("</").append(e.getKey()).append('>');
			}
			sb.append("</constraint>");
		}
		// The session is inserted as raw XML, not escaped, so it must already be well-formed.
		if (xmlSession != null)
			sb.append(xmlSession);
		return sb.append("</message>").toString();
	}

	static void appendParams(StringBuffer sb, Map<String, String> params)
	{
		if (params.isEmpty())
			return;
		sb.append("<params>");
		for (Iterator<Map.Entry<String, String>> it = params.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<String, String> e = it.next();
			sb.append("<param name=\"");
			escape(sb, e.getKey());
			sb.append("\">");
			escape(sb, e.getValue());
			sb.append("</param>");
		}
		sb.append("</params>");
	}

	static void escape(StringBuffer sb, String s)
	{
		// s must not be null, so requestType must be set before toString. Quotes are escaped, so
		// the result also works inside the double-quoted attributes used here. Example: a<b & "c"
		// gives a&lt;b &amp; &quot;c&quot;.
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
	}
}

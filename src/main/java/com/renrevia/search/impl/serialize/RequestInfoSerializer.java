/*
 * Turns a RequestInfo and its four optional parts into one XML string, and parses such a string
 * back into new Impl objects. The writers build the text by hand in a StringBuffer and pass every
 * value through escape, while fromXml uses a DOM parser and the child, text and map helpers to
 * find elements by name. Writers and reader must agree on every element and attribute name: a name
 * changed on one side only makes that value read back as null. On reading, a missing part stays
 * unset and a missing field is set to null.
 */
package com.renrevia.search.impl.serialize;

import com.renrevia.search.CCAInfo;
import com.renrevia.search.ClientInfo;
import com.renrevia.search.RequestInfo;
import com.renrevia.search.SearchInfo;
import com.renrevia.search.UserInfo;
import com.renrevia.search.impl.CCAInfoImpl;
import com.renrevia.search.impl.ClientInfoImpl;
import com.renrevia.search.impl.RequestInfoImpl;
import com.renrevia.search.impl.SearchInfoImpl;
import com.renrevia.search.impl.UserInfoImpl;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Writes a RequestInfo (and each of its parts) as XML and reads it back. The form is
 * <pre>
 * &lt;requestInfo transactionId="3" sessionId=".." token=".."&gt;
 *   &lt;searchInfo&gt;&lt;language&gt;en&lt;/language&gt;...&lt;/searchInfo&gt;
 *   &lt;clientInfo&gt;&lt;host&gt;..&lt;/host&gt;&lt;requestHeaders&gt;&lt;entry key=".."&gt;..&lt;/entry&gt;&lt;/requestHeaders&gt;...&lt;/clientInfo&gt;
 *   &lt;userInfo&gt;&lt;id&gt;..&lt;/id&gt;&lt;ssoFields&gt;..&lt;/ssoFields&gt;&lt;attributes&gt;..&lt;/attributes&gt;&lt;/userInfo&gt;
 *   &lt;ccaInfo connected="true"&gt;&lt;srKey&gt;..&lt;/srKey&gt;...&lt;/ccaInfo&gt;
 * &lt;/requestInfo&gt;
 * </pre>
 * Values that are null are left out, so they read back as null.
 */
public class RequestInfoSerializer
{
	public static String toXml(RequestInfo ri)
	{
		StringBuffer sb = new StringBuffer();
		// transactionId is an int, so it is always written, even when 0, and needs no escaping.
		sb.append("<requestInfo transactionId=\"").append(ri.getTransactionId()).append('"');
		attribute(sb, "sessionId", ri.getSessionId());
		attribute(sb, "token", ri.getToken());
		sb.append('>');
		// The parts are written in a fixed order, but fromXml accepts them in any order.
		if (ri.getSearchInfo() != null)
			sb.append(toXml(ri.getSearchInfo()));
		if (ri.getClientInfo() != null)
			sb.append(toXml(ri.getClientInfo()));
		if (ri.getUserInfo() != null)
			sb.append(toXml(ri.getUserInfo()));
		if (ri.getCCAInfo() != null)
			sb.append(toXml(ri.getCCAInfo()));
		sb.append("</requestInfo>");
		return sb.toString();
	}

	public static String toXml(SearchInfo si)
	{
		StringBuffer sb = new StringBuffer("<searchInfo>");
		element(sb, "baseURL", si.getBaseURL());
		element(sb, "language", si.getLanguage());
		element(sb, "resultLanguages", si.getResultLanguages());
		element(sb, "domainGroup", si.getDomainGroup());
		element(sb, "subject", si.getSubject());
		element(sb, "navigationApplicationId", si.getNavigationApplicationId());
		element(sb, "segment", si.getSegment());
		element(sb, "querySource", si.getQuerySource());
		element(sb, "uiMode", si.getUiMode());
		element(sb, "requestSource", si.getRequestSource());
		element(sb, "session", si.getSession());
		return sb.append("</searchInfo>").toString();
	}

	public static String toXml(ClientInfo ci)
	{
		StringBuffer sb = new StringBuffer("<clientInfo>");
		element(sb, "agentAddress", ci.getAgentAddress());
		element(sb, "processorAddress", ci.getProcessorAddress());
		element(sb, "extSessionId", ci.getExtSessionId());
		element(sb, "referrer", ci.getReferrer());
		element(sb, "cookies", ci.getCookies());
		element(sb, "address", ci.getAddress());
		element(sb, "host", ci.getHost());
		map(sb, "requestHeaders", ci.getRequestHeaderMap());
		map(sb, "requestParameters", ci.getRequestParameterMap());
		map(sb, "requestAttributes", ci.getRequestAttributeMap());
		return sb.append("</clientInfo>").toString();
	}

	public static String toXml(UserInfo ui)
	{
		StringBuffer sb = new StringBuffer("<userInfo>");
		element(sb, "id", ui.getId());
		element(sb, "domain", ui.getDomain());
		element(sb, "displayName", ui.getDisplayName());
		element(sb, "email", ui.getEmail());
		element(sb, "principal", ui.getPrincipal());
		map(sb, "ssoFields", ui.getSSOFieldMap());
		map(sb, "attributes", ui.getAttributeMap());
		return sb.append("</userInfo>").toString();
	}

	public static String toXml(CCAInfo cca)
	{
		// connected is written as true or false; fromXml reads it with Boolean.valueOf, which
		// yields false for any other text, including a missing attribute.
		StringBuffer sb = new StringBuffer("<ccaInfo connected=\"").append(cca.getConnected()).append("\">");
		element(sb, "srKey", cca.getSRKey());
		element(sb, "system", cca.getSystem());
		element(sb, "extSolutionList", cca.getExtSolutionList());
		element(sb, "contentIds", cca.getContentIds());
		element(sb, "caseDescription", cca.getCaseDescription());
		element(sb, "answerSolutionList", cca.getAnswerSolutionList());
		return sb.append("</ccaInfo>").toString();
	}

	/**
	 * Reads the XML written by toXml(RequestInfo).
	 * 
	 * @throws IllegalArgumentException when the text is not such XML
	 */
	public static RequestInfo fromXml(String xml)
	{
		Element root;
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Any document with a DOCTYPE declaration makes parse fail, so no DTD or external
			// entity is read; that failure and a parser that lacks this feature both surface as
			// the IllegalArgumentException below.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);
			// The factory is not namespace-aware, so getNodeName is the tag as written, and a
			// prefixed tag such as x:requestInfo fails the root check.
			root = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		}
		catch (Exception ex)
		{
			throw new IllegalArgumentException("bad request info XML: " + ex.getMessage(), ex);
		}
		if (!"requestInfo".equals(root.getNodeName()))
			throw new IllegalArgumentException("bad request info XML: root element is " + root.getNodeName());
		RequestInfoImpl ri = new RequestInfoImpl();
		// getAttribute returns the empty string when the attribute is absent, so the id keeps the
		// RequestInfoImpl default. The length test runs before trim, so a blank value reaches
		// parseInt as the empty string and throws NumberFormatException, itself an
		// IllegalArgumentException; " 3 " gives 3.
		String tid = root.getAttribute("transactionId");
		if (tid.length() > 0)
			ri.setTransactionId(Integer.parseInt(tid.trim()));
		// hasAttribute keeps absent apart from empty: a missing sessionId stays null, while
		// sessionId="" reads back as the empty string.
		if (root.hasAttribute("sessionId"))
			ri.setSessionId(root.getAttribute("sessionId"));
		if (root.hasAttribute("token"))
			ri.setToken(root.getAttribute("token"));
		// Only direct children count: whitespace text and comments are skipped, unknown names are
		// ignored, and a repeated part replaces the one read before it.
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (!(n instanceof Element))
				continue;
			Element e = (Element) n;
			String name = e.getNodeName();
			if (name.equals("searchInfo"))
			{
				SearchInfoImpl si = new SearchInfoImpl();
				si.setBaseURL(text(e, "baseURL"));
				si.setLanguage(text(e, "language"));
				si.setResultLanguages(text(e, "resultLanguages"));
				si.setDomainGroup(text(e, "domainGroup"));
				si.setSubject(text(e, "subject"));
				si.setNavigationApplicationId(text(e, "navigationApplicationId"));
				si.setSegment(text(e, "segment"));
				si.setQuerySource(text(e, "querySource"));
				si.setUiMode(text(e, "uiMode"));
				si.setRequestSource(text(e, "requestSource"));
				si.setSession(text(e, "session"));
				ri.setSearchInfo(si);
			}
			else if (name.equals("clientInfo"))
			{
				ClientInfoImpl ci = new ClientInfoImpl();
				ci.setAgentAddress(text(e, "agentAddress"));
				ci.setProcessorAddress(text(e, "processorAddress"));
				ci.setExtSessionId(text(e, "extSessionId"));
				ci.setReferrer(text(e, "referrer"));
				ci.setCookies(text(e, "cookies"));
				ci.setAddress(text(e, "address"));
				ci.setHost(text(e, "host"));
				ci.setRequestHeaderMap(map(e, "requestHeaders"));
				ci.setRequestParameterMap(map(e, "requestParameters"));
				ci.setRequestAttributeMap(map(e, "requestAttributes"));
				ri.setClientInfo(ci);
			}
			else if (name.equals("userInfo"))
			{
				UserInfoImpl ui = new UserInfoImpl();
				ui.setId(text(e, "id"));
				ui.setDomain(text(e, "domain"));
				ui.setDisplayName(text(e, "displayName"));
				ui.setEmail(text(e, "email"));
				ui.setPrincipal(text(e, "principal"));
				ui.setSSOFieldMap(map(e, "ssoFields"));
				ui.setAttributeMap(map(e, "attributes"));
				ri.setUserInfo(ui);
			}
			else if (name.equals("ccaInfo"))
			{
				CCAInfoImpl cca = new CCAInfoImpl();
				cca.setConnected(Boolean.valueOf(e.getAttribute("connected")).booleanValue());
				cca.setSRKey(text(e, "srKey"));
				cca.setSystem(text(e, "system"));
				cca.setExtSolutionList(text(e, "extSolutionList"));
				cca.setContentIds(text(e, "contentIds"));
				cca.setCaseDescription(text(e, "caseDescription"));
				cca.setAnswerSolutionList(text(e, "answerSolutionList"));
				ri.setCCAInfo(cca);
			}
		}
		return ri;
	}

	protected static Element child(Element parent, String name)
	{
		// Finds only the first direct child of that name; deeper elements and later duplicates are
		// never seen.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && n.getNodeName().equals(name))
				return (Element) n;
		}
		return null;
	}

	protected static String text(Element parent, String name)
	{
		Element e = child(parent, name);
		// getTextContent joins all text below the element, so an empty element gives the empty
		// string, not null.
		return e == null ? null : e.getTextContent();
	}

	protected static Map<String, String> map(Element parent, String name)
	{
		Element e = child(parent, name);
		if (e == null)
			return null;
		// LinkedHashMap keeps entries in document order, which is the iteration order of the map
		// that was written. A repeated key keeps the last value, an entry without a key attribute
		// gets the empty string as key, and an entry written for a null value comes back as the
		// empty string.
		Map<String, String> rc = new LinkedHashMap<String, String>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && n.getNodeName().equals("entry"))
				rc.put(((Element) n).getAttribute("key"), n.getTextContent());
		}
		return rc;
	}

	protected static void element(StringBuffer sb, String name, String value)
	{
		// A null value writes nothing, while the empty string writes an empty element that reads
		// back as the empty string.
		if (value == null)
			return;
		sb.append('<').append(name).append('>');
		escape(sb, value);
		sb.append("</").append(name).append('>');
	}

	protected static void attribute(StringBuffer sb, String name, String value)
	{
		if (value == null)
			return;
		sb.append(' ').append(name).append("=\"");
		escape(sb, value);
		sb.append('"');
	}

	/**
	 * A null map writes nothing and reads back as null, while an empty map writes the bare wrapper
	 * and reads back as an empty map.
	 */
	protected static void map(StringBuffer sb, String name, Map<String, String> map)
	{
		if (map == null)
			return;
		sb.append('<').append(name).append('>');
		for (Map.Entry<String, String> entry : map.entrySet())
		{
			sb.append("<entry key=\"");
			escape(sb, entry.getKey());
			sb.append("\">");
			if (entry.getValue() != null)
				escape(sb, entry.getValue());
			sb.append("</entry>");
		}
		sb.append("</").append(name).append('>');
	}

	/**
	 * Only these four characters are replaced; the apostrophe is left alone because every
	 * attribute is quoted with double quotes. For example, a<b&"c" becomes
	 * a&lt;b&amp;&quot;c&quot;.
	 */
	protected static void escape(StringBuffer sb, String value)
	{
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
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

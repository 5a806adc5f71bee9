package com.renrevia.infra.gateway.html13;

import com.renrevia.infra.gateway.AgentException;
import com.renrevia.infra.gateway.AgentResponse;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * A response read from the GIML text a search service call returns (&lt;message type="..."&gt;),
 * for the agents that work on the W3C DOM. createResponse picks the kind:
 * <ul>
 * <li>an HttpPassThrough child: the content is passed through as it is, AgentTextResponse
 * (AgentBinaryResponse when its Binary attribute is true: Base64 content);</li>
 * <li>a Redirect child: AgentTextResponse holding the location, isRedirect();</li>
 * <li>anything else: AgentDOMResponse, transformed with a style sheet.</li>
 * </ul>
 */
public abstract class AgentResponse13 implements AgentResponse
{
	/** the parsed GIML (also kept for pass-through and redirect responses) */
	protected Document document;

	protected AgentResponse13(Document document)
	{
		this.document = document;
	}

	public static AgentResponse13 createResponse(String giml) throws AgentException
	{
		Document doc = parse(giml);
		Element root = doc.getDocumentElement();
		// Only direct children of the root are checked. HttpPassThrough wins when Redirect is also
		// present.
		Element passThrough = child(root, "HttpPassThrough");
		if (passThrough != null)
		{
			String contentType = passThrough.getAttribute("ContentType");
			// The check ignores case. Any other value, or no attribute, means text content.
			if ("true".equalsIgnoreCase(passThrough.getAttribute("Binary")))
			{
				try
				{
					// The MIME decoder skips line breaks and other characters outside the Base64
					// alphabet, so wrapped content still decodes.
					byte[] bytes = Base64.getMimeDecoder().decode(passThrough.getTextContent());
					return new AgentBinaryResponse(doc, bytes, contentType);
				}
				catch (IllegalArgumentException ex)
				{
					// Bad Base64 is reported the same way as unparsable GIML.
					throw new AgentException("BAD_RESPONSE_TYPE", ex);
				}
			}
			return new AgentTextResponse(doc, passThrough.getTextContent(), contentType, true, false);
		}
		Element redirect = child(root, "Redirect");
		if (redirect != null)
		{
			String type = redirect.getAttribute("type");
			// Whitespace around the location is trimmed. An empty type becomes null, so the
			// content type falls back to text/html.
			return new AgentTextResponse(doc, redirect.getTextContent().trim(), type.length() > 0 ? type : null, false, true);
		}
		return new AgentDOMResponse(doc);
	}

	protected static Document parse(String xml) throws AgentException
	{
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		}
		catch (Exception ex)
		{
			// Any failure, including null text, becomes BAD_RESPONSE_TYPE.
			throw new AgentException("BAD_RESPONSE_TYPE", ex);
		}
	}

	protected static Element child(Element parent, String name)
	{
		// A null parent gives null, so child(child(root, a), b) can be chained without checks.
		if (parent == null)
			return null;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			// Matches the node name including any prefix. Text and comment nodes are skipped.
			if (n instanceof Element && n.getNodeName().equals(name))
				return (Element) n;
		}
		return null;
	}

	/** true when the content is passed to the browser as it is */
	public boolean isPassThrough()
	{
		return false;
	}

	/** true when the browser is sent to another location */
	public boolean isRedirect()
	{
		return false;
	}

	/**
	 * The cookies the response asks to set: one String[] {name, domain, value, path} per
	 * cookies/cookie element; missing parts are null.
	 */
	public List getCookies()
	{
		List rc = new ArrayList();
		Element cookies = child(document.getDocumentElement(), "cookies");
		if (cookies != null)
		{
			for (Node n = cookies.getFirstChild(); n != null; n = n.getNextSibling())
			{
				if (!(n instanceof Element) || !n.getNodeName().equals("cookie"))
					continue;
				Element c = (Element) n;
				// The value is the text content, which is "" (not null) for an empty cookie
				// element.
				rc.add(new String[] { attribute(c, "name"), attribute(c, "domain"), c.getTextContent(),
					attribute(c, "path") });
			}
		}
		return rc;
	}

	/**
	 * The name of the logged in user (the user element's name attribute, or the text of its name
	 * child), or null.
	 */
	public String getUserName()
	{
		Element user = child(document.getDocumentElement(), "user");
		if (user == null)
			return null;
		// The attribute wins over a name child. An attribute that is present but empty returns "",
		// not null.
		String name = attribute(user, "name");
		if (name == null)
		{
			Element n = child(user, "name");
			// A blank name child gives null.
			if (n != null && n.getTextContent().trim().length() > 0)
				name = n.getTextContent().trim();
		}
		return name;
	}

	/** constraint/language, or null */
	public String getLanguage()
	{
		Element language = child(child(document.getDocumentElement(), "constraint"), "language");
		if (language == null)
			return null;
		String rc = language.getTextContent().trim();
		return rc.length() > 0 ? rc : null;
	}

	protected static String attribute(Element e, String name)
	{
		// Tells a missing attribute (null) apart from an empty one (""); getAttribute alone gives
		// "" for both.
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}
}

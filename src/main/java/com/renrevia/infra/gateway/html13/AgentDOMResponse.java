package com.renrevia.infra.gateway.html13;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A response the agent transforms into a page with a style sheet chosen by its type
 * (the type attribute of the root: response, error or info).
 */
public class AgentDOMResponse extends AgentResponse13
{
	public AgentDOMResponse(Document document)
	{
		super(document);
	}

	public String getResponseType()
	{
		String type = document.getDocumentElement().getAttribute("type");
		// getAttribute gives "" for a missing attribute, so a root without a type is handled as an
		// ordinary response.
		return type.length() > 0 ? type : "response";
	}

	public Document getDocument()
	{
		return document;
	}

	public Element getDocumentElement()
	{
		return document.getDocumentElement();
	}

	/**
	 * An attribute of the root element (e.g. XSL_MODE), or null.
	 */
	public String getAttribute(String name)
	{
		return attribute(document.getDocumentElement(), name);
	}

	/** the XML text of the response */
	public String toString()
	{
		try
		{
			Transformer t = TransformerFactory.newInstance().newTransformer();
			// The text starts at the root element, with no XML declaration in front.
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter sw = new StringWriter();
			t.transform(new DOMSource(document), new StreamResult(sw));
			return sw.toString();
		}
		catch (Exception ex)
		{
			// If serialization fails, the default object text is returned, so toString never
			// throws on a transformer error.
			return super.toString();
		}
	}
}

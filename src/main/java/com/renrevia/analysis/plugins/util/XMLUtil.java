/*
 * Parses XML text into a DOM document with external entity and external DTD loading turned off,
 * and reads the first character data directly under a node.
 */
package com.renrevia.analysis.plugins.util;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLUtil
{
	/**
	 * Returns null without parsing when nodeData is null; malformed text surfaces as SAXException
	 * and read failures as IOException.
	 */
	public static Document stringToDocument(String nodeData) throws ParserConfigurationException,SAXException,IOException
	{
		Document searchResultDoc = null;

		if (nodeData != null)
		{
			DocumentBuilderFactory xdbf = DocumentBuilderFactory.newInstance();
			// Never resolve external entities or external DTDs
			xdbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xdbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xdbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder xdb = xdbf.newDocumentBuilder();
			searchResultDoc = xdb.parse(new InputSource(new StringReader(nodeData)));
		}

		return searchResultDoc;
	}

	/**
	 * Scans only the node's direct children and returns the value of the first text or CDATA
	 * child, so text inside nested elements and later text runs are ignored; the result is null
	 * when the node is null or has no such child.
	 */
	public static String textForNode(Node textNode)
	{
		String text = null;

		if (textNode != null)
		{
			Node dataNode = textNode.getFirstChild();

			while (dataNode != null)
			{
				if (dataNode.getNodeType() == Node.TEXT_NODE || dataNode.getNodeType() == Node.CDATA_SECTION_NODE)
				{
					text = dataNode.getNodeValue();
					// Clearing dataNode ends the loop at the first match.
					dataNode = null;
				}
				else
				{
					dataNode = dataNode.getNextSibling();
				}
			}
		}

		return text;
	}
}

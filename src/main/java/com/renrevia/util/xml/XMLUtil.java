/*
 * Escapes and unescapes XML text, and moves XML between text, files and DOM documents. The escape
 * and unescape methods work on strings alone, and copy into a buffer only once a replacement is
 * needed. Every reader builds its DOM through one configured builder that neither validates nor is
 * namespace aware. Every writer goes through one identity transformer that emits UTF-8 and is told
 * per call whether to indent and whether to write the XML declaration.
 */
package com.renrevia.util.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML helpers: escaping of text, reading into and writing out of DOM documents.
 */
public class XMLUtil
{

	/**
	 * Written by openPrintWriter; its UTF-8 encoding matches the writer that method opens.
	 */
	public static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	/**
	 * Replaces the five XML special characters by their entities. Null stays null.
	 */
	public static String escapeXML(String s)
	{
		// No char reaches Integer.MAX_VALUE, so only the five special characters are replaced
		// here.
		return escapeXML(s, Integer.MAX_VALUE);
	}

	/**
	 * Like escapeXML(String), and also writes every character from maxChar up as a numeric
	 * character reference (e.g. with 128 the result is plain ASCII).
	 */
	public static String escapeXML(String s, int maxChar)
	{
		if (s == null)
		{
			return null;
		}
		// Stays null while nothing needs replacing, so a string without special characters comes
		// back as the same instance.
		StringBuffer sb = null;
		int len = s.length();
		for (int i = 0; i < len; i++)
		{
			char c = s.charAt(i);
			String rep;
			switch (c)
			{
				case '<': rep = "&lt;"; break;
				case '>': rep = "&gt;"; break;
				case '&': rep = "&amp;"; break;
				case '"': rep = "&quot;"; break;
				case '\'': rep = "&apos;"; break;
				default: rep = null;
			}
			// Only characters the switch left alone become numeric references; with maxChar 128,
			// 'é' (233) becomes "&#233;".
			if (rep == null && c >= maxChar)
			{
				// codePointAt joins a surrogate pair, so U+1F600 yields the single reference
				// "&#128512;".
				int cp = s.codePointAt(i);
				rep = "&#" + cp + ";";
				if (cp > 0xFFFF)
				{
					// both chars of the surrogate pair are written by the one reference
					if (sb == null)
					{
						sb = new StringBuffer(len + 16);
						sb.append(s, 0, i);
					}
					sb.append(rep);
					i++;
					continue;
				}
			}
			if (rep != null)
			{
				if (sb == null)
				{
					sb = new StringBuffer(len + 16);
					sb.append(s, 0, i);
				}
				sb.append(rep);
			}
			else if (sb != null)
			{
				sb.append(c);
			}
		}
		return (sb == null) ? s : sb.toString();
	}

	/**
	 * Replaces the five predefined entities and numeric character references by their
	 * characters. Unknown entities are left as they are. Null stays null.
	 */
	public static String unescapeXML(String s)
	{
		// Without any '&' there is nothing to decode, so the input is returned as is.
		if (s == null || s.indexOf('&') < 0)
		{
			return s;
		}
		StringBuffer sb = new StringBuffer(s.length());
		int len = s.length();
		int i = 0;
		while (i < len)
		{
			char c = s.charAt(i);
			int semi;
			// An entity needs a non-empty name and its ';' at most 10 characters past the '&';
			// "&#x41;" passes (5) and decodes to "A". A '&' failing these checks is copied as
			// text.
			if (c == '&' && (semi = s.indexOf(';', i)) > i + 1 && semi - i <= 10)
			{
				String ent = s.substring(i + 1, semi);
				String rep = null;
				if (ent.equals("lt")) rep = "<";
				else if (ent.equals("gt")) rep = ">";
				else if (ent.equals("amp")) rep = "&";
				else if (ent.equals("quot")) rep = "\"";
				else if (ent.equals("apos")) rep = "'";
				else if (ent.charAt(0) == '#')
				{
					try
					{
						int cp = (ent.length() > 1 && (ent.charAt(1) == 'x' || ent.charAt(1) == 'X'))
							? Integer.parseInt(ent.substring(2), 16)
							: Integer.parseInt(ent.substring(1));
						rep = new String(Character.toChars(cp));
					}
					catch (RuntimeException ex)
					{
						// A malformed or out-of-range number, e.g. "&#;" or "&#xZZ;", leaves rep
						// null, so the '&' is copied and scanning resumes at the next character.
						rep = null;
					}
				}
				if (rep != null)
				{
					sb.append(rep);
					i = semi + 1;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	private static DocumentBuilder newDocumentBuilder() throws SAXException
	{
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(false);
			f.setValidating(false);
			// Secure processing is on, and the parser loads no external general or parameter
			// entities, no external DTD and no XInclude; a parser lacking one of these features
			// fails with ParserConfigurationException.
			f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			f.setFeature("http://xml.org/sax/features/external-general-entities", false);
			f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			f.setXIncludeAware(false);
			return f.newDocumentBuilder();
		}
		catch (ParserConfigurationException ex)
		{
			// Wrapped so that the read methods report only IOException and SAXException.
			throw new SAXException(ex);
		}
	}

	public static Document readXML(Reader reader) throws IOException, SAXException
	{
		return newDocumentBuilder().parse(new InputSource(reader));
	}

	public static Document readXML(InputStream in) throws IOException, SAXException
	{
		return newDocumentBuilder().parse(in);
	}

	public static Document readXML(File file) throws IOException, SAXException
	{
		return newDocumentBuilder().parse(file);
	}

	/**
	 * Opens a UTF-8 writer on the file.
	 * 
	 * @param header if true, the XML declaration is written first.
	 */
	public static PrintWriter openPrintWriter(File f, boolean header) throws IOException
	{
		// The caller owns this writer and must close it.
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF-8"));
		if (header)
		{
			pw.println(XML_HEADER);
		}
		return pw;
	}

	private static void transform(org.w3c.dom.Node node, Writer w, boolean indent, boolean declaration)
		throws IOException
	{
		try
		{
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// The declaration flag is inverted into OMIT_XML_DECLARATION: true writes the
			// declaration.
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, declaration ? "no" : "yes");
			t.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
			t.transform(new DOMSource(node), new StreamResult(w));
			// Flushes so the text reaches the target of a buffered writer, since the writer is not
			// closed here.
			w.flush();
		}
		catch (TransformerException ex)
		{
			// Rethrown as an IOException keeping the TransformerException as its cause, so callers
			// handle one failure type.
			IOException ioe = new IOException(ex.getMessage());
			ioe.initCause(ex);
			throw ioe;
		}
	}

	/**
	 * @return the document as XML text, with its XML declaration.
	 */
	public static String toString(Document document) throws IOException
	{
		StringWriter sw = new StringWriter();
		transform(document, sw, false, true);
		return sw.toString();
	}

	/**
	 * @return the element and its content as XML text.
	 */
	public static String toString(Element element) throws IOException
	{
		StringWriter sw = new StringWriter();
		transform(element, sw, false, false);
		return sw.toString();
	}

	public static void writeXML(Document document, File file) throws IOException
	{
		Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try
		{
			transform(document, w, true, true);
		}
		finally
		{
			// Closed even when the transform fails, releasing the file.
			w.close();
		}
	}

	public static void writeXML(Document document, PrintWriter pw, boolean indent) throws IOException
	{
		// The PrintWriter is flushed but left open for the caller.
		transform(document, pw, indent, true);
	}
}

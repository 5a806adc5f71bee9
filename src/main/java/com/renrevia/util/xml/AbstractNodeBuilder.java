package com.renrevia.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a tree of objects from an XML document with a SAX parser. For every element
 * the subclass is told of the start (preprocessNode, with the attributes) and of the end
 * (processNode, with the attributes and the children built so far); what processNode returns
 * becomes a child of the enclosing element. Text is passed on as String children
 * (text made only of whitespace between elements is dropped). The value built for the
 * root element goes through finish() and is returned by process().
 * <p>
 * In strict mode the parser validates against the document's DTD and any error fails the
 * build. Otherwise external DTDs are only read through an entity resolver, if one is set.
 */
public abstract class AbstractNodeBuilder
{

	private boolean strict = false;

	private EntityResolver entityResolver;

	public void setStrict(boolean strict)
	{
		this.strict = strict;
	}

	public boolean isStrict()
	{
		return strict;
	}

	public void setEntityResolver(EntityResolver entityResolver)
	{
		this.entityResolver = entityResolver;
	}

	/**
	 * Called at the start tag of every element.
	 */
	protected void preprocessNode(String nsName, Map attrs) throws Exception
	{
	}

	/**
	 * Called at the end tag of every element.
	 * 
	 * @return the object that stands for the element in its parent's children (null for none).
	 */
	protected abstract Object processNode(String nsName, Map attrs, List children)
		throws Exception;

	/**
	 * Called once with the value of the root element; returns the value of process().
	 */
	protected Object finish(Object rc) throws NodeBuilderException
	{
		return rc;
	}

	public Object process(Reader reader) throws NodeBuilderException, IOException
	{
		// a byte order mark read as a character is not allowed before the prolog
		PushbackReader pr = new PushbackReader(reader, 1);
		int c = pr.read();
		// A character other than the mark is pushed back, so the parser sees the input unchanged.
		if (c != -1 && c != '\uFEFF')
		{
			pr.unread(c);
		}
		return process(new InputSource(pr));
	}

	public Object process(InputStream in) throws NodeBuilderException, IOException
	{
		return process(new InputSource(in));
	}

	protected Object process(InputSource source) throws NodeBuilderException, IOException
	{
		// Each call has its own handler and element stack; strict and entityResolver are read from
		// the builder.
		Handler handler = new Handler();
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Names are passed on as qualified names, so a prefix stays part of the name, e.g.
			// "x:item".
			factory.setNamespaceAware(false);
			factory.setValidating(strict);
			// Without a resolver in lenient mode, loading of external DTDs is switched off; a
			// resolver that is set decides instead.
			if (!strict && entityResolver == null)
			{
				try
				{
					factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				}
				catch (Exception ex)
				{
					// parser without this feature: it reads the DTD
				}
			}
			SAXParser parser = factory.newSAXParser();
			parser.parse(source, handler);
		}
		catch (SAXParseException ex)
		{
			// Parse errors carry the parser's own line and column.
			throw new NodeBuilderException(ex.getLineNumber(), ex.getColumnNumber(), ex.getMessage(), ex);
		}
		catch (SAXException ex)
		{
			// Exceptions from the subclass arrive wrapped by Handler.wrap; a NodeBuilderException
			// is unwrapped so that its own position and message reach the caller.
			Exception cause = ex.getException();
			if (cause instanceof NodeBuilderException)
			{
				throw (NodeBuilderException)cause;
			}
			throw new NodeBuilderException(handler.line(), handler.column(),
				(cause != null) ? String.valueOf(cause.getMessage()) : ex.getMessage(),
				(cause != null) ? cause : ex);
		}
		catch (ParserConfigurationException ex)
		{
			// No position is known before parsing starts, hence -1.
			throw new NodeBuilderException(-1, -1, ex.getMessage(), ex);
		}
		// result is whatever processNode returned for the root, possibly null.
		return finish(handler.result);
	}

	/**
	 * Returns the text among the children of the element named tag.
	 * 
	 * @throws NodeBuildingException if the element holds no text.
	 */
	public static String getNodeText(List children, String tag) throws NodeBuildingException
	{
		return getNodeText(children, tag, true);
	}

	/**
	 * Returns the text among the children of the element named tag, or null if there is none
	 * and requireText is false.
	 * 
	 * @throws NodeBuildingException if there is no text and requireText is true.
	 */
	public static String getNodeText(List children, String tag, boolean requireText)
		throws NodeBuildingException
	{
		StringBuffer sb = null;
		if (children != null)
		{
			for (int i = 0; i < children.size(); i++)
			{
				Object o = children.get(i);
				if (o instanceof String)
				{
					// Text pieces separated by child elements are joined in order without a
					// separator: children of <a>x<b/>y</a> give "xy".
					if (sb == null)
					{
						sb = new StringBuffer();
					}
					sb.append((String)o);
				}
			}
		}
		if (sb == null)
		{
			if (requireText)
			{
				// tag is used only in this exception.
				throw new NodeBuildingException("NO_NODE_TEXT", new Object[] {tag});
			}
			return null;
		}
		return sb.toString();
	}

	/**
	 * Open element during parsing.
	 */
	private static class Frame
	{
		final String name;

		final Map attrs;

		final List children = new ArrayList(4);

		/**
		 * Text is gathered across characters() calls because SAX may split one text run into
		 * several calls.
		 */
		final StringBuffer text = new StringBuffer();

		Frame(String name, Map attrs)
		{
			this.name = name;
			this.attrs = attrs;
		}

		void flushText()
		{
			if (text.length() > 0)
			{
				String s = text.toString();
				text.setLength(0);
				// Text made only of white space is dropped; other text is kept untrimmed,
				// surrounding spaces included.
				if (s.trim().length() > 0)
				{
					children.add(s);
				}
			}
		}
	}

	private class Handler extends DefaultHandler
	{
		/**
		 * Open elements, the innermost last.
		 */
		private final List stack = new ArrayList();

		private Locator locator;

		Object result;

		int line()
		{
			// -1 when the parser gave no locator.
			return (locator == null) ? -1 : locator.getLineNumber();
		}

		int column()
		{
			return (locator == null) ? -1 : locator.getColumnNumber();
		}

		@Override
		public void setDocumentLocator(Locator locator)
		{
			this.locator = locator;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts)
			throws SAXException
		{
			// Flushing the parent's text before the child starts keeps text and child values in
			// document order.
			if (!stack.isEmpty())
			{
				((Frame)stack.get(stack.size() - 1)).flushText();
			}
			// LinkedHashMap keeps the attributes in the order the parser reports them.
			Map attrs = new LinkedHashMap(Math.max(4, atts.getLength() * 2));
			for (int i = 0; i < atts.getLength(); i++)
			{
				attrs.put(atts.getQName(i), atts.getValue(i));
			}
			try
			{
				// Called before the frame is pushed; an exception ends the whole parse.
				preprocessNode(qName, attrs);
			}
			catch (Exception ex)
			{
				throw wrap(ex);
			}
			stack.add(new Frame(qName, attrs));
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			// SAX only reports well-formed nesting, so the top frame is always the element that
			// ends here.
			Frame f = (Frame)stack.remove(stack.size() - 1);
			f.flushText();
			Object rc;
			try
			{
				rc = processNode(f.name, f.attrs, f.children);
			}
			catch (Exception ex)
			{
				throw wrap(ex);
			}
			// An empty stack means the root has ended; its value is kept even when null, while
			// null values of inner elements are dropped.
			if (stack.isEmpty())
			{
				result = rc;
			}
			else if (rc != null)
			{
				((Frame)stack.get(stack.size() - 1)).children.add(rc);
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
		{
			// Text outside the root element is ignored.
			if (!stack.isEmpty())
			{
				((Frame)stack.get(stack.size() - 1)).text.append(ch, start, length);
			}
		}

		@Override
		public InputSource resolveEntity(String publicId, String systemId)
			throws IOException, SAXException
		{
			InputSource rc = null;
			if (entityResolver != null)
			{
				rc = entityResolver.resolveEntity(publicId, systemId);
			}
			// Strict mode returns null, leaving the entity to the parser's own resolution.
			if (rc == null && !strict)
			{
				// a DTD that is not resolved is read as empty
				rc = new InputSource(new StringReader(""));
			}
			return rc;
		}

		@Override
		public void error(SAXParseException ex) throws SAXException
		{
			// In lenient mode recoverable errors are ignored and parsing goes on.
			if (strict)
			{
				throw ex;
			}
		}

		@Override
		public void fatalError(SAXParseException ex) throws SAXException
		{
			// Fatal errors always end the parse, in both modes.
			throw ex;
		}

		private SAXException wrap(Exception ex)
		{
			// A NodeBuilderException is wrapped unchanged so that process() can rethrow it as it
			// is; other exceptions get the current parse position.
			if (ex instanceof NodeBuilderException)
			{
				return new SAXException(ex);
			}
			return new SAXException(new NodeBuilderException(line(), column(),
				String.valueOf(ex.getMessage()), ex));
		}
	}
}

package com.renrevia.util.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A generic XML element: a tag name, a map of attributes and an ordered list of children.
 * Children are either Nodes (sub-elements) or Strings (text). The text of a node is the
 * concatenation of its String children.
 * <p>
 * toString() prints the node as indented XML; toString(true) prints it without any added
 * whitespace, so the text of the nodes stays as it is.
 */
public class Node implements Serializable
{

	// Support unique object serialization across version
	private static final long serialVersionUID = 8100L;

	protected String name;

	protected Map attrs;

	protected List children;

	public Node(String name)
	{
		this(name, null, null);
	}

	public Node(String name, String text)
	{
		this(name, null, null);
		if (text != null)
		{
			// A null text adds no child, so getText returns null rather than an empty string.
			children.add(text);
		}
	}

	public Node(String name, Map attrs)
	{
		this(name, attrs, null);
	}

	public Node(String name, List children)
	{
		this(name, null, children);
	}

	public Node(String name, Map attrs, List children)
	{
		this.name = name;
		// The caller's map is kept, not copied, so later attribute changes go into it; a new
		// LinkedHashMap prints attributes in the order they were put.
		this.attrs = (attrs != null) ? attrs : new LinkedHashMap(4);
		this.children = (children != null) ? children : new ArrayList(2);
	}

	public String getName()
	{
		return name;
	}

	/**
	 * @return true if this node has the given tag name.
	 */
	public boolean is(String name)
	{
		return this.name != null && this.name.equals(name);
	}

	public String getAttribute(String attr)
	{
		Object o = getAttributes().get(attr);
		return (o == null) ? null : o.toString();
	}

	public void putAttribute(String attr, String value)
	{
		getAttributes().put(attr, value);
	}

	public void removeAttribute(String attr)
	{
		getAttributes().remove(attr);
	}

	/**
	 * A subclass may leave the field null; the map is created on first use. buildXML reads the
	 * field directly and treats null as no attributes.
	 */
	public Map getAttributes()
	{
		if (attrs == null)
		{
			attrs = new LinkedHashMap(4);
		}
		return attrs;
	}

	public List getChildren()
	{
		if (children == null)
		{
			children = new ArrayList(2);
		}
		return children;
	}

	public void addChild(Serializable child)
	{
		getChildren().add(child);
	}

	public void addChild(int pos, Serializable child)
	{
		getChildren().add(pos, child);
	}

	/**
	 * Puts the node in place of the first child node of the same name, or adds it at the end
	 * when there is none.
	 */
	public void setChild(Node child)
	{
		List l = getChildren();
		for (int i = 0; i < l.size(); i++)
		{
			Object o = l.get(i);
			// is() never matches a null name, so a child without a name is always appended, never
			// replaced.
			if (o instanceof Node && ((Node)o).is(child.getName()))
			{
				l.set(i, child);
				return;
			}
		}
		l.add(child);
	}

	public void removeChildren()
	{
		getChildren().clear();
	}

	/**
	 * @return the first child node with the given tag name, or null.
	 */
	public Node child(String tagName)
	{
		List l = getChildren();
		for (int i = 0; i < l.size(); i++)
		{
			Object o = l.get(i);
			if (o instanceof Node && ((Node)o).is(tagName))
			{
				return (Node)o;
			}
		}
		return null;
	}

	/**
	 * @return all child nodes with the given tag name, in document order (never null).
	 */
	public List children(String tagName)
	{
		List rc = new ArrayList();
		List l = getChildren();
		for (int i = 0; i < l.size(); i++)
		{
			Object o = l.get(i);
			if (o instanceof Node && ((Node)o).is(tagName))
			{
				rc.add(o);
			}
		}
		return rc;
	}

	/**
	 * @return the text children joined, or null when the node holds no text.
	 */
	public String getText()
	{
		StringBuffer sb = null;
		List l = getChildren();
		for (int i = 0; i < l.size(); i++)
		{
			Object o = l.get(i);
			if (o instanceof String)
			{
				// The buffer is made only for a String child: no text gives null, a single ""
				// child gives "".
				if (sb == null)
				{
					sb = new StringBuffer();
				}
				sb.append((String)o);
			}
		}
		return (sb == null) ? null : sb.toString();
	}

	/**
	 * Replaces the text children by the given text, placed where the first text was
	 * (or at the front).
	 */
	public void setText(String text)
	{
		List l = getChildren();
		int pos = -1;
		// Walks backwards so each removal leaves the lower indexes unchanged; pos ends at the
		// original index of the first text. A null text only removes.
		for (int i = l.size() - 1; i >= 0; i--)
		{
			if (l.get(i) instanceof String)
			{
				l.remove(i);
				pos = i;
			}
		}
		if (text != null)
		{
			l.add(pos < 0 ? 0 : pos, text);
		}
	}

	/**
	 * @return all the text inside the node, its own and that of the nodes under it, in document
	 *         order; the text of each child node is followed by a line break.
	 */
	public String getRawText()
	{
		return getRawTextBuffer().toString();
	}

	public StringBuffer getRawTextBuffer()
	{
		StringBuffer sb = new StringBuffer();
		appendRawText(sb);
		return sb;
	}

	private void appendRawText(StringBuffer sb)
	{
		List l = getChildren();
		for (int i = 0; i < l.size(); i++)
		{
			Object o = l.get(i);
			if (o instanceof Node)
			{
				// A line break follows a child node only if it added text not already ending in
				// one. For example "a", <x>b</x>, "c" gives "ab\nc".
				int len = sb.length();
				((Node)o).appendRawText(sb);
				if (sb.length() > len && sb.charAt(sb.length() - 1) != '\n')
				{
					sb.append('\n');
				}
			}
			else if (o != null)
			{
				sb.append(o.toString());
			}
		}
	}

	/**
	 * Returns the value of the node: for a plain node its text; subclasses holding encoded
	 * objects return the decoded object.
	 */
	public Object getRaw() throws NodeDecodingException
	{
		return getText();
	}

	@Override
	public String toString()
	{
		return toString(false);
	}

	/**
	 * @param trim if true, no whitespace is added between the tags.
	 */
	public String toString(boolean trim)
	{
		StringBuffer sb = new StringBuffer();
		buildXML(sb, 0, trim);
		return sb.toString();
	}

	/**
	 * Build the XML for the node with indentation.
	 */
	public void buildXML(StringBuffer sb, int depth)
	{
		buildXML(sb, depth, false);
	}

	/**
	 * Appends the XML of this node to the buffer.
	 * 
	 * @param trim if true, no whitespace is included in the text nodes (no indentation or
	 *            line breaks).
	 */
	public void buildXML(StringBuffer sb, int depth, boolean trim)
	{
		if (!trim)
		{
			indent(sb, depth);
		}
		sb.append('<').append(name);
		if (attrs != null)
		{
			Iterator it = attrs.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry e = (Map.Entry)it.next();
				// Entries with a null key or value are not printed.
				if (e.getKey() != null && e.getValue() != null)
				{
					sb.append(' ').append(e.getKey()).append("=\"");
					sb.append(XMLUtil.escapeXML(e.getValue().toString())).append('"');
				}
			}
		}
		// Reads the field rather than getChildren(), so printing never creates a list.
		List l = children;
		if (l == null || l.isEmpty())
		{
			sb.append("/>");
		}
		else
		{
			sb.append('>');
			// A node with only text children is printed inline with its text unchanged, even when
			// indenting.
			boolean textOnly = true;
			for (int i = 0; i < l.size() && textOnly; i++)
			{
				textOnly = !(l.get(i) instanceof Node);
			}
			if (textOnly)
			{
				for (int i = 0; i < l.size(); i++)
				{
					sb.append(XMLUtil.escapeXML(String.valueOf(l.get(i))));
				}
			}
			else
			{
				if (!trim)
				{
					sb.append('\n');
				}
				for (int i = 0; i < l.size(); i++)
				{
					Object o = l.get(i);
					if (o instanceof Node)
					{
						((Node)o).buildXML(sb, depth + 1, trim);
					}
					else if (o != null)
					{
						String s = o.toString();
						if (trim)
						{
							sb.append(XMLUtil.escapeXML(s));
						}
						else if (s.trim().length() > 0)
						{
							indent(sb, depth + 1);
							sb.append(XMLUtil.escapeXML(s.trim())).append('\n');
						}
					}
				}
				if (!trim)
				{
					indent(sb, depth);
				}
			}
			sb.append("</").append(name).append('>');
		}
		if (!trim)
		{
			sb.append('\n');
		}
	}

	/**
	 * Appends two spaces per level of depth.
	 */
	public static void indent(StringBuffer sb, int depth)
	{
		for (int i = 0; i < depth; i++)
		{
			sb.append("  ");
		}
	}
}

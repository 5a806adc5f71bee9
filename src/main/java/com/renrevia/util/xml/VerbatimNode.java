/*
 * Holds an element as a name, a raw attribute string and a raw inner XML string, and writes them
 * out unchanged until code needs the parsed structure. Access to children, text, the raw value or
 * attributes first calls expand. Expand parses the node's own XML and copies the parsed children
 * and attributes onto this element, and from then on the overrides defer to Element.
 */
package com.renrevia.util.xml;

import com.renrevia.infra.Execution;
import com.renrevia.response.Element;

import java.io.Serializable;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

/**
 * VerbatimNode does basic Node features without actually having the graph. The
 * xml of this node is just the xml string provided in the constructor. If child
 * nodes or attributes are accessed, the verbatim node is expanded into a Node.
 */
public class VerbatimNode extends Element
{

	static
	{
		new String("$Id: VerbatimNode.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
	}

	// Support unique object serialization across version
	private static final long serialVersionUID = 8100L;

	private String _xml;

	private String _strAttributes;

	private boolean _expanded = false;

	public VerbatimNode(String name, String xml, String attributes)
	{
		super(name);
		_xml = xml;
		_strAttributes = attributes;
	}

	@Override
	public void putAttribute(String attr, String value)
	{
		if (_expanded)
		{
			super.putAttribute(attr, value);
		}
		else
		{
			// Appends in single-quoted form with the value escaped; attr id with value 7 adds "
			// id='7'".
			_strAttributes += (" " + attr + "='" + XMLUtil.escapeXML(value) + "'");
		}
	}

	@Override
	public String toString()
	{
		if (_expanded)
		{
			return super.toString();
		}
		StringBuffer sb = new StringBuffer();
		// The space after the name is written even when the attribute string is empty, so name foo
		// with xml x gives <foo >x</foo>.
		sb.append('<').append(name).append(' ').append(_strAttributes).append('>');
		sb.append(_xml);
		sb.append("</").append(name).append('>');

		return sb.toString();
	}

	@Override
	public String toString(boolean trim)
	{
		expand();
		return super.toString(trim);
	}

	@Override
	public void buildXML(StringBuffer sb, int depth, boolean trim)
	{
		if (_expanded)
		{
			super.buildXML(sb, depth, trim);
		}
		else
		{
			// The unexpanded form is appended with no indentation for depth and no trailing
			// newline.
			sb.append(toString());
		}
	}

	// non-thread safe
	private void expand()
	{
		if (_expanded)
		{
			return;
		}
		try
		{
			NodeBuilder nb = new NodeBuilder();
			// Parses the unexpanded toString(), so attributes added through putAttribute before
			// expansion are kept.
			Node node = (Node)nb.process(new StringReader(toString()));
			this.children = node.getChildren();
			this.attrs = node.getAttributes();
		}
		catch (Exception ex)
		{
			// On a parse failure the event is logged and _expanded is still set, so parsing is not
			// retried and children and attributes stay as they were.
			Execution.context().log().event(0, "INVALID_GIML", toString(), ex);
		}
		_expanded = true;
	}

	@Override
	public void addChild(Serializable child)
	{
		expand();
		super.addChild(child);
	}

	@Override
	public void addChild(int pos, Serializable child)
	{
		expand();
		super.addChild(pos, child);
	}

	@Override
	public void removeChildren()
	{
		if (_expanded)
		{
			super.removeChildren();
		}
		else
		{
			// While unexpanded, only the inner XML is cleared; the attribute string stays.
			_xml = "";
		}
	}

	@Override
	public List getChildren()
	{
		expand();
		return super.getChildren();
	}

	@Override
	public String getText()
	{
		expand();
		return super.getText();
	}

	@Override
	public void setText(String text)
	{
		expand();
		super.setText(text);
	}

	@Override
	public Object getRaw() throws NodeDecodingException
	{
		expand();
		return super.getRaw();
	}

	@Override
	public Node child(String tagName)
	{
		expand();
		return super.child(tagName);
	}

	@Override
	public List children(String tagName)
	{
		expand();
		return super.children(tagName);
	}

	/**
	 * Identifies this node with the specified name.
	 * 
	 * @param name Name to be identified with.
	 * @return true if this node matches the name.
	 */
	@Override
	public boolean is(String name)
	{
		return super.is(name);
	}

	@Override
	public void removeAttribute(String attr)
	{
		expand();
		super.removeAttribute(attr);
	}

	@Override
	public String getAttribute(String attr)
	{
		expand();
		return super.getAttribute(attr);
	}

	@Override
	public Map getAttributes()
	{
		expand();
		return super.getAttributes();
	}

	public static void main(String[] args)
	{
		VerbatimNode n = new VerbatimNode("test", "<a>b</a>", "x='y' z='w'");
		System.out.println(n);
		// getAttribute expands the node, so the following print comes from Element's toString.
		System.out.println(n.getAttribute("x"));
		System.out.println(n);
		n.addChild(new VerbatimNode("foo", "<c>d</d>", ""));
		System.out.println(n);
	}
}

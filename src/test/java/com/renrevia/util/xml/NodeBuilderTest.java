/*
 * NodeBuilder parses XML into a Node tree with entities decoded and whitespace-only text dropped,
 * and Node prints it back with escaping, in a form that reparses to the same output with and
 * without the toString flag. Malformed input gives a NodeBuilderException carrying the line
 * number. A custom NodeProcessor's return value becomes process's result, and its failure becomes
 * the exception's cause.
 */
package com.renrevia.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class NodeBuilderTest
{
	/**
	 * Both an attribute value and an element's text hold escaped characters, to check decoding on
	 * input and escaping on output.
	 */
	private static final String XML = "<?xml version=\"1.0\"?>\n"
		+ "<config name=\"a &amp; b\">\n"
		+ "  <service name=\"index\"><port>8080</port><note>x &lt; y</note></service>\n"
		+ "  <service name=\"query\"/>\n"
		+ "</config>\n";

	private static Node parse(String xml) throws Exception
	{
		return (Node)new NodeBuilder().process(new StringReader(xml));
	}

	@Test
	public void readsAndPrintsBack() throws Exception
	{
		Node root = parse(XML);
		assertEquals("config", root.getName());
		assertEquals("a & b", root.getAttribute("name"));
		assertEquals(2, root.children("service").size());
		// child returns the first "service" element, the one named index, out of the two.
		Node index = root.child("service");
		assertEquals("8080", index.child("port").getText());
		assertEquals("x < y", index.child("note").getText());
		// whitespace between elements is not kept as text
		assertNull(root.getText());

		String printed = root.toString();
		assertTrue(printed, printed.contains("<note>x &lt; y</note>"));
		assertTrue(printed, printed.contains("<service name=\"query\"/>"));
		// what Node prints reads back to the same tree
		assertEquals(printed, parse(printed).toString());
		assertEquals(root.toString(true), parse(root.toString(true)).toString(true));
	}

	@Test
	public void malformedXmlGivesPosition() throws Exception
	{
		try
		{
			parse("<a>\n<b></a>");
			fail("no exception");
		}
		catch (NodeBuilderException ex)
		{
			assertEquals(2, ex.getLine());
		}
	}

	@Test
	public void processorFailureIsReported() throws Exception
	{
		NodeBuilder nb = new NodeBuilder(new NodeProcessor()
		{
			public Object processNode(String name, Map attrs, List children) throws Exception
			{
				// For "<k></k>" this call fails, and the failure comes out wrapped in
				// NodeBuilderException, as checked below.
				return AbstractNodeBuilder.getNodeText(children, name);
			}
		});
		assertEquals("v", nb.process(new StringReader("<k>v</k>")));
		try
		{
			nb.process(new StringReader("<k></k>"));
			fail("empty element has no text");
		}
		catch (NodeBuilderException ex)
		{
			assertTrue(ex.getCause() instanceof NodeBuildingException);
		}
	}

	@Test
	public void setChildReplacesByName()
	{
		Node n = new Node("r");
		n.setChild(new Node("s", "1"));
		// The second child with the same name replaces the first rather than being added beside
		// it.
		n.setChild(new Node("s", "2"));
		assertEquals(1, n.getChildren().size());
		assertEquals("2", n.child("s").getText());
	}
}

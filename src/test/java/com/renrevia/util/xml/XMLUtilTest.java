/*
 * Tests that XMLUtil escaping round-trips markup text and that unescaping leaves an unknown entity
 * as it is.
 */
package com.renrevia.util.xml;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XMLUtilTest
{
	@Test
	public void escapesAndUnescapes()
	{
		String s = "<a href=\"x\">Tom & Jerry's</a>";
		String e = XMLUtil.escapeXML(s);
		assertEquals("&lt;a href=&quot;x&quot;&gt;Tom &amp; Jerry&apos;s&lt;/a&gt;", e);
		assertEquals(s, XMLUtil.unescapeXML(e));
		// Given 128, é (code 233) is written as a decimal character reference.
		assertEquals("caf&#233;", XMLUtil.escapeXML("caf\u00e9", 128));
		assertEquals("caf\u00e9 &bogus;", XMLUtil.unescapeXML("caf&#xE9; &bogus;"));
	}
}

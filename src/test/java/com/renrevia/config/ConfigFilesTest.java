/*
 * Parses each config XML into a DOM and walks it depth first. It collects the path of every
 * element whose tag, name and index repeat those of an earlier sibling. The bundled bootstrap
 * resources and two example installation files must give an empty list, and a small inline
 * document shows that the walk does find duplicates.
 */
package com.renrevia.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The shipped config files and the example installation's: well formed, and no element twice
 * under one parent (same tag, name and index), since a second one replaces the first when the
 * config is read.
 */
public class ConfigFilesTest
{
	/**
	 * Resolved relative to the Config class's package by getResourceAsStream.
	 */
	private static final String[] RESOURCES = { "bootstrap/metadata.xml", "bootstrap/data.xml",
		"bootstrap/bootstrap.xml", "bootstrap/admin.xml" };

	/**
	 * The seen set is new on each call, so keys are compared only among siblings; equal elements
	 * under different parents are not duplicates.
	 */
	private static void duplicates(Element e, String path, List<String> found)
	{
		Set<String> seen = new HashSet<String>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			// Text, comment and other non-element nodes are skipped.
			if (!(n instanceof Element))
				continue;
			Element c = (Element) n;
			String key = c.getTagName() + "[" + c.getAttribute("name") + "|" + c.getAttribute("index") + "]";
			if (!seen.add(key))
				found.add(path + "/" + key);
			// Recurses into duplicates too, so a repeat nested under a repeat is still reported.
			duplicates(c, path + "/" + key, found);
		}
	}

	private static List<String> check(InputStream in) throws Exception
	{
		List<String> found = new ArrayList<String>();
		duplicates(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement(), "",
			found);
		return found;
	}

	@Test
	public void shippedConfigHasNoDuplicateElements() throws Exception
	{
		for (int i = 0; i < RESOURCES.length; i++)
		{
			InputStream in = Config.class.getResourceAsStream(RESOURCES[i]);
			assertNotNull(RESOURCES[i], in);
			// Comparing with an empty list puts every duplicate path found into the failure
			// message.
			assertEquals(RESOURCES[i], new ArrayList<String>(), check(in));
			in.close();
		}
	}

	@Test
	public void exampleInstallationHasNoDuplicateElements() throws Exception
	{
		File[] files = { new File("example/installation.xml"), new File("example/development/env.xml") };
		for (int i = 0; i < files.length; i++)
		{
			InputStream in = new java.io.FileInputStream(files[i]);
			assertEquals(files[i].getPath(), new ArrayList<String>(), check(in));
			in.close();
		}
	}

	@Test
	public void duplicateIsFound() throws Exception
	{
		String xml = "<root><a name=\"x\"><b/></a><a name=\"y\"/><a name=\"x\"/><c index=\"0\"/><c index=\"0\"/></root>";
		List<String> found = check(new java.io.ByteArrayInputStream(xml.getBytes("UTF-8")));
		// The second a named x and the second c with index 0 are found; the a named y and the b
		// under the first a are not.
		assertEquals(2, found.size());
	}
}

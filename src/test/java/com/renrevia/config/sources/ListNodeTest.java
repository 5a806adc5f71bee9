/*
 * Builds a config from an inline string holding one list element, removes that element by its
 * indexed key, then reads the list key, which must give an empty list rather than null.
 */
package com.renrevia.config.sources;

import static org.junit.Assert.assertEquals;

import com.renrevia.config.Config;
import com.renrevia.config.Key;
import com.renrevia.infra.ExampleInstallation;

import java.util.ArrayList;

import org.junit.Test;

/**
 * The value of a list in the config.
 */
public class ListNodeTest
{
	@Test
	public void listWithoutElementsIsEmpty() throws Exception
	{
		ExampleInstallation.use();
		Config cfg = new Config(new StringSource("<root><socketTransports name=\"t\">"
			+ "<allowedHost index=\"0\">127.0.0.1</allowedHost></socketTransports></root>", null));
		cfg.remove(new Key("socketTransports[t].allowedHost[0]"));
		assertEquals(new ArrayList(), cfg.get(new Key("socketTransports[t].allowedHost")));
	}
}

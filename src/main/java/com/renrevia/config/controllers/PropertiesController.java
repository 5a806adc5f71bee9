package com.renrevia.config.controllers;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.util.xml.Node;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Controller of "Properties" config entries, written as
 * <pre>
 * &lt;properties&gt;
 *   &lt;property name="key"&gt;value&lt;/property&gt;
 * &lt;/properties&gt;
 * </pre>
 * The value handed in is the map of the entry ({property: {key: value}}); a plain {key: value}
 * map is accepted too. toXMLNode writes Properties back in the same form.
 */
public class PropertiesController implements Controller
{
	public static final String PROPERTY = "property";

	public Object get(Object value) throws ConfigControllerException
	{
		if (value == null)
			return null;
		// Anything but a map, a plain string included, is a config error.
		if (!(value instanceof Map))
			throw new ConfigControllerException(value);
		Map m = (Map) value;
		// The map is unwrapped only when "property" is its single key and holds a map; otherwise
		// the map itself holds the properties.
		if (m.size() == 1 && m.get(PROPERTY) instanceof Map)
			m = (Map) m.get(PROPERTY);
		Properties rc = new Properties();
		for (Iterator it = m.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry e = (Map.Entry) it.next();
			// Entries with a null key or value are dropped; other keys and values become their
			// toString text.
			if (e.getKey() != null && e.getValue() != null)
				rc.setProperty(e.getKey().toString(), e.getValue().toString());
		}
		return rc;
	}

	/**
	 * The config form of props (names sorted), or null when props is null or empty.
	 */
	public static Node toXMLNode(Properties props)
	{
		if (props == null || props.isEmpty())
			return null;
		Node rc = new Node("properties");
		// Names are sorted so that equal properties always give the same XML; only String names
		// and values, defaults included, are written.
		for (Iterator it = new TreeSet(props.stringPropertyNames()).iterator(); it.hasNext();)
		{
			String name = (String) it.next();
			Node p = new Node(PROPERTY, props.getProperty(name));
			p.putAttribute("name", name);
			rc.addChild(p);
		}
		return rc;
	}
}

/*
 * Reads the pluggable answer-source configuration stored under the key
 * PluggableConsequences.Consequence and exposes it per plugin name. get() builds an instance from
 * the execution context's config, and getPluginNames lists the names. The other accessors fetch
 * that name's entry map and read its description, class or parameter value.
 */
package com.renrevia.dictionary;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PluginAnswerSources {

	static {
		new String("$Id: PluginAnswerSources.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
	}

	Map map;

	public PluginAnswerSources(Map m) {
		this.map = m;
	}

	public static PluginAnswerSources get() throws ConfigException {
		return new PluginAnswerSources((Map) Execution.context().config()
				.get(new Key("PluggableConsequences.Consequence")));
	}

	/**
	 * A name absent from the map yields null here, so the accessors that use it throw
	 * NullPointerException; pass only names from getPluginNames.
	 */
	private Map getData(String name) {
		return (Map) this.map.get(name);
	}

	public Set getPluginNames() {
		return this.map.keySet();
	}

	public String getDescription(String name) {
		return (String) getData(name).get("description");
	}

	/**
	 * Takes a String, so it overloads Object.getClass rather than replacing it. The config's
	 * "class" entry holds the generator itself, so its class name is returned.
	 */
	public String getClass(String name) {
		return getData(name).get("class").getClass().getName();
	}

	public List getParameters(String name) {
		return (List) getData(name).get("parameter");
	}

	/**
	 * Prints every configured plugin's name, description, class name and parameter list to
	 * standard output.
	 */
	public static void main(String[] args) throws Exception {
		PluginAnswerSources plugins = PluginAnswerSources.get();
		Set names = plugins.getPluginNames();
		for (Iterator i = names.iterator(); i.hasNext();) {
			String name = (String) i.next();
			System.out.println(name);
			System.out.println("  " + plugins.getDescription(name));
			System.out.println("  " + plugins.getClass(name));
			System.out.println("  " + plugins.getParameters(name));
		}
	}
}

/*
 * Builds a config through ScreenObjectGenerator and applies a fixed sequence of merge, override
 * and get calls to it. After each step it prints the XML under choices.listeners, so the printed
 * output shows how each call affects that subtree.
 */
package com.renrevia.admin;

import com.renrevia.config.Config;
import com.renrevia.config.Key;
import com.renrevia.config.sources.RootNodeWriter;

public class Test {

	static {
		String cvsid = new String(
				"$Id: Test.java 42649 2012-06-18 16:26:55Z dev@company.example $");
	}

	public static void test1() throws Exception {
		ScreenObjectGenerator gen = new ScreenObjectGenerator(null, true);
		gen.init();
		Config config = gen.config();

		final String CONFIGLISTENERS = "choices.listeners";

		System.out.println("1 XML BEFORE VALIDATING GET: \n"

		+ RootNodeWriter.getXML(config, CONFIGLISTENERS));

		config.merge(new Key("log.verbosity"), "choices.verbosity[Info]");
		System.out.println("2 XML BEFORE VALIDATING GET: \n"

		+ RootNodeWriter.getXML(config, CONFIGLISTENERS));

		config.override(new Key("log.directory"), "data/logs");
		System.out.println("3 XML BEFORE VALIDATING GET: \n"

		+ RootNodeWriter.getXML(config, CONFIGLISTENERS));

		// Merges XML at the empty root key, which adds a log element with a listeners item named
		// "New Item".
		config.merge(new Key(""), "<log><listeners name=\"New Item\"/></log>");
		System.out.println("4 XML BEFORE VALIDATING GET: \n"

		+ RootNodeWriter.getXML(config, CONFIGLISTENERS));

		// This step relies on the previous merge, because it addresses the listeners item by the
		// name "New Item".
		config.merge(new Key("log.listeners[New Item]"),
				"<listener keyref=\"choices.listeners[Binary Log File Listener]\"/>");
		System.out.println("5 XML BEFORE VALIDATING GET: \n"

		+ RootNodeWriter.getXML(config, CONFIGLISTENERS));

		// A plain read sits between two prints so the output shows whether reading "log" alters
		// the printed subtree.
		config.get(new Key("log"));
		System.out.println("6 XML BEFORE VALIDATING GET: \n"

		+ RootNodeWriter.getXML(config, CONFIGLISTENERS));

		config.override(new Key("log.listeners"),
				"<listeners name=\"elvis\">"
						+ "<listener keyref=\"choices.listeners[Binary Log File Listener]\"/></listeners>");
		System.out.println("7 XML BEFORE VALIDATING GET: \n"

		+ RootNodeWriter.getXML(config, CONFIGLISTENERS));

		config.get(new Key("log"));
		System.out.println("8 XML BEFORE VALIDATING GET: \n"

		+ RootNodeWriter.getXML(config, CONFIGLISTENERS));
	}

	public static void main(String args[]) {
		try {
			test1();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}

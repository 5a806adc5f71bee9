package com.renrevia.config.sources;

import com.renrevia.config.ConfigException;
import com.renrevia.config.ConfigIOException;
import com.renrevia.config.ConfigParseException;
import com.renrevia.config.ConfigReadOnlyException;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodeBuilderException;

import java.io.IOException;
import java.io.StringReader;

/**
 * A Source backed by an XML String
 */
public class StringSource extends URLSource {
	private static final long serialVersionUID = 8100L;  //$JL-SERIAL$

	static {
		new String(
			"$Id: StringSource.java 42649 2012-06-18 16:26:55Z dev@vcs.example $");
	}

	/**
	 * Create a Source which collects data from an xml
	 * string.
	 */
	public StringSource(String input, RootNode parent)
		throws ConfigException {
		// The parent is set before parsing, and is therefore available while the data is being
		// built.
		this.parent = parent;
		try {
			StringReader sr = new StringReader(input);
			NodeBuilder nb =
				new NodeBuilder(new URLSource.Processor(null));
				// The processor is expected to yield a RootNode; any other result fails the cast
				// with ClassCastException, not a ConfigException.
				data((RootNode) nb.process(sr));
		} catch (IOException ioe) {
			// IO and parse failures become ConfigExceptions; the string source has no name, so the
			// name argument is null.
			throw new ConfigIOException((String) null, ioe);
		} catch (NodeBuilderException nbe) {
			throw new ConfigParseException(null, nbe);
		}
	}

	/**
	 * This source is read-only; saving always fails.
	 *
	 * @param value ignored
	 */
	@Override
	public void save(String value) throws ConfigException {
		// you can read, but you cant write here
		throw new ConfigReadOnlyException();
	}
}

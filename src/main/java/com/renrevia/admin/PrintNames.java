/*
 * Turns config key paths into readable names, using field labels stored in the config for the
 * current language. The constructor reads that language once from admin.current-language. Label
 * lookups then build keys of the form admin.language[lang].field[token]. getPrettyObjectName
 * splits a key on '.', '[' and ']' and joins the parts with possessive wording, while getPrintName
 * starts from the field's metadata. When a lookup fails or finds nothing, the methods fall back to
 * the raw text.
 */
package com.renrevia.admin;

import com.renrevia.config.Config;
import com.renrevia.config.ConfigException;
import com.renrevia.config.Entry;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;

import java.util.StringTokenizer;

/**
 * This class transforms keys into print names or pretty names.
 */
public class PrintNames {

	public static final String CURRENT_LANGUAGE = "admin.current-language";

	public static final String LANGUAGE = "admin.language";

	public static final String FIELD = "field";

	Config _config = null;

	String _currentLanguage = null;

	static {
		String
				cvsid = new String(
						"$Id: PrintNames.java 42649 2012-06-18 16:26:55Z dev@company.example $");
	}

	public PrintNames() throws ConfigException {
		this(Execution.context().config());
	}

	public PrintNames(Config config) throws ConfigException {
		_config = config;
		_currentLanguage = (String) config
				.get(new Key(CURRENT_LANGUAGE));
	}

	/**
	 * returns the 'name' field from the given object
	 */
	public String getObjectName(String objectName) {
		// Returns "" for null. Returns objectName itself when the ".name" child is absent or the
		// lookup throws.
		if (objectName == null)
			return "";

		try {
			// For example, "content.http-config[a]" reads the key "content.http-config[a].name".
			Object nameObj = _config.get(new Key(objectName + ".name"));
			if (nameObj == null)
				return objectName;

			return nameObj.toString();
		} catch (Exception e) {
			// if we get an exception, just return the keyname
			return objectName;
		}
	}

	public String getPrettyObjectName(String objectname) {
		return getPrettyObjectName(objectname, false);
	}

	public String getPrettyObjectName(String objectname, boolean shorten) {
		if (objectname == null)
			return null;

		// remove trailing period.
		if (objectname.endsWith("."))
			objectname = objectname.substring(0, objectname.length() - 1);

		// Keeps only the part after the last dot. For example, "content.http-config[unnamed]"
		// becomes "http-config[unnamed]".
		if (shorten) {
			int dot = objectname.lastIndexOf('.');
			if (dot > 0)
				objectname = objectname.substring(dot + 1);
		}

		StringBuffer buf = new StringBuffer();
		// The delimiters are returned as tokens of their own, so each '.', '[' and ']' drives the
		// wording below.
		StringTokenizer st = new StringTokenizer(objectname, ".[]", true);
		String lastToken = null;
		while (st.hasMoreTokens()) {
			String token = st.nextToken();

			// Appends "'" after a word ending in s and "'s" otherwise. Because lastToken can be a
			// delimiter, "a[b].c" yields "a's b object's c" when no labels exist.
			if (token.startsWith(".") || token.startsWith("[")) {
				buf.append("'");

				// plural form?
				if (lastToken != null && !lastToken.endsWith("s"))
					buf.append("s");

				buf.append(" ");
			} else if (token.startsWith("]")) {
				buf.append(" object");
			} else {
				String keyname = LANGUAGE + "[" + _currentLanguage + "]."
						+ FIELD + "[" + token + "]";
				String printName = token;
				try {
					printName = (String) _config.get(new Key(keyname));
					if (printName == null)
						printName = token;
				} catch (Exception e) {
					// fall back to the token itself
				}

				// A numeric token, such as a list index, is turned into ordinal wording after the
				// label lookup.
				printName = tryNumericCardinality(printName);
				buf.append(printName);
			}

			lastToken = token;
		}

		return buf.toString();
	}

	/**
	 * Maps 0, 1 and 2 to "first", "second" and "third"; any other number n becomes "(n+1)th", so 4
	 * gives "5th element". Non-numeric text is returned unchanged.
	 */
	private String tryNumericCardinality(String token) {
		try {
			String text = null;
			int value = Integer.parseInt(token);
			if (value == 0)
				text = "first";
			else if (value == 1)
				text = "second";
			else if (value == 2)
				text = "third";
			else
				text = (value + 1) + "th";

			return text + " element";
		} catch (NumberFormatException e) {
			// ignore...
		}

		return token;
	}

	/**
	 * given a field key, return its print name from the field's metadata
	 */
	public String getPrintName(String fieldname) {
		// Any exception, such as a failing metadata lookup, returns fieldname as given. A null
		// from getPrintName(Entry) is passed through.
		String printName = fieldname;
		try {
			Entry entry = _config.getMetadata(new Key(fieldname));

			printName = getPrintName(entry);
		} catch (Exception e) {
			// ignore, and just return the exact fieldname
		}

		return printName;
	}

	/**
	 * The language label is read from Execution.context().config(), not from _config. The result
	 * is null if reading the entry throws.
	 */
	public String getPrintName(Entry entry) {
		String printName = null;
		try {
			String defaultPrintName = entry.printName();

			String keyname = LANGUAGE + "[" + _currentLanguage + "]." + FIELD
					+ "[" + defaultPrintName + "]";
			printName = (String) Execution.context().config().get(
					new Key(keyname));
			if (printName == null)
				printName = defaultPrintName;
		} catch (Exception e) {
			// ignore, and just return null
		}

		return printName;
	}

	/**
	 * simple little test
	 */
	public static void main(String args[]) {
		try {
			
			Config tempconfig = Execution.context().config();
			
			PrintNames pn = new PrintNames(tempconfig);
			System.out.println(pn.getPrintName("foo"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

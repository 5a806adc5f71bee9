/*
 * Turns a Throwable and its chain of causes into readable text. translate first looks for a bundle
 * message keyed by the exception's class name. Failing that, a RenreviaException is formatted from
 * its ID and arguments, and any other Throwable falls back to toString. Each cause is appended
 * after " caused by " by recursing through translate. MessageFormat objects are cached per message
 * ID in _map. RenreviaException arguments that look like config keys are first turned into pretty
 * names through PrintNames.
 */
package com.renrevia.admin;

import com.renrevia.config.Config;
import com.renrevia.config.ConfigRequiredElementsMissingException;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;

import java.text.FieldPosition;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

class PrettyErrorFormatter {
	private static final String BUNDLE_NAME = "com.renrevia.admin.Errors";
	private final static String _CAUSED_BY_STRING = " caused by ";

	private ResourceBundle _resources;
	/**
	 * Cache of MessageFormat per message ID, filled only by getMessageFormat. Only formats that
	 * were found are stored, so a missing ID is looked up in the bundle again on every call.
	 */
	private Map _map;
	private PrintNames _prettyKeyNamer;

	static {
		String
				cvsid = new String(
						"$Id: PrettyErrorFormatter.java 42649 2012-06-18 16:26:55Z dev@company.example $");
	}

	/**
	 * _map is created first. If the config or bundle lookup then throws, the error is printed and
	 * the fields set after the failing step stay null.
	 */
	public PrettyErrorFormatter() {
		try {
			_map = new HashMap();
			Config tempconfig = Execution.context().config();
			_prettyKeyNamer = new PrintNames(tempconfig);
			_resources = ResourceBundle.getBundle(BUNDLE_NAME);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Any Throwable raised while formatting is printed, and the caller gets "Unknown error."
	 * instead of partly built text.
	 */
	public String translate(Throwable t) {
		try {
			StringBuffer buf = new StringBuffer();
			translate(t, buf);
			return buf.toString();
		} catch (Throwable t2) {
			t2.printStackTrace();
		}
		return "Unknown error.";
	}

	private void translate(Throwable t, StringBuffer buf) {
		if (!handleCommonJavaError(t, buf)) {
			if (t instanceof RenreviaException)
				renreviaTranslate(((RenreviaException) t), buf);
			else
				unknownTranslate(t, buf);
		}
	}

	/**
	 * A bundle entry keyed by the exception's class name wins over RenreviaException handling; no
	 * NO_SUCH_ID fallback is used here, so unlisted classes return false.
	 */
	private boolean handleCommonJavaError(Throwable t, StringBuffer buf) {
		String messageID = t.getClass().getName();

		MessageFormat mf = getMessageFormat(messageID, false);
		System.out.println("%%%%%%%%%%%%% GETTING MESSAGEID = " + messageID
				+ " GOT IT? " + mf);
		if (mf == null)
			return false;

		// The bundle pattern receives one argument, {0}, which is the exception's localized
		// message. The line ends with a newline before any cause is appended.
		Object[] args = new Object[] { t.getLocalizedMessage() };
		mf.format(args, buf, new FieldPosition(0)).append("\n");
		handleCause(t, buf);
		return true;
	}

	private void unknownTranslate(Throwable t, StringBuffer buf) {

		buf.append(t.toString());
		handleCause(t, buf);
	}

	/**
	 * Recurses one cause per level until getCause returns null. For example, A caused by B gives
	 * "textA caused by textB".
	 */
	private void handleCause(Throwable t, StringBuffer buf) {
		Throwable cause = t.getCause();
		if (cause != null) {
			buf.append(_CAUSED_BY_STRING);
			translate(cause, buf);
		}
	}

	private MessageFormat getMessageFormat(String messageID) {
		return getMessageFormat(messageID, true);
	}

	/**
	 * Checks the cache first, then the bundle. When getUNKNOWN_ID is true and a cached NO_SUCH_ID
	 * format exists, the missing ID is formatted into it as {0} and the bundle's
	 * NO_SUCH_ID_CALLED_WITH text is appended, giving a new pattern.
	 */
	private MessageFormat getMessageFormat(String messageID,
			boolean getUNKNOWN_ID) {
		MessageFormat mf = (MessageFormat) _map.get(messageID);
		if (mf == null) {
			try {
				mf = new MessageFormat(_resources.getString(messageID));
			} catch (MissingResourceException mre) {
				if (getUNKNOWN_ID) {
					MessageFormat tmpMf = (MessageFormat) _map
							.get("NO_SUCH_ID");
					if (tmpMf != null) {
						// Add additional text for NO_SUCH_ID case
						String unknownString = _resources
								.getString("NO_SUCH_ID_CALLED_WITH");
						mf = new MessageFormat(tmpMf
								.format(new Object[] { messageID })
								+ unknownString);
					}
				}
			}
			if (mf != null)
				_map.put(messageID, mf);
		}

		return mf;
	}

	private void renreviaTranslate(RenreviaException e, StringBuffer buf) {
		String messageID = e.getID();

		Object[] args = e.getArguments();

		Object[] cleanargs = cleanArgs(args);

		MessageFormat mf = getMessageFormat(messageID);
		// With no format at all, the exception's own log string is used, so some text is still
		// produced.
		if (mf != null)
			mf.format(cleanargs, buf, new FieldPosition(0)).append("\n");
		else
			buf.append(RenreviaException.printLogString(e));
		handleCause(e, buf);
	}

	/**
	 * An argument becomes a String only when it is stripped or cleaned. Other objects, such as
	 * numbers, are passed to MessageFormat unchanged. For example,
	 * "[content.http-config[unnamed]]" loses its outer brackets, contains a '.', and is shortened
	 * by PrintNames to "http-config's unnamed object" when no language label exists.
	 */
	private Object[] cleanArgs(Object[] args) {
		if ((args == null) || (args.length == 0))
			return args;

		int len = args.length;

		Object[] cleanArgs = new Object[len];

		for (int i = 0; i < len; ++i) {
			Object arg = args[i];
			if (arg != null) {
				System.out.println("%%%%%%%%%%%%% ARG: " + arg + " is "
						+ arg.getClass().getName());

				String text = arg.toString();
				if (text.startsWith("[") && text.endsWith("]")) {
					arg = text = text.substring(1, text.length() - 1);
				}
				// Position 0 is excluded, so a text that merely starts with '.' or ']' is left as
				// it is.
				if ((text.indexOf('.') > 0) || (text.indexOf(']') > 0)) {
					Object clean = _prettyKeyNamer.getPrettyObjectName(text,
							true);
					System.out.println("%%%%%%%%%%%%% CLEANED ARG: " + text
							+ " as " + clean);
					arg = clean;
				}
			}
			cleanArgs[i] = arg;
		}

		return cleanArgs;
	}

	public static void main(String[] args) {
		PrettyErrorFormatter pef = new PrettyErrorFormatter();

		Collection c = new Vector();
		c.add(new Key("content.http-config[unnamed]"));
		c.add(new Key("content.http-config[unnamed].group"));
		Throwable t = new ConfigRequiredElementsMissingException(c);

		String nice = pef.translate(t);
		System.out.println(nice);
		t = new NumberFormatException("asdf");
		nice = pef.translate(t);
		System.out.println(nice);
	}
}

package com.renrevia.log;

import java.text.FieldPosition;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This class converts LogEntry objects into formatted output strings. 
 */
public class MessageTranslator implements ILogConstants
{
	/**
	 * CVS revision id
	 */

	static
	{
		new String( "$Id: MessageTranslator.java 42649 2012-06-18 16:26:55Z dev@vendor.example $" );
	}

	/**
	 * The name of the package containing the resource bundle that translates
	 * message IDs to formatted strings.
	 */
	private final static String PACKAGE_NAME = "com.renrevia.log";
	/**
	 * The message format used to format dates in the output log.
	 */
	private SimpleDateFormat dateFormat = null;

	/**
	 * The resource bundle holding the message formats.
	 */
	private ResourceBundle resources = null;

	/**
	 * The map of remembered message IDs to MessageFormat objects
	 */
	private Map map = new HashMap();
	
	/**
	 * Some constant strings
	 */
	
	public static final String space = " ";
	public static final String no = " no ";

	/**
	 * Create a new message translator for a given locale.
	 *
	 * @param locale each instance of this class is tied to a particular locale
	 * @exception LogException if the resource bundle can't be read or used
	 * @see #translate(LogEntry)
	 */
	public MessageTranslator(Locale locale) throws LogException
	{
		
		// getBundle throws MissingResourceException rather than returning null, so that error is
		// not turned into a LogException.
		resources = ResourceBundle.getBundle(PACKAGE_NAME + ".IQResourceBundle",locale);
		if (resources == null)
			throw new RuntimeException("couldn't load resource bundle");
		try
		{

			String missingIdPattern = resources.getString("NO_SUCH_ID");
			MessageFormat mf = new MessageFormat(missingIdPattern);
			// NO_SUCH_ID is cached up front because the fallback paths below read it from the map
			// without checking for null.
			map.put("NO_SUCH_ID",mf);
		} 
		catch (MissingResourceException e)
		{
			throw new LogException(e);
		}

		dateFormat = new SimpleDateFormat("MM/dd/yy H:m:s.S");
	}

	/**
	 * Return a string representation of a LogEntry.
	 *
	 * @param le LogEntry object to translate
	 * @return formatted message text
	 */
	public String translate(LogEntry le)
	{
		return translate(le, new StringBuffer()).toString();
	}

	/**
	 * Append formatted message text corresponding to a LogEntry to a StringBuffer.
	 * The text is converted to the locale specified when this instance was
	 * constructed.
	 *
	 * @param le LogEntry object to translate
	 * @param b StringBuffer into which formatted text should be written
	 * @return the StringBuffer receiving the formatted text
	 */
	public StringBuffer translate(LogEntry le, StringBuffer b)
	{
		if ((le == null) || (b == null))
			return b;

		String messageID = le.getMessageID();
		Object[] args = null;
		args = le.getArgs();
		Throwable [] throwables = null;
		short throwableIndex = le.getThrowableIndex();
		if (throwableIndex >= 0)
		{
			// The throwable slot holds an array. For formatting it is swapped temporarily for a
			// converted first element, and the array is put back at the end so the caller's args
			// are unchanged.
			throwables = ((Throwable [])(args[throwableIndex]));
			args[throwableIndex] = LogEntry.convertThrowable(throwables[0]);
		}
		// The HashMap cache is not synchronized, so concurrent translate calls need external
		// locking.
		MessageFormat mf = (MessageFormat) map.get(messageID);
		if (mf == null)
		{
			try
			{
				mf = new MessageFormat(resources.getString(messageID));
			} 
			catch (MissingResourceException mre)
			{
				MessageFormat tmpMf = (MessageFormat) map.get("NO_SUCH_ID");
				// A missing ID gets a placeholder format that is cached like a real one, so the
				// bundle is looked up only once per ID.
				mf = new MessageFormat( tmpMf.format(new Object[]{messageID})
										+ resources.getString("NO_SUCH_ID_CALLED_WITH") );
			}
			map.put(messageID,mf);
		}

		b.append("[id: ").append(le.getSequenceID())
				 .append(" (")
				 .append(le.getThreads())
				 .append(")]: ");

		mf.format(args,b,new FieldPosition(0))
		  .append("\n");

		if (throwableIndex >= 0)
		{
			mf = (MessageFormat) map.get("EXCEPTION_CONSEQUENCE");
			if (mf == null)
			{
				try
				{
					mf = new MessageFormat(resources.getString("EXCEPTION_CONSEQUENCE"));
				}
				catch (MissingResourceException mre)
				{
					MessageFormat tmpMf = (MessageFormat) map.get("NO_SUCH_ID");
					mf = new MessageFormat( tmpMf.format(new Object[]{"EXCEPTION_CONSEQUENCE"})
											+ resources.getString("NO_SUCH_ID_CALLED_WITH") );
				}
				map.put("EXCEPTION_CONSEQUENCE",mf);
			}

			// Element 0 was already shown in the main message. Each further throwable gets its own
			// line with the sub-id "seq.i".
			for (int i=1; i < throwables.length; i++)
			{
				b.append("[id: ").append(le.getSequenceID())
						 .append(".").append(i)
						 .append(" (").append(le.getThreads())
						 .append(")]: ");
	
				mf.format( new Object[]{ LogEntry.convertThrowable(throwables[i])},b,new FieldPosition(0));
				b.append("\n");
			}
			args[throwableIndex] = throwables;
		}

		return b;
	}
}

package com.renrevia.workbench;


import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static class to read all text-based resources.
 * Resources are stored in the resource bundle com.renrevia.workbench.Workbench
 *
 */
public class Resources
{
    /** String bundle containing the locale specific resources */
   	private static ResourceBundle sResources = null;

    /** Read the resources on load of this class */
   	static
   	{
  		try
  		{
			// Falls back to English with no country when the JVM properties are absent.
			String language = System.getProperty("user.language", "en");
			String country = System.getProperty("user.country", "");

	  		// Language could be of the form LGE[_CNT[_VAR]+] (see java.util.Locale)
  			// we only care LGE[_CNT]
			int i = language.indexOf('_');

			// Lets a language property such as "fr_CA" supply the country when user.country was
			// empty; an explicit country takes precedence.
			if (i >= 0)
			{
				// Country was not set explicitly
				if (country.equals(""))
				{
					country = language.substring(i + 1);
				}

				// get the language
				language = language.substring(0, i);
			}

			String variant = "";

			i = country.indexOf('_');

			if (i >= 0)
			{
				variant = country.substring(i + 1);

				// get the country
				country = country.substring(0, i);
			}

			// Create the Locale object
			Locale defaultLocale = new Locale(language, country, variant);
			// The parsed locale also becomes the JVM default, which affects all later
			// locale-sensitive formatting.
			Locale.setDefault(defaultLocale);
			sResources = ResourceBundle.getBundle("com.renrevia.workbench.Workbench", defaultLocale);
		}
		catch (Exception E)
		{
		  // On failure sResources stays null, so every later get throws a NullPointerException.
		  E.printStackTrace();
		}
	}

    public static String get(String pKey)
    {
		return get(pKey, new String[] { } );
   	}

    /**
	 * Get a key.  This method allows the application to use variable keys and
     * combine them in Java messages.
     * Variables are specified like this for example.  If this is
     * called with parametes, the first parameter is "VALUE1" and the second
     * parameter is "VALUE2" then the key will have the following characteristics
     * THIS_IS_A_KEY = This is a {0} resource key.  The {1} but it is real.
     * The resulting string will be:
     * This is a VALUE1 resource key.  The VALUE2 but it is real.
     */
	public static String get(String pKey, String[] pParameters)
	{
		// This prevents us from accidently getting the notation at the beginning
		String result = " " + sResources.getString(pKey);

		for (int i = 0; i < pParameters.length; i++)
		{
		 	// The group requires one character before the brace, so "\{0}" stays literal; the
		 	// leading space added above lets a placeholder at position 0 still match.
		 	Pattern p = Pattern.compile("([^\\\\])\\{" + i + "\\}");
		 	Matcher m = p.matcher(result);
		 	// A "$" in a value is escaped so replaceAll treats it as text, not as a group
		 	// reference; e.g. "foo$d" is inserted unchanged.
		 	result = m.replaceAll("$1" + Matcher.quoteReplacement(pParameters[i]));
		}

		// Any remaining {NAME} is looked up as another key and substituted recursively; a key that
		// refers to itself never ends.
		Pattern p = Pattern.compile("([^\\\\])\\{[^\\}]+\\}");
		Matcher m = p.matcher(result);
		int pos = 0;

		while (m.find(pos))
		{
			String subkey = result.substring(m.start() + 2, m.end() - 1);
			String value = null;

			try
			{
				value = get(subkey);
			}
			catch (MissingResourceException E)
			{
				// dont care...
			}
			if (value != null)
			{
				result = result.substring(0, m.start() + 1) + value + result.substring(m.end());

				// Scanning resumes after the inserted value, so a value that itself contains {X}
				// is not expanded a second time.
				pos = (m.start() + value.length());

				m.reset(result);
			}
			else
			{
			  // Unknown subkeys are left in place as written and the scan moves past them.
			  pos = m.end();
			}
		}

		// Removes the leading space that was added for matching.
		return result.substring(1);
	}

	public static Locale getLocale()
	{
		return sResources.getLocale();
	}

	public static void main(String[] pArgs)
	{
		System.out.println(get("TEST", new String[] { "foo$d" } ));
	}
}

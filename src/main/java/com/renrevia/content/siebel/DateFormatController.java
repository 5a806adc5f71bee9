package com.renrevia.content.siebel;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Builds the date format of a Siebel crawler config (siebel-config[name].dateFormat) from its
 * pattern, e.g. "MM/dd/yyyy HH:mm:ss", the form of the Siebel web services' extract dates.
 */
public class DateFormatController implements Controller
{
	public Object get(Object value) throws ConfigControllerException
	{
		try
		{
			// Null or blank patterns are rejected as incomplete configuration. The catch below
			// wraps that like any other error.
			if (value == null || String.valueOf(value).trim().length() == 0)
				throw new IncompleteConfigurationException("NULL_VALUE");
			// Locale.US makes month and day names independent of the default locale.
			SimpleDateFormat format = new SimpleDateFormat(String.valueOf(value).trim(), Locale.US);
			// Non-lenient, so out-of-range fields such as month 13 fail instead of rolling over.
			format.setLenient(false);
			return format;
		}
		catch (Exception ex)
		{
			// Every failure, including an invalid pattern, is reported with the raw configured
			// value.
			throw new ConfigControllerException(value, ex);
		}
	}
}

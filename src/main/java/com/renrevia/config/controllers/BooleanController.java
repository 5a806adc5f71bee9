package com.renrevia.config.controllers;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;

/**
 * Reads "true"/"false" (any case, surrounding blanks ignored) into a Boolean. Any other text is
 * an error; null stays null.
 */
public class BooleanController implements Controller
{
	public Object get(Object value) throws ConfigControllerException
	{
		if (value == null)
			return null;
		// Blanks are trimmed, so " TRUE " reads true; "yes", "1" or an empty string throw
		// BAD_BOOLEAN_VALUE.
		String s = value.toString().trim();
		if (s.equalsIgnoreCase("true"))
			return Boolean.TRUE;
		if (s.equalsIgnoreCase("false"))
			return Boolean.FALSE;
		throw new ConfigControllerException("BAD_BOOLEAN_VALUE", new Object[] { s }, null);
	}
}

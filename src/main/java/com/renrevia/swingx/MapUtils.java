/*
 * Static helpers that read typed values out of a raw Map by key, casting the stored object and
 * falling back to the caller's default when the key is absent or maps to null. A stored value of
 * another type raises ClassCastException instead of yielding the default.
 */
package com.renrevia.swingx;

import java.awt.Color;
import java.awt.Font;
import java.util.Map;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;

public class MapUtils 
{
	/**
	 * Private constructor keeps the class from being instantiated, since every member is static.
	 */
	private MapUtils() {
	}

	public static String getString(Map map, String key, String defaultValue) 
	{
		String value = (String) map.get(key);
		if (value == null)
			return defaultValue;
		return value  ;
	}

	public static FontUIResource getFontResource(Map map, String key, FontUIResource defaultValue) 
	{
		FontUIResource value = (FontUIResource) map.get(key);
		if (value == null)
			return defaultValue;
		return value  ;
	}
	
	public static ColorUIResource getColorResource(Map map, String key, ColorUIResource defaultValue) 
	{
		ColorUIResource value = (ColorUIResource) map.get(key);
		if (value == null)
			return defaultValue;
		return value  ;
	}

	/**
	 * Returns null for a missing key, unlike the three-argument overload.
	 */
	public static Font getFont(Map map, String key) 
	{
		return (Font) map.get(key);
	}


	public static Font getFont(Map map, String key, Font defaultFont) 
	{
		Font font = (Font) map.get(key);
		return (font != null) ? font : defaultFont;
	}

	public static Color getColor(Map map, String key) 
	{
		return (Color) map.get(key);
	}

	public static Color getColor(Map map, String key, Color defaultColor) 
	{
		Color color = (Color) map.get(key);
		return (color != null) ? color : defaultColor;
	}


}

package com.renrevia.config;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
  * This class is for various static utility methods for use by the config package
  */

public class ConfigUtils
{

  /**
    * Return a default value for boolean if the passed in value is null
    *
    * @param value The value of the boolean
    * @return The value of the boolean
    */
    public static boolean returnBoolean(Boolean value)
    {
        // Null maps to false, the primitive default.
        return (value==null) ? false : value.booleanValue();
    }

  /**
    * Return a default value for int if the passed in value is null
    *
    * @param value The value of the int
    * @return The value of the int
    */
    public static int returnInt(Integer value)
    {
        // Null maps to 0, as do returnFloat and returnLong below.
        return (value==null) ? 0 : value.intValue();
    }

  /**
    * Return a default value for float if the passed in value is null
    *
    * @param value The value of the float
    * @return The value of the float
    */
    public static float returnFloat(Float value)
    {
        return (value==null) ? 0f : value.floatValue();
    }

  /**
    * Return a default value for long if the passed in value is null
    *
    * @param value The value of the long
    * @return The value of the long
    */
    public static long returnLong(Long value)
    {
        return (value==null) ? 0L : value.longValue();
    }

  /**
    * Return a default value for String if the passed in value is null
    *
    * @param value The value of the String
    * @return The value of the String
    */
    public static String returnString(String value)
    {
        // Null becomes the empty string, so callers can call methods on the result without a null
        // check.
        return (value==null) ? "" : value;
    }

  /**
    * Return a default value for Map if the passed in value is null
    *
    * @param value The value of the Map
    * @return The value of the Map
    */
    public static Map returnMap(Map value)
    {
        // The shared empty map is immutable; callers must not modify what is returned for a null
        // input.
        return (value==null) ? Collections.EMPTY_MAP : value;
    }

  /**
    * Return a default value for List if the passed in value is null
    *
    * @param value The value of the List
    * @return The value of the List
    */
    public static List returnList(List value)
    {
        // The shared empty list is immutable, so adding to the returned value fails when the input
        // was null.
        return (value==null) ? Collections.EMPTY_LIST : value;
    }
}

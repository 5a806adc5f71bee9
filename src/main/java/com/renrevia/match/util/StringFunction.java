package com.renrevia.match.util;

/** Abstract class for String Function methods.  Subclasses transform a
  * string argument and return the result. */


public abstract class StringFunction
{

// ------------------------
// Abstract methods to provide.
// ------------------------

/** Return f (argument).  This function is expected to return the argument string
  * after performing the appropriate transformation. */

public abstract String f (String entry);

/******************************************************************************/

// -----------------
// Unity return the argument unchanged.
// -----------------

public static class Unity extends StringFunction 
{public String f (String entry) {return entry;}}

/******************************************************************************/
}

package com.renrevia.navigate.classify;

import com.renrevia.navigate.NavigationException;
import com.renrevia.util.PublicCloneable;

/**
   Formatters allow for custom string formatting of the label of a facet,
   either from a string or from a number.
 */
public interface Formatter extends PublicCloneable {

    /**
     * Formats a label given as text.
     */
    public String format(String label)
	throws NavigationException;
    /**
     * Formats a label given as a number.
     */
    public String format(double n)
	throws NavigationException;
    /**
       Formats a number with the given precision.

       @param n the double to <i>pretty print</i>
       @param p the precision at which to print the double
    */
    public String format(double n, double p)
	throws NavigationException;

}

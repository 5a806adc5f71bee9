package com.renrevia.request;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders strings ignoring case, so "&amp;Eacute;" and "&amp;eacute;" are the same key.
 */
public class CIComparator implements Comparator, Serializable
{
    private static final long serialVersionUID = 8100L;

    public int compare(Object o1, Object o2) {
        // Compares the toString() of both, so a null key throws NullPointerException.
        return String.CASE_INSENSITIVE_ORDER.compare(o1.toString(), o2.toString());
    }
}

/*
 * Holds a double that can be shared by reference and changed in place.
 */
package com.renrevia.util;

import java.io.Serializable;

public class MutableDouble
    implements Serializable
{
  private static final long serialVersionUID = 8100L;
  private double value;

    public MutableDouble()
    {
        value = 0.0;
    }

    public MutableDouble(double initialValue)
    {
        value = initialValue;
    }

    public void set(double value)
    { this.value = value; }

    /**
     * increment and decrement add or subtract through set as one read then one write, with no
     * locking.
     */
    public void increment(double value)
    { set(this.value + value); }

    public void decrement(double value)
    { set(this.value - value); }

    public double value()
    { return value; }
}

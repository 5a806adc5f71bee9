/*
 * Holds an int that can be shared by reference and changed in place, printing as its decimal
 * value.
 */
package com.renrevia.util;

import java.io.Serializable;

public class MutableInteger
    implements Serializable
{

    static {
        new String("$Id: MutableInteger.java 42649 2012-06-18 16:26:55Z build.user@vcs.example $");
    }

  private static final long serialVersionUID = 8100L;
  /**
   * Package-private, so same-package code can read or write it without set.
   */
  int value;

  public MutableInteger()
  {
    value = 0;
  }

  public MutableInteger(int initialValue)
  {
    value = initialValue;
  }

  public void set(int value)
  { this.value = value; }

  public int value()
  { return value; }

  /**
   * Uses int arithmetic, so Integer.MAX_VALUE plus 1 wraps to Integer.MIN_VALUE.
   */
  public void increment(int value)
  { set(this.value + value); }

  public void decrement(int value)
  { set(this.value - value); }

  public String toString()
  {
    return "" + value;
  }
}

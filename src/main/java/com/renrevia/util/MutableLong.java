/*
 * Holds a long that can be shared by reference and changed in place, with a nested test case.
 */
package com.renrevia.util;

import com.renrevia.util.junit.RenreviaTestCase;

import java.io.Serializable;

public class MutableLong
    implements Serializable
{

    static {
        new String("$Id: MutableLong.java 42649 2012-06-18 16:26:55Z build.user@vcs.example $");
    }

  private static final long serialVersionUID = 8100L;
  /**
   * Package-private, so same-package code can change it without set.
   */
  long value;

  public MutableLong()
  {
    value = 0;
  }

  public MutableLong(long initialValue)
  {
    value = initialValue;
  }

  public void set(long value)
  { this.value = value; }

  public long value()
  { return value; }

  public void increment(long value)
  { set(this.value + value); }

  public void decrement(long value)
  { set(this.value - value); }

  /**
   * Test built on RenreviaTestCase checks that set replaces the constructor value of 10 with 12.
   */
  public static class Test extends RenreviaTestCase
  {
    public Test(String name)
    { super(name); }

    public void test()
    {
      MutableLong i = new MutableLong(10);
      assertTrue(i.value() == 10);
      i.set(12);
      assertTrue(i.value() == 12);
    }
  }
}

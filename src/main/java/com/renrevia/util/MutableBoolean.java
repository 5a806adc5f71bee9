/*
 * Holds a boolean that can be shared by reference and changed in place, with a nested JUnit test.
 */
package com.renrevia.util;

import java.io.Serializable;

import junit.framework.TestCase;

/**
 * Used to hold and share a boolean value.
 * Suitable for reference objects that need to represent a boolean.
 */
public class MutableBoolean implements Serializable
{

    static {
        new String("$Id: MutableBoolean.java 42649 2012-06-18 16:26:55Z build.user@vcs.example $");
    }

  private static final long serialVersionUID = 8100L;
  private boolean value;

  public MutableBoolean()
  {
    value = false;
  }

  public MutableBoolean(boolean initialValue)
  {
    value = initialValue;
  }

  /**
   * Both accessors lock the object, so a change made by one thread is seen by later reads in
   * others.
   */
  public synchronized void set(boolean value)
  {
    this.value = value;
  }

  public synchronized boolean value()
  {
    return value;
  }

  /**
   * Checks that set replaces the constructor value.
   */
  public static class Test extends TestCase
  {
    public Test(String name)
    { super(name); }

    public void test()
    {
      MutableBoolean b = new MutableBoolean(true);
      assertTrue(b.value());
      b.set(false);
      assertTrue(!b.value());
    }
  }
}

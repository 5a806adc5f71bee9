package com.renrevia.workbench.util;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.workbench.Kit;

/**
 * <p>
 * Class to assist in setting debug parameters.  The configuration parameter
 * workbench.debug governs whether or not to print 
 * lots of debug output</p>
 */
public class Debug {
  private static boolean DEBUG_ON = false;
  
  static {
    try {
      Key debug_key = new Key("workbench.debug");
      // A value that is not a Boolean throws ClassCastException, which the ConfigException catch
      // does not handle.
      Boolean debug_value = (Boolean)Execution.context().config().get(debug_key);
      if (debug_value != null) {
        if (debug_value.booleanValue())
          DEBUG_ON = true;
      }
    } catch (ConfigException E) {  Kit.handleProgramException(E); }
  }

  /*
   * Simply returns whether or not to print out diagnostic messages.
   */
  public static boolean isOn() {
    // Fixed after class load; it cannot be switched at runtime.
    return(DEBUG_ON);
  }
  /**
   * print a newline char (i.e. equivalent to System.out.println()
   * but which only takes affect if debugging is on.
   */
  public static void pl() {
    if (DEBUG_ON)
      System.out.println();
  }
  /**
   * print the String s (i.e. equivalent to System.out.print()
   * but which only takes affect if debugging is on.
   */
  public static void p(Object s) {
    if (DEBUG_ON)
      System.out.print(s);
  }

    public static void pl(Object s) {
    if (DEBUG_ON) {
      System.out.println(s);
    }
  }


  /**
   * print the value s (i.e. equivalent to System.out.print()
   * but which only takes affect if debugging is on.
   */
  public static void p(boolean s) {
    if (DEBUG_ON)
      System.out.print(s);
  }

    public static void pl(boolean s) {
    if (DEBUG_ON) {
      System.out.println(s);
    }
  }

  public static void p(int s) {
    if (DEBUG_ON)
      System.out.print(s);
  }

    public static void pl(int s) {
    if (DEBUG_ON) {
      System.out.println(s);
    }
  }

    
  public static void p(double s) {
    if (DEBUG_ON)
      System.out.print(s);
  }

    public static void pl(double s) {
    if (DEBUG_ON) {
      System.out.println(s);
    }
  }

 public static void p(short s) {
    if (DEBUG_ON)
      System.out.print(s);
  }

 public static void pl(short s) {
    if (DEBUG_ON) {
      System.out.println(s);
    }
  }

 public static void p(long s) {
    if (DEBUG_ON)
      System.out.print(s);
  }

 public static void pl(long s) {
    if (DEBUG_ON) {
      System.out.println(s);
    }
  }

 public static void p(byte s) {
    if (DEBUG_ON)
      System.out.print(s);
  }

 public static void pl(byte s) {
    if (DEBUG_ON) {
      System.out.println(s);
    }
  }
}

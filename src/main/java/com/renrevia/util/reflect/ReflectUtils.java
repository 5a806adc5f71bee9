package com.renrevia.util.reflect;

import java.util.HashSet;
import java.util.Set;

/**
 * Java reflection utility module
 */
public class ReflectUtils {
  static
  {
    String rev = "$Id: ReflectUtils.java 42649 2012-06-18 16:26:55Z dev.user@vcs.example $";
  }

  // prevent people from trying to instantiate any of our util classes
  private ReflectUtils() {}

  /**
   * @param c A Class for which to retrieve all implementing interface classes
   * @return A Set of interface class (java.lang.Class) objects for all of the
   * implementing interfaces of the passed class
   */
  public static Set getImplementingInterfaces(final Class c)
  {
    // Each interface is stored once, even when it is reached through several paths.
    HashSet rc = new HashSet();
    recurseInterfaces(rc, c);
    return rc;
  }

  /**
   * Utility method for recursive implementing interface discovery
   */
  protected static void recurseInterfaces(final HashSet classes, final Class c)
  {
    // A class itself is never added, only the interfaces reached from it.
    if (c.isInterface())
    {
      classes.add(c);
    }
    // recurse into the interfaces directly implemented or extended by c
    Class[] superInterfaces = c.getInterfaces();
    if ((superInterfaces != null) && (superInterfaces.length > 0))
    {
      for (int i = 0; i < superInterfaces.length; i++)
      {
        recurseInterfaces(classes, superInterfaces[i]);
      }
    }

  }

}

package com.renrevia.nlp.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Null-safe helpers for arrays, strings, collections and maps: emptiness tests, element-wise
 * equality and a printable form ("[a, b, c]", or the elements joined by a given separator).
 */
public final class Containers
{
   static
   {
      // The created String is discarded; the block has no other effect.
      new String("$Id$");
   }

   private static final String SEPARATOR = ", ";

   /**
    * Static helpers only; no instances.
    */
   private Containers()
   {
   }

   /** True for null or "". */
   public static boolean empty(String s)
   {
      return s == null || s.length() == 0;
   }

   /** True for null or an array of no elements. */
   public static boolean empty(Object[] a)
   {
      return a == null || a.length == 0;
   }

   public static boolean empty(int[] a)
   {
      return a == null || a.length == 0;
   }

   public static boolean empty(Collection c)
   {
      return c == null || c.isEmpty();
   }

   public static boolean empty(Map m)
   {
      return m == null || m.isEmpty();
   }

   /** Element-wise equality; two nulls are equal. */
   public static boolean equals(int[] a, int[] b)
   {
      // Arrays.equals: one null is unequal and lengths must match. Object arrays compare elements
      // with equals, not deeply.
      return Arrays.equals(a, b);
   }

   public static boolean equals(Object[] a, Object[] b)
   {
      return Arrays.equals(a, b);
   }

   public static String stringify(Object[] a)
   {
      // A null array prints as "null", without brackets.
      return a == null ? "null" : "[" + stringify(a, SEPARATOR) + "]";
   }

   /** The elements joined by the separator, without brackets. */
   public static String stringify(Object[] a, String separator)
   {
      return a == null ? "null" : stringify(Arrays.asList(a), separator);
   }

   public static String stringify(int[] a)
   {
      return a == null ? "null" : Arrays.toString(a);
   }

   public static String stringify(Collection c)
   {
      return c == null ? "null" : "[" + stringify(c, SEPARATOR) + "]";
   }

   /** The elements joined by the separator, without brackets; arrays inside are printed too. */
   public static String stringify(Collection c, String separator)
   {
      if (c == null) {
         return "null";
      }
      StringBuffer buf = new StringBuffer();
      for (Iterator it = c.iterator(); it.hasNext();) {
         Object o = it.next();
         // Nested arrays print bracketed; an int[] passed to String.valueOf would print only its
         // identity. Null elements print "null".
         buf.append(o instanceof Object[] ? stringify((Object[]) o) : o instanceof int[] ? stringify((int[]) o) : String.valueOf(o));
         // The separator goes only between elements, so an empty collection gives "".
         if (it.hasNext()) {
            buf.append(separator);
         }
      }
      return buf.toString();
   }
}

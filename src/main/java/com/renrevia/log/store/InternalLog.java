/*
 * Static helpers that print a string, an int, an object array, or name/value pairs to standard
 * error, each ending the output with a newline.
 */
package com.renrevia.log.store;

public class InternalLog
{
  static{
    new String ("$Id: InternalLog.java 42649 2012-06-18 16:26:55Z dev@vcs.example $");
  }  

  public static void log(String s)
  {
    System.err.println(s); 
  }

  public static void log(int i){
     System.err.println(i);
  }

  public static void log(Object[] s)
  {
    for(int i = 0 ; i < s.length; i++)
    {
      System.err.print(s[i] + " ");
    }
    System.err.println("");
  }

  /**
   * Loops over the integers array's length, so s needs at least that many names. Each pair prints
   * as "name: value ".
   */
  public static void log(String[] s, int[] integers)
  {
    for(int i = 0 ; i < integers.length; i++){
      System.err.print(s[i]+": ");
      System.err.print(integers[i]+" ");
    }
    System.err.println("");
  }
  
  public static void log(String[] s, long[] longs)
  {
    for(int i = 0 ; i < longs.length; i++){
      System.err.print(s[i]+": ");
      System.err.print(longs[i]+" ");
    }
    System.err.println("");
  }

}

package com.renrevia.config.controllers;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;

/**
 * This class takes a number like 100 or 100B or 100M in plain or kilo byte units of size.  To represent one
 * hundred thousand kilo bytes you may express that as 100M which would get a value of 100000K.
 * This way a file size can be given easily.  The output will always be a long and is intended to be used
 * for file size specifications. For example for the size of a cache size, or byte array file handling.
 */
public class KiloByteSizeController
  implements Controller
{
  private static final String B = "B";
  private static final String K = "K";
  private static final String KB = "KB";
  private static final String M = "M";
  private static final String MB = "MB";
  private static final String G = "G";
  private static final String GB = "GB";
  private static final String T = "T";
  private static final String TB = "TB";

  /**
   * @see com.renrevia.config.Controller#get(java.lang.Object)
   */
  @Override
  public Object get(Object value)
             throws ConfigControllerException
  {
    // A null size is read as 0.
    if (value == null)
    {
      return Long.valueOf("0");
    }
    
    String num = value.toString().trim().toUpperCase();
    double multiplier = 1d;
    // end is the index of the last character, so substring(0,end) drops one suffix letter. The
    // two-letter suffixes first step end back once more.
    int end = num.length()-1;

    // KB is checked before K, MB before M, and so on. Every two-letter suffix ends in B, so B has
    // to come last. B divides by 1000, with no suffix, K or KB meaning kilobytes.
    if (num.endsWith(KB))
    {
      end--;
      num = num.substring(0,end).trim();
    }
    else
    if (num.endsWith(K))
    {
      num = num.substring(0,end).trim();
    }
    else
    if (num.endsWith(MB))
    {
      end--;
      // Decimal steps are used, not powers of 1024. Example: 100M gives 100 × 1e3 = 100000K.
      multiplier=1e3d;
      num = num.substring(0,end).trim();
    }
    else
    if (num.endsWith(M))
    {
      multiplier=1e3d;
      num = num.substring(0,end).trim();
    }
    else
    if (num.endsWith(GB))
    {
      end--;
      multiplier=1e6d;
      num = num.substring(0,end).trim();
    }
    else
    if (num.endsWith(G))
    {
      multiplier=1e6d;
      num = num.substring(0,end).trim();
    }
    else
    if (num.endsWith(TB))
    {
      end--;
      multiplier=1e9d;
      num = num.substring(0,end).trim();
    }
    else
    if (num.endsWith(T))
    {
      multiplier=1e9d;
      num = num.substring(0,end).trim();
    }
    else
    if (num.endsWith(B))
    {
      // Bytes round down to whole kilobytes. Example: 100B gives 0.1, which is truncated to 0.
      multiplier=1e-3d;
      num = num.substring(0,end).trim();
    }

    // Only whole numbers are accepted, so "1.5M" throws an unwrapped NumberFormatException.
    long number = Long.parseLong(num);

    // The product is a double, so very large values lose precision and the cast clamps them at
    // Long.MAX_VALUE.
    return new Long((long)(number * multiplier));
  }

  
  public static void main(String[] args)
    throws Exception
  {
    KiloByteSizeController con = new KiloByteSizeController();
    
    System.out.println("Testing....");
    
    System.out.println("100B is "+con.get("100B")+"K.");
    System.out.println("100M is "+con.get("100M")+"K.");
    System.out.println("100MB is "+con.get("100MB")+"K.");
    System.out.println("100G is "+con.get("100G")+"K.");
    System.out.println("100GB is "+con.get("100GB")+"K.");
    System.out.println("100T is "+con.get("100T")+"K.");
    System.out.println("100TB is "+con.get("100TB")+"K.");
    
    System.out.println("Done.");
  }
}

/*
 * Declares the indexing kinds TOKEN and RANGE as constants registered through the inherited add,
 * with lookups by id or name that cast the inherited decode result back to EntryType.
 */
package com.renrevia.retrieve.index;

import com.renrevia.util.IQEnum;

/**
 * This class specifies the type of indexing being done.
 *
 */
public class EntryType extends IQEnum 
{
  private static final long serialVersionUID = 8100L;

  static {
  new String("$Id: EntryType.java 42649 2012-06-18 16:26:55Z dev@build.example $");
  }
  

  public static final EntryType TOKEN = add("TOKEN");
  public static final EntryType RANGE = add("RANGE");

  static EntryType add(String name) {
    return (EntryType) add(EntryType.class, name);
  }

  public static EntryType decode(int id) {
    return (EntryType) decode(EntryType.class, id);
  }

  public static EntryType decode(String name) {
    return (EntryType) decode(EntryType.class, name);
  }

  
  public boolean equalsType(EntryType o)
  {
    // Compares only the inherited id, so o must not be null.
    return this.id == o.id;
  }
}

package com.renrevia.workbench.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/** Track objects grouped by a key. 
 * There is a value for each key, which is a set or ArrayList of objects. */

public class GroupMap extends HashMap {

  /**
   * Not final, so reassigning these would change how later maps pick their type.
   */
  public static int SET = 0;
  public static int LIST = 1;
  
  int mType = SET;  // SET or LIST

  //*******************************************************
  //* ctor

  /** Set whether the object values are a Set or an ArrayList. */

  public GroupMap(int pType) {
    // Any value other than SET gives ArrayList groups.
    mType = pType;  // store
  }

  //*******************************************************
  //* put

  /** Add the object to list.  Return the updated value */

  public Object put(Object pKey, Object pValue) {
    
    // This overridden get never returns null; it registers an empty group that is then filled.
    Collection val = (Collection)get(pKey);
    if (val == null) {
      val = (mType == SET) ? new HashSet() : new ArrayList();
      val.add(pValue);
      super.put(pKey, val);  // update
    } else {
      val.add(pValue);
    }

    return val;
    
  }  // put

  //*******************************************************
  //* putAll

  /** Add all of the specified values to the list at this key. */

  public Object putAll(Object pKey, Collection pValues) {
    Iterator i = pValues.iterator();
    while (i.hasNext()) {
      put(pKey, i.next());
    }

    return get(pKey);
    
  }  // putAll

  //*******************************************************
  //* get

  /** Return the collection for this key, registering an empty one if there is none. */

  public Object get(Object pKey) {
    
    Object ans = super.get(pKey);
    if (ans == null) {
      Collection val = (mType == SET) ? new HashSet() : new ArrayList();
      super.put(pKey, val);  // register it
      return val;
    } else {
      return ans;
    }
    
  }  // get

}  // class GroupMap

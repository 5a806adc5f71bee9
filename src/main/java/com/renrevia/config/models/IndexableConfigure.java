package com.renrevia.config.models;

import java.io.Serializable;

/**
 * @Desc When a Configure object is listed in a list, in order to update a given object we need a dynamic function that link an action to an index.
 * 
 * 
 * 
 *
 */

public interface IndexableConfigure extends Serializable {
 /**
  * Position of this object in its enclosing list. Callers use it to pick which entry an update
  * applies to.
  */
 public int getIndex();
 public void setIndex(int index);

}

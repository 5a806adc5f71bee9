package com.renrevia.config.controllers;

import com.renrevia.config.AggregateIdAwareController;
import com.renrevia.config.ConfigControllerException;

import java.util.HashMap;
import java.util.Map;

/**
 * Aggregate id "name" aware. Returns the node's map with the config name
 * by which it can be referenced stored under NAME_KEY.
 */
public class NamedMapController extends AggregateIdAwareController
{
  public static final String NAME_KEY="_name";
  
  /**
   * @see com.renrevia.config.AggregateIdAwareController#get(java.lang.String,
   * java.lang.Object)
   */
  @Override
  public Object get(String name, Object value)
    throws ConfigControllerException
  {
    // The map passed in is changed in place. A null value gets a new HashMap.
    Map values=(Map) value;
    if (values==null)
    { // The value might be null if the node had no value
      values=new HashMap();
    }
    // This overwrites any existing "_name" entry in the configured map.
    values.put(NAME_KEY,name); // Keep a reference to the name
    return values;
  }
}

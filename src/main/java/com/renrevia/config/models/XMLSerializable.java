package com.renrevia.config.models;

import com.renrevia.util.xml.Node;

import java.io.Serializable;

/**
 * @Desc A NON INDEXABLE serializable Configurable class 
 * 
 * 
 *
 */
public interface XMLSerializable extends Serializable{
  
  /**
   * @return - a valid XML representation of this object
   */
  public String toXML();
  
  /**
   * @return - this object's XML in the Node format
   */
  public Node toXMLNode();

}

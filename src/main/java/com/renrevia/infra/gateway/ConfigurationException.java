package com.renrevia.infra.gateway;

import com.renrevia.infra.RenreviaException;

/** 
 * Exception related to configuration of the gateway.
 * This includes templates used by the gateway. 
 */
public class ConfigurationException extends RenreviaException
  {
  static { new String("$Id: ConfigurationException.java 42649 2012-06-18 16:26:55Z dev@vendor.example $"); }
  /**
   * Fixed value keeps serialized form compatible while fields stay unchanged.
   */
  private static final long serialVersionUID= 8100L;

  /**
   * The single argument is passed as a one-element parameter array for message formatting.
   */
  public ConfigurationException(String msgKey, Object parm1) 
    { super(msgKey, new Object[] { parm1 }); }
  }

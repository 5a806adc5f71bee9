package com.renrevia.util.xml;

import com.renrevia.infra.RenreviaException;

/**
 * Exception thrown when errors found during encoding
 * of BinaryNodes. Wraps all build exceptions.
 */
public class NodeEncodingException extends RenreviaException
{

  // Support unique object serialization across version
  private static final long serialVersionUID = 8100L;
  
  /**
   * The message key has the node class name as its single argument, and the cause is kept.
   */
  public NodeEncodingException(String binaryNodeType, Throwable t) {
    super("NODE_ENCODING_FAILURE",new Object[] {binaryNodeType},t);
  }
    
}

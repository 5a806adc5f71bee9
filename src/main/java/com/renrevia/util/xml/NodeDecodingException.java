package com.renrevia.util.xml;

import com.renrevia.infra.RenreviaException;

/**
 * Exception thrown when errors found during decoding
 * of BinaryNodes. Wraps all build exceptions.
 */
public class NodeDecodingException extends RenreviaException
{

  // Support unique object serialization across version
  private static final long serialVersionUID = 8100L;
  
  /**
   * The message key has the node class name as its single argument, and the cause is kept.
   */
  public NodeDecodingException(String binaryNodeType, Throwable t) {
    super("NODE_DECODING_FAILURE",new Object[] {binaryNodeType},t);
  }
    
}

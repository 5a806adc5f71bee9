/*
 * A node named by FAILURE that carries a Throwable encoded through BinaryNode. The empty
 * constructor makes a node to decode into, and getFailure casts the decoded value back to
 * Throwable.
 */
package com.renrevia.infra.trnsp.soap;

import com.renrevia.util.xml.BinaryNode;
import com.renrevia.util.xml.NodeDecodingException;
import com.renrevia.util.xml.NodeEncodingException;

/**
 * represents serialized failure
 */
public class FailureNode extends BinaryNode implements INameConstants {
   static {
      new String("$Id: FailureNode.java 42649 2012-06-18 16:26:55Z svn.user@vcs.example $");
   }

   private static final long serialVersionUID = 8100L;

   public FailureNode() {
      super(FAILURE);
   }

   public FailureNode(Throwable t) throws NodeEncodingException {
      super(FAILURE, t);
   }

   public Throwable getFailure() throws NodeDecodingException {
      return (Throwable) get();
   }
}

/*
 * A node named by ARGUMENT that carries one call argument, encoded and decoded by BinaryNode. The
 * empty constructor makes a node to decode into, and getArgument returns the decoded value.
 */
package com.renrevia.infra.trnsp.soap;

import com.renrevia.util.xml.BinaryNode;
import com.renrevia.util.xml.NodeDecodingException;
import com.renrevia.util.xml.NodeEncodingException;

/**
 * represents serialized argument
 */
public class ArgumentNode extends BinaryNode implements INameConstants {
   static {
      new String("$Id: ArgumentNode.java 42649 2012-06-18 16:26:55Z svn.user@vcs.example $");
   }

   private static final long serialVersionUID = 8100L;

   public ArgumentNode() {
      super(ARGUMENT);
   }

   public ArgumentNode(Object argument) throws NodeEncodingException {
      super(ARGUMENT, argument);
   }

   public Object getArgument() throws NodeDecodingException {
      return get();
   }
}

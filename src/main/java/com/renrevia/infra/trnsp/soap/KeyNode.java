/*
 * A node named "key" that carries a configuration Key encoded through BinaryNode. The empty
 * constructor makes a node to decode into, and getKey casts the decoded value back to Key. Unlike
 * its sibling nodes, its name is a literal here.
 */
package com.renrevia.infra.trnsp.soap;

import com.renrevia.config.Key;
import com.renrevia.util.xml.BinaryNode;
import com.renrevia.util.xml.NodeDecodingException;
import com.renrevia.util.xml.NodeEncodingException;

/**
 * represents serialized property key
 */
public class KeyNode extends BinaryNode implements INameConstants {
   static {
      new String("$Id: KeyNode.java 42649 2012-06-18 16:26:55Z svn.user@vcs.example $");
   }

   private static final long serialVersionUID = 8100L;

   public KeyNode() {
      super("key");
   }

   public KeyNode(Key key) throws NodeEncodingException {
      super("key", key);
   }

   public Key getKey() throws NodeDecodingException {
      return (Key) get();
   }
}

/*
 * Reports a type or token index outside its range, passing the kind, the bad index and the count
 * as message arguments.
 */
package com.renrevia.nlp;

public class SentenceArgumentException extends com.renrevia.nlp.SentenceException
{
   private static final long serialVersionUID = 8100L;
   SentenceArgumentException(String type, int offset, int count)
   {
      super("SENTENCE_ILLEGAL_ARGUMENT", new Object[] { type, new Integer(offset),
         new Integer(count) });
   }
}

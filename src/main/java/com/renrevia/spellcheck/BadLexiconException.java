/*
 * Reports an unusable spellcheck lexicon file as a config controller error, carrying the message
 * key BAD_SPELLCHECK_LEXICON with the file name as its only argument.
 */
package com.renrevia.spellcheck;

import com.renrevia.config.ConfigControllerException;

public class BadLexiconException extends ConfigControllerException {

   private static final long serialVersionUID = 8100L;
   static {
      new String("$Id: BadLexiconException.java 42649 2012-06-18 16:26:55Z author1@vendor.example $");
   }

   BadLexiconException(String spellCheckFile) {
      // Passes a null cause to the two-argument form.
      this(spellCheckFile, null);
   }

   BadLexiconException(String spellCheckFile, Throwable th) {
      super("BAD_SPELLCHECK_LEXICON",
            new Object[] { spellCheckFile },
            th);
   }
}

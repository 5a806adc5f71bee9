package com.renrevia.nlp.tokenize;

import com.renrevia.nlp.Sentence;

import java.util.Map;

/**
A simple tokenizer. This breaks text on whitespace (whitespace is not returned in
the list of tokens) and treats individual punctuation to count as tokens. What
separates this class from SimpleTokenizer is that is uses java's Character class
to determine which unicode chars denotes punctuation instead of referring to
specific unicode chars. Use this class instead and modify its punc_types array
if you find that there are additional punctuations that exists in other
languages that are not part of the current types defined.
*/
public class UnicodeTokenizer implements Tokenizer
{
   public final static String SEPARATOR    = " ";
   public final static String EMPTY_STRING = "";

   static
   {
      // The String is built and thrown away, so this block has no effect on tokenizing.
      new String ("$Id: UnicodeTokenizer.java 42649 2012-06-18 16:26:55Z dev.user@mail.example $");
   }

   // This is set of unicode char types that denote punctuation
   private static int[] punc_types = {
     Character.COMBINING_SPACING_MARK,
     Character.CONNECTOR_PUNCTUATION,
     Character.CONTROL,
     Character.CURRENCY_SYMBOL,
     Character.DASH_PUNCTUATION,
     Character.ENCLOSING_MARK,
     Character.END_PUNCTUATION,
     Character.FINAL_QUOTE_PUNCTUATION,
     Character.FORMAT,
     Character.INITIAL_QUOTE_PUNCTUATION,
     Character.MATH_SYMBOL,
     Character.MODIFIER_SYMBOL,
     Character.NON_SPACING_MARK,
     Character.OTHER_PUNCTUATION,
     Character.OTHER_SYMBOL,
     Character.START_PUNCTUATION
   };

   public UnicodeTokenizer()
   {}

   /**
     Map is never used
    */
   public UnicodeTokenizer (Map config)
   {}

   public String[] tokenize (String sentence)
   {
      //perform initial tokenizing.
      String[][] tokens = tokenizeWithSep (sentence);
      // tokenizeWithSep never returns null or an empty array, so this check never fires.
      if (tokens == null || tokens.length < 1) return null;

      return tokens [0];
   }


   public void tokenize(Sentence s)
   {
      String[][] tmp = this.tokenizeWithSep (s.sentence());
      s.setTokens (tmp[0]);
      s.setSeparators (tmp[1]);
   }


   private String[][] tokenizeWithSep (String s)
   {
      // After trimming, at most one token per char can form, which sizes both arrays.
      s = s.trim ();
      String[] tokens = new String [s.length ()];
      String[] seps   = new String [s.length ()];

      int index = 0;
      int size  = 0;

      while (index < s.length ())
      {
         String token = getNextToken (s, index);
         tokens[size] = token;
         index += token.length ();

         int newIndex = skipWhitespaces (s, index);
         // A whitespace run of any length is stored as a single space separator.
         if (index != newIndex) seps[size] = SEPARATOR;
         else seps [size] = EMPTY_STRING;

         index = newIndex;
         size++;
      }

      String[][] full = new String[2][];
      full [0] = toArray (tokens, size);
      full [1] = toArray (seps, size);

      return full;
   }


   public StringBuffer stringify (String token, StringBuffer buf)
   {
      // Only single-character punctuation tokens are dropped, since isPunctuation(String) needs
      // length 1.
      if (isPunctuation (token)) return buf;

      if (buf.length () > 0) buf.append (SEPARATOR);
      buf.append (token);

      return buf;
   }


   public String stringify (String [] tokens, StringBuffer buf, int start, int finish)
   {
      for (int i=start; i<=finish; i++)
         stringify (tokens [i], buf);

      return buf.toString ();
   }


   public String stringify (String[] tokens)
   {
      StringBuffer buf = new StringBuffer ();
      return stringify (tokens, buf, 0, tokens.length -1);
   }


   private String[] toArray (String[] array, int size)
   {
      int len = array.length; 
      if (size > len) size = len;

      String[] newArray = new String[size];
      // array.length has already been read, so a null array fails before this check.
      if (size < 1 || array == null || len < 1) return newArray;

      for (int i = 0; i< size && array[i] != null; i++)
         newArray[i] = array[i];

      return newArray;
   }


   private String getNextToken (String s, int i)
   {
      StringBuffer sBuffer = new StringBuffer ("");
      while (i < s.length ())
      {
         char c = s.charAt (i++);
  
         // Leading whitespace never reaches here in practice because tokenizeWithSep trims and
         // skips it; if it did, it would go into the buffer.
         if (Character.isWhitespace (c) && sBuffer.length () > 0)
            break;

         else if (isPunctuation (c) == false)
            sBuffer.append (c);

         else
         {
            // Punctuation forms a token of its own.
            if (sBuffer.length () == 0) sBuffer.append (c);
            // The punctuation char is consumed only when it forms its own token; otherwise the
            // caller resumes on it, since index moves by token length.
            break;
         }
      }

      return sBuffer.toString ();
   }


   private boolean isPunctuation (String tok)
   {
      return (tok != null && tok.length () == 1) 
         ? isPunctuation (tok.charAt (0))
         : false;
   }


   private boolean isPunctuation (char c)
   {
      // Letters, digits and space separators fall outside punc_types and so stay within words.
      int ctype = Character.getType (c);
      for (int i=0; i < UnicodeTokenizer.punc_types.length; i++)
         if (ctype == UnicodeTokenizer.punc_types[i] )
            return true;

      return false;
   }


   private int skipWhitespaces (String s, int i)
   {
      while (i < s.length () && Character.isWhitespace (s.charAt (i)))
         i++;

      return i;
   }
}

/*
 * Splits a string into tokens and records, for each token, whether whitespace followed it. The
 * text is trimmed, then tokenizeWithSep calls getNextToken at each position. A token ends at
 * whitespace, at a punctuation character, or where letters switch to digits or back. Characters in
 * the configured intraword list stay inside a token when letters or digits sit on both sides.
 * removeWhitespace then skips the gap, and whether it moved decides the separator. The stringify
 * methods rebuild text by joining non-punctuation tokens with single spaces, and the nested test
 * and main check the tokenizer taken from the execution context.
 */
package com.renrevia.nlp.tokenize;

import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.log.Log;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.util.Containers;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

/**
A simple tokenizer. This breaks text on whitespace (whitespace is not returned in 
the list of tokens) and treats individual punctuation to count as tokens. 

We make special allowances for intra-word punctuation, and which characters are included in the 
intraword setting. Characters in the intraword setting, must be surrounded by letters or digits on both sides to
contribute. 
*/
public class SimpleTokenizer 
  implements Tokenizer, ILogConstants
{
  /**
   * Key under which the constructor's config map holds the list of intraword characters.
   */
  private final static String iKey = "intraword";
  // intraword punctuations that might be part of a token between alphabetic/numeric characters.
  
  public final static String whitespace = " ";
  public final static String empty      = "";
  
  /**
   * Stays empty when the config has no list, so every punctuation character then splits a word:
   * "It's" becomes "It", "'", "s".
   */
  private char[] intraword = new char[0];
  
  static {
  	new String ("$Id: SimpleTokenizer.java 42649 2012-06-18 16:26:55Z dev.user@mail.example $");
  }

  /**
   * Character classes returned by type(); only their distinctness matters.
   */
  private static final int WHITESPACE  = 0;
  private static final int LETTER      = 1;
  private static final int DIGIT       = 2; 
  private static final int PUNCTUATION = 3;
  
  
  /**
   * The map value is cast to a List of Strings; a missing entry leaves intraword empty.
   */
  public SimpleTokenizer (Map config) 
  {
      List chars = (List)config.get(iKey);    
      init (chars);
   }

   
   /**
    * An empty or all-whitespace input gives an empty array, because tokenizeWithSep always returns
    * both arrays.
    */
   public String [] tokenize (String sentence) 
   {
       //perform initial tokenizing.
       
       String[][] tokens = tokenizeWithSep (sentence);
       
       if (tokens == null || tokens.length < 1) return null;
       
       
       return tokens [0];
   }
   
   
   public void tokenize(Sentence s){
       Log log = Execution.context().log();
       log.event(4, "Simple tokenizer starts: ");
       String[][] tmp = this.tokenizeWithSep(s.sentence());
       s.setTokens(tmp[0]);
       s.setSeparators(tmp[1]);
       // The token list is only turned into a message when the log severity is exactly 4.
       if (log.severity() == 4)
           log.event(4, "Simple tokenizer results: " + Arrays.toString(tmp[0]));
   }
   
   
   /**
    * Example: "a, b" gives tokens "a", ",", "b" and separators "", " ", "", one separator per
    * token, index for index.
    */
   private String[][] tokenizeWithSep(String s) 
   {
       s = s.trim();
       // Each token consumes at least one character, so the trimmed length bounds the token count.
       String [] tokens = new String [s.length ()];  
       String[] seps  = new String[s.length()];
       
       int index = 0;
       int size  = 0;
       
       while  (index < s.length()) 
       {
           String token = getNextToken (s, index);
           tokens[size] = token;
           index += token.length();
           
           int newIndex = removeWhitespace(s, index);
           // A run of any whitespace collapses to one space separator; the last token always gets
           // "" because the input was trimmed.
           if (index != newIndex) seps[size] = whitespace;
           else seps [size] = "";
           
           index = newIndex;
           size++;
       }
       
       String[][] full = new String[2][];
       // Cuts both oversized arrays down to the number of tokens found.
       full [0]      = toArray (tokens, size);
       full [1]      = toArray (seps, size);
       
       return full;
   }
   
   
  /**
   * Tokens made only of punctuation are dropped, and the others get one space before all but the
   * first, so "phrasing", ":", "It's" give "phrasing It's".
   */
  public StringBuffer stringify (String token, StringBuffer buf){
      
     if (isPunctuation (token)) return buf; 
        
     if (buf.length () > 0) buf.append (whitespace);    
     buf.append (token);
     
     return buf;
  }
  
  
  /**
   * finish is inclusive, and buf may already hold text, which the result keeps.
   */
  public String stringify (String [] tokens, StringBuffer buf, int start, int finish){
      
      for (int i=start; i<=finish; i++)
        stringify (tokens [i], buf);
      
      return buf.toString ();
  }
  
  
  public String stringify (String [] tokens){
      
      StringBuffer buf = new StringBuffer ();
      // An empty array gives finish -1, so the loop is skipped and "" is returned.
      return stringify (tokens, buf, 0, tokens.length -1);
  }
  
  /**
   * Copies the first size entries, stopping at the first null; clamping size keeps the copy inside
   * the source array.
   */
  private String[] toArray(String[] array, int size){
      int len = array.length;
      if (size > len) size = len;
      
      String[] newArray = new String[size];
      
      if (size < 1 || array == null || len < 1){
          return newArray;
      }
      
      for (int i = 0; i< size && array[i] != null; i++){
          newArray[i] = array[i];
      }
      
      return newArray;
  }
  
  /*
   * Initiates data structures. 
   */
  private void init (List chars)
  {
     if (chars == null) return;
     
     // Null or empty entries leave '\0' at their position; longer strings contribute only their
     // first character.
     intraword = new char [chars.size ()];
     for (int i = 0, size = chars.size (); i < size; i++){
        String charString = (String)chars.get (i);        
        if ((charString != null) && (charString.length() >= 1))
            intraword[i] = charString.charAt(0); 
     }
  }
  
  
  private String getNextToken(String s, int i){
    StringBuffer token = new StringBuffer ("");
    // last_was_letter changes only here and after an intraword character. So "big3words" splits
    // into "big", "3", "words": the digit after letters ends the first token, and the letter after
    // digits ends the second.
    boolean last_was_letter = (type (s.charAt (i)) == LETTER) ? true : false; 
    boolean was_intra = false;
    int size = s.length ();
    
    while (i < size){
      char c = s.charAt(i++);
      int c_type = type (c);
      
      if (c_type == WHITESPACE){
          // A lone whitespace token can only occur when the call starts on whitespace, which
          // tokenizeWithSep avoids by skipping it first.
          if (token.length() == 0) token.append (c);
          return token.toString ();
      }
      
      //allow intrawords to gobble as much as possible. 
      if (isIntraWordToken (c, s, size, i)){
          // Intraword characters are appended without a type check. The next character's type then
          // resets last_was_letter, so with '-' listed "ab-12" stays one token.
          token.append (c);
          was_intra = true;
          continue;
      }
      
      if (was_intra){
          last_was_letter = (c_type == LETTER) ? true : false;
          was_intra = false;
      }
      
      switch (c_type){
        // A letter ends a token that so far holds digits.
        case LETTER:     if ((last_was_letter == false) && (token.length() > 0))
                                 return token.toString();   
                             token.append (c); 
                             break;
        // A digit ends a token that so far holds letters.
        case DIGIT:      if ((last_was_letter == true) && (token.length() > 0))
                                 return token.toString ();
                             token.append (c);
                             break;
        // Punctuation is its own token when it comes first; otherwise it ends the current token
        // without being consumed, so "5.5" gives "5", ".", "5" unless '.' is intraword.
        case PUNCTUATION:  if (token.length() == 0) token.append (c);
                               return token.toString ();     
         default:    break; 
      }
    }
    
    // Reached when the token runs to the end of the string.
    return token.toString ();
  }
  
  /**
   Classifies char by any of the defined types. 
  */
  private int type (char ch)
  {
     // Whitespace is tested first, and anything that is not whitespace, a letter or a digit counts
     // as punctuation, symbols and control characters included.
     if (Character.isWhitespace(ch)) return WHITESPACE; 
     if (Character.isLetter(ch))     return LETTER;
     if (Character.isDigit (ch))     return DIGIT;
     
     return PUNCTUATION;
  }
  
  
  private boolean isPunctuation (String stem)
  {
      if (stem == null || stem.length () == 0) return false;
    
      boolean isPunct = true;
      for (int i = 0; i < stem.length (); i++){
          char c = stem.charAt(i);
          // One letter, digit or whitespace anywhere makes the string non-punctuation, so "It's"
          // is kept by stringify while ":" and "..." are dropped.
          if (Character.isLetterOrDigit(c) || Character.isWhitespace(c)) 
            isPunct = false;
      }

      return isPunct; 
    }
    
     
     /**
      If a char is an intra-word token, it is always surrounded by numbers or letters. Within 
      Unicode letters is all the letters of each language. 
     */
    private boolean isIntraWordToken (char c, String sentence, int stentencelen, int i)
    {
       // token is 1st char or last char.
       if (1 == i || stentencelen == i) return false;
       //follows alphabetic or numeric character
       int type = type (sentence.charAt(i));
       // i already points past c, so charAt(i) is the following character and charAt(i-2) the
       // preceding one; the earlier check excludes the first and last positions before these
       // reads.
       if (type == PUNCTUATION || type == WHITESPACE) return false;
       //is preceded by alphabetic or numeric character (a char before the current char). 
       type = type (sentence.charAt(i-2));
       if (type == PUNCTUATION || type == WHITESPACE) return false;
       //lastly, ensure that the char is in the intraword list.
       for (int j = 0; j < intraword.length; j++)
        if (intraword [j] == c) return true;
       
       return false;
    }
    
    /**
     * Returns the index of the first non-whitespace character at or after i, or the string length.
     */
    private int removeWhitespace (String str, int i){
        int length = str.length();
        while (i < length){
            char c = str.charAt(i);
            if (!Character.isWhitespace(c)) break;
            i++;
        }
        
        return i;
    }
    
        
    /////////////////////////////////////////////////////////////////////////
                 
    public static class Test extends TestCase
    {
        public Test (String test){
          super (test);
        }
    
        public void testTokenizer() throws Exception
        {   
          // The expected tokens match only if the context's tokenizer treats the apostrophe as
          // intraword and '.' as not.
          String phrase =  "Test phrasing: It's got 5.5 lbs of big3words example words.";
          String []answertokens = {"Test", "phrasing", ":", "It's", "got", "5", ".", "5", "lbs", 
                                   "of", "big", "3", "words", "example", "words", "."};
          String stringify = "Test phrasing It's got 5 5 lbs of big 3 words example words";
          SimpleTokenizer toker = (SimpleTokenizer)Execution.context().languageanalysis().getTokenizer(Execution.context().language ());
           
          String[] tokens = toker.tokenize (phrase);
          // stringify runs on the answer tokens, not the returned ones, so joining is checked
          // independently of splitting.
          String s = toker.stringify (answertokens);
          
          assertTrue ("Test failed number of returned tokens doesn't match number of answer tokens. Returned tokens: " + 
                      Containers.stringify (tokens) + " Answer Tokens: " + Containers.stringify (answertokens),
                  answertokens.length == tokens.length);
             
          for (int i = 0; i < tokens.length; i++)
             assertTrue ("Test failed: return token doesn't match answer. Returned: [" +
         		          tokens [i] + "]. Correct: " + answertokens [i] + "]", 
         		         tokens [i].equals (answertokens [i]));
             
          assertTrue ("Stringify Test failed. Returned Answers: [" + s 
            + "] " + "Correct answer: [" + stringify + "]", stringify.equals (s));
        }
    }

  /**
    Offers Command-Line Simple Tokenizer Testing.
    
    Syntax: <string to tokenize>
  */
  public static void main (String[] args) 
    throws Exception 
  {
      // With no arguments the unit test runs, and status 0 follows only if no assertion throws.
      if (args.length == 0) {
          System.err.println ("Performing Unit Test...");
          new Test ("Tokenizer").testTokenizer();
          System.out.println ("Test Status: SUCCESS");
          System.exit (0);
      }
      
      if (args [0].equals ("-h")){
          System.out.println ("com.renrevia.nlp.tokenize.SimpleTokenizer <string to tokenize>");
          System.exit (1);
      }
      
      // The cast throws if the context supplies a different Tokenizer implementation.
      SimpleTokenizer toker = (SimpleTokenizer)Execution.context().languageanalysis().getTokenizer(Execution.context().language ());
      
      if (toker == null) 
         throw new Exception ("Failed to get SimpleTokenizer for language = " + Execution.context().language ());
      
      int iterator = 1;
      // An optional second argument repeats tokenizing for timing; an unparseable value falls back
      // to one run, and with more than two arguments the count is ignored.
      if (args.length == 2){
          try{
              iterator = Integer.parseInt (args [1]);
          }
          catch (Exception ex){
              System.out.println ("Unable to parse " + args [1] + " as an iterator. Iterating 1 time.");
              iterator = 1;
          }
      }
      
      System.out.println ("Discovered tokens for " + args [0] + " " + iterator + " time(s).");
      
      String[][] tokens = null;
      long start = System.currentTimeMillis (); 
      for (int j = 0; j < iterator; j++)
        tokens = toker.tokenizeWithSep(args [0]);
      long end = System.currentTimeMillis ();
      
      System.out.println ("Time = " + (end-start)  +  " ms.");
      // Prints the tokens, then their separators, from the last run.
      System.out.println (Containers.stringify (tokens[0]));
      System.out.println (Containers.stringify (tokens[1]));   
  }
}

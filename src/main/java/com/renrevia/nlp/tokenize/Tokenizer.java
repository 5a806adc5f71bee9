package com.renrevia.nlp.tokenize;

import com.renrevia.nlp.Sentence;

/**
General tokenizer interface. Tokenizes and restores strings. 

Look at the SimpleTokenizer for an example implementation. 
*/

public interface Tokenizer  
{
   /*
   * Implementing class should insure that during tokenization, 
   *  punctuation should be detected and returned. Returned punctuation must
   *  stay as individual tokens!  
   */
  public String[] tokenize (String sentence) throws TokenizerException; 
  
  /**
   * Tokenize a sentence. The implementor should add the tokens and their inter-token separators, if
   * any, to the sentence object (@see Sentence#setTokens, @see Sentence#setSeparators).
   * 
   * @param aSentence -
   *            Sentence object to be tokenized.
   * @exception TokenizerException -
   *                A tokenizer exception.
   */
  public void tokenize(Sentence aSentence) throws TokenizerException;
  
  /** 
   Given a list of tokens, from position 'startTokenPosn' to 'endTokenPosn', such that
   startTokenPosn <= endTokenPosn.

   @param	tokens Array of tokens comprising a sentence
   @param	answer Stringbuffer into which the tokens are appended
   @param	startTokenPosn The zero-based start index into tokens
   @param	endTokenPosn The zero-based end index into tokens

   @returns the tokens as a String
   */
   public String stringify(String[] tokens, StringBuffer answer, 
                           int startTokenPosn, int endTokenPosn);

   /**
   Given a list of tokens, aggregate them together by intuiting how they were placed together. 

   @param  		tokens Array of tokens comprising a sentence
   @returns 	the tokens as a String, separated by spaces if no punctuation
  */
  public String stringify (String[] tokens);

  /**
   * Appends one token to buf and returns the same buffer, so calls can be chained.
   */
  public StringBuffer stringify (String token, StringBuffer buf);
}

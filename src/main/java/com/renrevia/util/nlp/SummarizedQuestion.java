/*
 * Holds only an empty constructor and an empty main method.
 */
package com.renrevia.util.nlp;

public class SummarizedQuestion
{
  public SummarizedQuestion() {}
  
  public static void main(String[] args) {}
}

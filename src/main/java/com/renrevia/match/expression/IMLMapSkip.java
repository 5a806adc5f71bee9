package com.renrevia.match.expression;

import com.renrevia.match.MatchException;

/**
 * Special object that signals the map procedure to skip building up
 * a compound operator.  Useful for chopping off entire subtrees, without
 * anything remaining in their place
 */
public class IMLMapSkip
  extends IMLExpression{
  private static final long serialVersionUID=8100L;

  /**
   * Shared instance; equals treats every IMLMapSkip as the same.
   */
  public static IMLMapSkip SKIP = new IMLMapSkip();

  public IMLExpression map(IMLExpression.Procedure proc)
  throws MatchException {
    return this;
  }

  /**
   * -1 matches no IMLExpressionType code.
   */
  public int getType(){
    return -1;
  }

  public int getMaxSize(int docLength){
    return 0;
  }

  public int getMinSize(int docLength){
    return 0;
  }

  public boolean equals(Object o){
    return o instanceof IMLMapSkip;
  }
}

/*
 * Marker leaf that prints as END, spans zero size at both bounds and maps by handing itself,
 * unchanged, to the procedure.
 */
package com.renrevia.match.expression;

import com.renrevia.match.MatchException;

/**
 * End marker expression
 */
public class IMLEnd extends IMLExpression {
    private static final long serialVersionUID=8100L;

  static {
    new String("$Id: IMLEnd.java 42649 2012-06-18 16:26:55Z builder@build.example $");
  }
  
  public String toString() {
    return "END";
  }

  public IMLExpression map(IMLExpression.Procedure proc) throws MatchException {
    return proc.execute(this);
  }

  /**
   * Any IMLEnd equals any other, and the collection ID is ignored.
   */
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    return (other instanceof IMLEnd);
  }

  public int getType() {
    return IMLExpressionType.END;
  }

  public int getMinSize(int docConvert) {
    return 0;
  }

  public int getMaxSize(int docConvert) {
    return 0;
  }

}

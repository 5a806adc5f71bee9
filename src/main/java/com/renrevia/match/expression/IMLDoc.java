package com.renrevia.match.expression;

import com.renrevia.match.MatchException;

import java.util.List;

/**
 * The DOC compound operator
 */
public class IMLDoc extends IMLCompoundExpression{
  private static final long serialVersionUID=8100L;

  /**
   * Public constructor
   */
  public IMLDoc(List l) {
    // A document's size depends on docLength, so caching must stay off.
    super(Operator.DOC, l);
    staticSize = false;
  }

  public int getType() {
    return IMLExpressionType.DOC;
  }

  /**
   * Map the sub expressions, and return a copy of this compound expression
   * with the sub expressions mapped.
   */
  public IMLExpression map(IMLExpression.Procedure proc) throws MatchException {
    List subs = mapSubExpressions(proc);
    if (subs == null) {
      return null;
    }
    IMLExpression iml = new IMLDoc(subs);
    if (variable != null) {
      iml.setVar(variable);
    }
    return proc.execute(iml);
  }

  /**
   * Constant, representing a document is always the same length.
   */
  public int getMinSize(int docLength) {
     return docLength;
  }

  /**
   * Constant, representing a document is always the same length.
   */
  public int getMaxSize(int docLength) {
    return docLength;
  }

  /**
   * DOC ignores child order in both hashing and equality.
   */
  public int rehash() {
    hashCode = rehashOrderIndependent();
    return hashCode;
  }

  public boolean equals(Object other) {
    return equalsOrderIndependent(other);
  }


}

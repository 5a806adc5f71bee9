/*
 * Compound node for the FACET operator, normally holding one word form built from a string. Its
 * size is never static, its hash and equality ignore child order, and map builds a new facet from
 * the mapped children, keeping the variable.
 */
package com.renrevia.match.expression;

import com.renrevia.match.MatchException;

import java.util.ArrayList;
import java.util.List;

public class IMLFacet extends IMLCompoundExpression {
  private static final long serialVersionUID = 8100L;

  public IMLFacet(List l) {
    super(Operator.FACET, l);
    staticSize = false;
  }

  public IMLFacet(String s) {
    this(getList(s));
  }

  /**
   * A MatchException from IMLWordForm is printed and swallowed, and the list is returned empty.
   */
  private static List getList(String s) {
    ArrayList l = new ArrayList(1);
    try {
      l.add(new IMLWordForm(s));
    } catch (MatchException e) {
      e.printStackTrace();
    }

    return l;
  }

  @Override
  public int getType() {
    return IMLExpressionType.FACET;
  }

  @Override
  public IMLExpression map(Procedure proc) throws MatchException {
    List subs = mapSubExpressions(proc);
    if (subs == null) {
      return null;
    }
    IMLExpression iml = new IMLFacet(subs);
    if (variable != null) {
      iml.setVar(variable);
    }
    return proc.execute(iml);
  }

  /**
   * Gets the single entry value of this facet
   * 
   * @return entry value of facet
   */
  public String getEntry() {
    // Child 0 is cast to IMLWordForm, and the method returns null only when getValue throws a
    // MatchException.
    IMLWordForm wf;

    try {
      wf = (IMLWordForm) getSubExpression(0);
      return wf.getValue();
    } catch (MatchException e) {
      return null;
    }
  }

  public int rehash() {
    hashCode = rehashOrderIndependent();
    return hashCode;
  }

  public boolean equals(Object other) {
    return equalsOrderIndependent(other);
  }

}

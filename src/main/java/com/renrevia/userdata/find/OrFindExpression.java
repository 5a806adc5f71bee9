/*
 * Combines sub-expressions with a logical or. An object matches if any sub-expression matches;
 * they are checked in list order and checking stops at the first match, so an empty list matches
 * nothing.
 */
package com.renrevia.userdata.find;

import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.UserDataObject;

import java.util.List;

public class OrFindExpression extends CompoundFindExpression {

  static {
    new String(
      "$Id: OrFindExpression.java 42649 2012-06-18 16:26:55Z developer@corp.example $");
  }

  public OrFindExpression(List subExpressions) {
    super(subExpressions);
  }

  public OrFindExpression() {
    super();
  }

  public boolean matches(UserDataObject o) throws UserDataException {
    for (int i = 0; i < _subExpressions.size(); ++i) {
      FindExpression e =
      (FindExpression) _subExpressions.get(i);

      if (e.matches(o)) return true;
    }

    return false;
  }

  protected String getSymbol() {
    return "or";
  }
}

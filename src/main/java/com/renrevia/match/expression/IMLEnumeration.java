/*
 * Wraps one expression with a minimum and a maximum repeat count. The constructor copies the
 * child's assignment and static-size flags and caches a hash over both counts and the child. map
 * rebuilds the wrapper around the mapped child, while the size bounds scale with the counts. A
 * minimum of zero makes the child optional: it then adds nothing to the required or at-least-once
 * sets, and in mapSubExpressions it may map to null without failing its parent.
 */
package com.renrevia.match.expression;

import com.renrevia.match.MatchException;
import com.renrevia.util.HashUtil;

import java.util.Set;

/**
 * Logical enumeration operator.
 */
public class  IMLEnumeration extends IMLExpression {

  private static final long serialVersionUID=8100L;
  int minOccurences;
  int maxOccurences;
  IMLExpression expr;

  static {
    new String("$Id: IMLEnumeration.java 42649 2012-06-18 16:26:55Z builder@build.example $");
  }

  public IMLEnumeration(int min, int max, IMLExpression e) {
    this.minOccurences = min;
    this.maxOccurences = max;
    this.expr = e;
    if (e.containsAssignment) {
      containsAssignment = true;
    }
    if (!e.staticSize){
      staticSize = false;
    }
    rehash();
  }

  public int getNodeCount() {
    return 1 + expr.getNodeCount();
  }

  public void setCollectionID(int collectionID) {
    super.setCollectionID(collectionID);
    expr.setCollectionID(collectionID);
  }

  /**
   * Pre-order: this node runs before its child, the reverse of the compound order.
   */
  public void forEach(IMLExpression.Procedure proc) throws MatchException {
    proc.execute(this);
    expr.forEach(proc);
  }

  public IMLExpression map(IMLExpression.Procedure proc) throws MatchException {
    IMLExpression sub = expr.map(proc);
    if (sub == null) {
      return null;
    }
    // The variable is set on the new enumeration before the procedure runs on it, as in the
    // compound classes.
    IMLExpression iml = new IMLEnumeration(minOccurences, maxOccurences, sub);
    if (variable != null) {
      iml.setVar(variable);
    }
    return proc.execute(iml);
  }

  /**
   * The child's current hashCode is folded in, so setExpression leaves this cached hash unchanged.
   */
  public int rehash() {
    int hash = super.rehash();
    hash = HashUtil.hashOrderDependent(hash, minOccurences);
    hash = HashUtil.hashOrderDependent(hash, maxOccurences);
    hash = HashUtil.hash(hash, expr.hashCode());
    hashCode = hash;
    return hash;
  }

  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (other instanceof IMLEnumeration) {
      IMLEnumeration e = (IMLEnumeration) other;
      return (collectionID == e.collectionID)
          && minOccurences == e.minOccurences
          && maxOccurences == e.maxOccurences && this.expr.equals(e.expr);
    } else {
      return false;
    }
  }

  public int getType() {
    return IMLExpressionType.ENUMERATION;
  }

  public IMLExpression getExpression() {
    return expr;
  }

  public void setExpression(IMLExpression expr) {
    this.expr = expr;
  }

  public int getMinOccurences() {
    return this.minOccurences;
  }

  public int getMaxOccurences() {
    return this.maxOccurences;
  }

  void getRequired(Set set) {
    if (this.getMinOccurences() > 0) {
      this.expr.getRequired(set);
    }
  }

  void getAtLeastOnes(Set set, boolean isOr) {
    if (minOccurences > 0) {
      expr.getAtLeastOnes(set, isOr);
    }
  }

  public int getMinSize(int docLength) {
    if(minSize == -1 || !staticSize){
      // The result is the inner minimum times minOccurences, for example 2 times 3 gives 6, and a
      // minimum count of zero gives 0.
      minSize = expr.getMinSize(docLength) * minOccurences;
    }
    return minSize;
  }

  public int getMaxSize(int docLength) {
    if(maxSize == -1 || !staticSize){
      // Unbounded stays unbounded; otherwise inner max times max count, capped at unbounded when
      // the product exceeds the int range.
      if (expr.getMaxSize(docLength) == Integer.MAX_VALUE) {
        maxSize = Integer.MAX_VALUE;
      } else {
        // For example, an inner maximum of 4 with 3 occurrences gives 12, while 2 with
        // Integer.MAX_VALUE occurrences is capped at Integer.MAX_VALUE.
        maxSize = (int) Math.min((long) expr.getMaxSize(docLength) * maxOccurences, Integer.MAX_VALUE);
      }
    }
    return maxSize;
  }

  /**
   * A zero minimum and an unbounded maximum are left blank: counts 0 to unbounded print "x(-)",
   * and 1 to 3 print "x(1-3)".
   */
  public String toString() {
    String min = "";
    if (minOccurences != 0) {
      min = minOccurences + "";
    }
    String max = "";
    if (maxOccurences != Integer.MAX_VALUE) {
      max = maxOccurences + "";
    }
    return expr + "(" + min + "-" + max + ")";
  }
  
  public String nodeString() {
	  return "ENUM(" + minOccurences + ", " + maxOccurences + ")";
  }
}

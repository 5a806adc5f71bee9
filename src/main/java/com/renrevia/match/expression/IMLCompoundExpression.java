/*
 * Base class for expression-tree nodes that hold an operator and an ordered list of child
 * expressions. The constructor derives the assignment and static-size flags from the children and
 * caches a hash. The other methods then walk the children recursively to count nodes, compute size
 * bounds, collect required labels, spread collection IDs and print the tree. mapSubExpressions is
 * the step that subclasses' map methods use to rebuild a tree: it maps each child and can collapse
 * the result to null or to a skip marker. Hash and equality use the collection ID, the operator
 * and the children in order; subclasses can switch to the order-independent variants instead.
 */
package com.renrevia.match.expression;

import com.renrevia.match.MatchException;
import com.renrevia.util.HashUtil;
import com.renrevia.util.IQEnum;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * IML Expression class that can have sub-expressions.
 * Examples are the IS, NOT, DOC, SENTENCE and OR operators
 */
public abstract class IMLCompoundExpression extends IMLExpression {

  static {
    new String("$Id: IMLCompoundExpression.java 42649 2012-06-18 16:26:55Z builder@build.example $");
  }

  /**
   * Enumeration of the different types of IML compound operators
   */
  public static class Operator extends IQEnum {
      private static final long serialVersionUID=8100L;
    /** Helper method to create new IQEnum entries of this type */
    private static Operator add(String name){
      return (Operator)add(Operator.class, name);
    }

    /**
     * BEFORE and NEAR are the operators whose minimum size getMinSize adds up over the children,
     * and BEFORE is the only one whose maximum size getMaxSize accumulates.
     */
    public static final Operator BEFORE = add("");
    public static final Operator DISJUNCTION = add("OR");
    public static final Operator IS = add("IS");
    public static final Operator NOT = add("ISNT");
    public static final Operator WITHOUT = add("WITHOUT");
    public static final Operator DOC = add("DOC");
    public static final Operator SENT = add("SENT");
    public static final Operator PHRASE = add("PHRASE");
    public static final Operator SECTION = add("SECTION");
    public static final Operator NEAR = add("NEAR");
    public static final Operator OVERLAP = add("OVERLAP");
    public static final Operator NO_OVERLAP = add("NOOVERLAP");
    public static final Operator TITLE = add("TITLE");
    public static final Operator REFERENCE = add("REFERENCE");
    public static final Operator SUBTITLE = add("SUBTITLE");
    public static final Operator ATTRIBUTE = add("ATTRIBUTE");
    public static final Operator FACET = add("FACET");
    public static final Operator LOGICAL_OR = add("||");
    public static final Operator ENUMERATION_OR = add("||(x-y)");
  }

  /**
   * The list passed to the constructor is stored as it is, without a copy, so later changes to
   * that list show through here; elements are cast to IMLExpression on every access.
   */
  List subExpressions;
  /** Operator of this compound expression */
  Operator op;

  /**
   * A child with an assignment sets containsAssignment, and a non-static child clears staticSize;
   * null entries are skipped here. rehash runs last, after op and the list are set, and a
   * subclass's override runs here.
   */
  public IMLCompoundExpression(Operator op, List subExpressions) {
    this.subExpressions = subExpressions;
    this.op = op;
    for (int i = 0; i < subExpressions.size(); i++) {
      if (getSubExpression(i) != null) {
        if (getSubExpression(i).containsAssignment) {
          containsAssignment = true;
        }
        if (!getSubExpression(i).staticSize){
          staticSize = false;
        }
      }
    }
    rehash();
  }

  /**
   * @see com.renrevia.match.expression.IMLExpression#getNodeCount()
   */
  public int getNodeCount() {
    int count = super.getNodeCount();
    for (int i = 0; i < subExpressions.size(); i++) {
      count += ((IMLExpression) subExpressions.get(i)).getNodeCount();
    }
    return count;
  }

  public List mapSubExpressions(IMLExpression.Procedure proc) throws MatchException {
    return mapSubExpressions(proc, true);
  }

  /**
   * Each child is mapped in turn, and IMLMapSkip results are counted and dropped. With and set, a
   * null result aborts the whole mapping with null, unless the child is an enumeration whose
   * minimum is zero; without it, nulls are simply dropped. For example, children mapping to A,
   * SKIP and null with and false give [A].
   */
  public List mapSubExpressions(IMLExpression.Procedure proc, boolean and) throws MatchException {
    List list = new ArrayList();
    int skipCount = 0;
    for (int i = 0; i < size(); i++) {
      IMLExpression sub = getSubExpression(i);
      IMLExpression expr = sub.map(proc);
      if (expr instanceof IMLMapSkip) {
        skipCount++;
      } else {
        if (expr != null) {
          list.add(expr);
        } else if (and) {
          if (sub instanceof IMLEnumeration && ((IMLEnumeration)sub).getMinOccurences() == 0) {
            // an optional enumeration may map to nothing
          } else {
            return null;
          }
        }
      }
    }
    // Requiring skipCount above zero keeps a compound with no children from producing SKIP; three
    // children that all skip give [SKIP].
    if (skipCount > 0 && skipCount == size()) {
      list.add(IMLMapSkip.SKIP);
    }
    return list;
  }

  /**
   * This also holds when a single child mapped to SKIP, because that list is [SKIP] too.
   */
  protected boolean skipArgs(List args) {
    return args.size() == 1 && args.get(0) instanceof IMLMapSkip;
  }


  /**
   * Post-order: every child is visited before this node, unlike IMLEnumeration, which visits
   * itself first.
   */
  public void forEach(IMLExpression.Procedure proc) throws MatchException {
    for (int i = 0; i < size(); i++) {
      getSubExpression(i).forEach(proc);
    }
    proc.execute(this);
  }

  public int[] getMaxSizes(int maxSize) {
    int[] maxSizes = new int[subExpressions.size()];
    for (int i = 0; i < maxSizes.length; i++) {
      maxSizes[i] = ((IMLExpression) subExpressions.get(i)).getMaxSize(maxSize);
    }
    return maxSizes;
  }

  public int[] getMinSizes(int maxSize) {
    int[] minSizes = new int[subExpressions.size()];
    for (int i = 0; i < minSizes.length; i++) {
      minSizes[i] = ((IMLExpression) subExpressions.get(i)).getMinSize(maxSize);
    }
    return minSizes;
  }

  /**
   * The result is cached in hashCode, and setSubExpression and setSubExpressions do not refresh
   * it.
   */
  public int rehash() {
    int hash = super.rehash();
    hash = HashUtil.hash(hash, op);
    hash = HashUtil.hash(hash, subExpressions);
    hashCode = hash;
    return hash;
  }

  public int rehashOrderIndependent() {
    int hash = super.rehash();
    hash = HashUtil.hash(hash, op);
    hash = HashUtil.combine(hash, HashUtil.hashCodeOrderIndependent(subExpressions));
    hashCode = hash;
    return hash;
  }


  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (other instanceof IMLCompoundExpression) {
      IMLCompoundExpression e = (IMLCompoundExpression) other;
      return (this.collectionID == e.collectionID) && op.equals(e.op) && subExpressions.equals(e.subExpressions);
    } else {
      return false;
    }
  }

  /**
   * isEqualCollection compares the lists as multisets: [A,B,A] equals [A,A,B] but not [A,B,B].
   */
  public boolean equalsOrderIndependent(Object other){
    if(this == other){
      return true;
    }
    if(other instanceof IMLCompoundExpression){
      IMLCompoundExpression e = (IMLCompoundExpression)other;
      return (this.collectionID==e.collectionID) && op.equals(e.op) && CollectionUtils.isEqualCollection(subExpressions, e.subExpressions);
    }
    else{
      return false;
    }
  }

  public int getType() {
    return IMLExpressionType.COMPOUND;
  }

  /**
   * Should this compound expression be printed in a prefix format?
   */
  public boolean prefix() {
    return true;
  }

  public Operator getOperator() {
    return op;
  }

  public IMLExpression getSubExpression(int i) {
    return (IMLExpression) subExpressions.get(i);
  }

  /**
   * The call spreads recursively through the whole subtree; the null check allows this call while
   * subExpressions is unset.
   */
  public void setCollectionID(int id) {
    super.setCollectionID(id);
    if (subExpressions != null) {
      for (int i = 0; i < subExpressions.size(); i++) {
        IMLExpression sub = (IMLExpression) subExpressions.get(i);
        sub.setCollectionID(id);
      }
    }
  }

  /**
   * Used by subclasses to fix subexpressions, for example unbalanced trees
   */
  public void setSubExpression(int i, IMLExpression expr) {
    subExpressions.set(i, expr);
  }

  /**
   * Used by subclasses to fix subexpressions, for example unbalanced trees
   */
  public void setSubExpressions(List l) {
    // containsAssignment is recomputed: a variable on this node forces it true, and otherwise it
    // is true when any child has an assignment. staticSize is not recomputed here.
    subExpressions = l;
    if (this.variable != null) {
      containsAssignment = true;
      return;
    }
    containsAssignment = false;
    for (int i = 0; i < this.size(); i++) {
      if (this.getSubExpression(i).containsAssignment()) {
        containsAssignment = true;
        break;
      }
    }
  }

  public List getSubExpressions() {
    return subExpressions;
  }

  public int size() {
    return subExpressions.size();
  }

  public boolean isAssociative() {
    return true;
  }

  /**
   * An IMLOr node adds nothing; every other compound node collects from all of its children.
   */
  void getRequired(Set set) {
    if (!(this instanceof IMLOr)) {
      for (int i = 0; i < subExpressions.size(); i++) {
        getSubExpression(i).getRequired(set);
      }
    }
  }

  void getAtLeastOnes(Set set, boolean inOr) {
    for (int i = 0; i < subExpressions.size(); i++) {
      getSubExpression(i).getAtLeastOnes(set, inOr);
    }
  }

  /**
   * The cached minSize is reused only when it is set (not -1) and the size is static. For BEFORE
   * and NEAR, the children's minimums are added: 1 and 2 give 3. For other operators, the smallest
   * is taken: 1 and 2 give 1. With no children, the result stays Integer.MAX_VALUE.
   */
  public int getMinSize(int docLength) {
    if (minSize == -1 || !staticSize) {
      if (op == Operator.BEFORE || op == Operator.NEAR) {
        minSize = 0;
        for (Iterator i = subExpressions.iterator(); i.hasNext();) {
          IMLExpression expr = (IMLExpression) i.next();
          minSize += expr.getMinSize(docLength);
        }
      } else {
        minSize = Integer.MAX_VALUE;
        for (Iterator i = subExpressions.iterator(); i.hasNext();) {
          IMLExpression expr = (IMLExpression) i.next();
          minSize = Math.min(expr.getMinSize(docLength), minSize);
        }
      }
    }
    return minSize;
  }

  /**
   * For BEFORE, each child's maximum is added to the running total, so 2 then 3 give 5; for other
   * operators, the largest is kept, so 2 and 3 give 3. An unbounded child returns
   * Integer.MAX_VALUE at once, and no children give 0.
   */
  public int getMaxSize(int docLength) {
    if (maxSize == -1 || !staticSize) {
      maxSize = 0;
      for (int i = 0; i < size(); i++) {
        int newMaxSize = this.getSubExpression(i).getMaxSize(docLength);
        if (op == Operator.BEFORE) {
          if (newMaxSize != Integer.MAX_VALUE) {
            newMaxSize = newMaxSize + maxSize;
          }
        }
        maxSize = Math.max(maxSize, newMaxSize);
        if (maxSize == Integer.MAX_VALUE) {
          return maxSize;
        }
      }
    }
    return maxSize;
  }

  /**
   * Suffix appended to the operator name in the prefix form of
   * toString(); subclasses may override it to add a parameter.
   */
  protected String getNameSuffix() {
    return "";
  }

  /**
   * Get the normal text representation of an IML Expression.
   */
  public String toString() {
    // In prefix form, children x and y print as name, suffix and "(x,y)"; in infix form, for
    // example IS, they print as "(x IS y)". Both forms end with getSuffix().
    StringBuffer sb = new StringBuffer();
    if (prefix()) {
      sb.append(op.getName()).append(getNameSuffix()).append("(");
      if (size() > 0) {
        sb.append(getSubExpression(0));
        if (size() > 1) {
          for (int i = 1; i < size(); i++) {
            sb.append(",").append(getSubExpression(i));
          }
        }
      }
      sb.append(")");
      sb.append(getSuffix());
    } else {
      sb.append("(");
      if (size() > 0) {
        sb.append(getSubExpression(0));
        if (size() > 1) {
          for (int i = 1; i < size(); i++) {
            sb.append(" ").append(op.getName()).append(" ").append(getSubExpression(i));
          }
        }
      }
      sb.append(")");
      sb.append(getSuffix());
    }
    return sb.toString();
  }

  /**
   * Only the operator name is returned, without any children.
   */
  public String nodeString() {
	  return op.getName();
  }
}

package com.renrevia.content;

import com.renrevia.util.junit.RenreviaTestCase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A boolean expression over a document: the conditions (filter item, comparison value,
 * comparator) and nested <code>MinTerm</code>s of one term are joined by its operation, AND or OR.
 * An AND term without members is true, an OR term without members is false.
 */
public class MinTerm
{
  public static final int AND = 0;
  public static final int OR = 1;

  /**
   * AND by default, so a term with nothing added is true.
   */
  protected int operation = AND;
  protected List conditions = new ArrayList();
  protected List minTerms = new ArrayList();

  /** One comparison of a document value against a configured value. */
  protected static class Condition
  {
    DocumentFilterItem item;
    Object comparisonValue;
    ComparatorItem comparator;

    Condition(DocumentFilterItem item, Object comparisonValue, ComparatorItem comparator)
    {
      this.item = item;
      this.comparisonValue = comparisonValue;
      this.comparator = comparator;
    }

    /**
     * Compares as SimpleDocumentFilter does: a regex comparator finds the pattern in the value,
     * others use compareTo; a null value equals only a null comparison value.
     */
    boolean evaluate(Document doc) throws ContentStoreException
    {
      Comparable value = item.getValue(doc);
      // Stays Integer.MAX_VALUE when the pattern is not found, or when only one of value and
      // comparison value is null. The comparator then decides what a non-zero result means.
      int compare = Integer.MAX_VALUE;
      if (comparator.isRegexComparator()) {
        // A regex comparator needs a Pattern as comparison value. Anything else throws
        // ClassCastException, which the catch in execute does not take.
        Pattern p = (Pattern) comparisonValue;
        if (value != null && p.matcher(value.toString()).find()) {
          compare = 0;
        }
      }
      else if (value != null) {
        compare = value.compareTo(comparisonValue);
      }
      else if (comparisonValue == null) {
        compare = 0;
      }
      return comparator.evaluate(compare);
    }
  }

  public MinTerm()
  {
  }

  /**
   * Sets how the members of this term are joined.
   * @param operation AND or OR
   */
  public void addOperation(int operation)
  {
    // Only 0 and 1 are accepted; anything else leaves the operation unchanged.
    if (operation != AND && operation != OR) {
      throw new IllegalArgumentException("unknown operation " + operation);
    }
    this.operation = operation;
  }

  public void addCondition(DocumentFilterItem item, Object comparisonValue, ComparatorItem comparator)
  {
    conditions.add(new Condition(item, comparisonValue, comparator));
  }

  public void addMinTerm(MinTerm mt)
  {
    minTerms.add(mt);
  }

  /**
   * Evaluates the term for a document. A condition that cannot be evaluated counts as false.
   */
  public boolean execute(Document doc)
  {
    // Conditions are tried before nested terms. AND stops at the first false member, OR at the
    // first true one, so later members may never be evaluated.
    boolean and = (operation == AND);
    for (Iterator it = conditions.iterator(); it.hasNext();) {
      boolean rc;
      try {
        rc = ((Condition) it.next()).evaluate(doc);
      }
      catch (ContentStoreException ex) {
        // In an AND term a failing condition makes the term false; in an OR term the other members
        // still decide.
        rc = false;
      }
      if (and && !rc) {
        return false;
      }
      if (!and && rc) {
        return true;
      }
    }
    for (Iterator it = minTerms.iterator(); it.hasNext();) {
      boolean rc = ((MinTerm) it.next()).execute(doc);
      if (and && !rc) {
        return false;
      }
      if (!and && rc) {
        return true;
      }
    }
    // Reached when no member decided: true for AND, false for OR. Empty terms end here too.
    return and;
  }

  public static class Test extends RenreviaTestCase
  {
    public Test(String name)
    {
      super(name);
    }

    /** @return a term that is true for every document */
    public static MinTerm trueTerm()
    {
      MinTerm mt = new MinTerm();
      mt.addOperation(AND);
      return mt;
    }
  }
}

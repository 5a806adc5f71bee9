/*
 * Defines a comparison operator whose behaviour is reduced to flags for whether a negative, zero
 * or positive integer passes, plus a flag marking regex operators. add parses the operator text
 * once into these flags, and evaluate then decides by the sign of its argument alone. A nested
 * test checks every operator against all three signs.
 */
package com.renrevia.content;

import com.renrevia.util.IQEnum;
import com.renrevia.util.junit.RenreviaTestCase;

/**
 * Implements an enumerated value indicating a particular integer comparison
 * operator. Operators:
 * <ul>
 * <li>LT</li>
 * <li>LTE</li>
 * <li>GT</li>
 * <li>GTE</li>
 * </ul>
 */
public class ComparatorItem extends IQEnum 
{
	static
	{
		new String("$Id: ComparatorItem.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
	}

  /**
   * Rejects a null or empty operator with BAD_COMPARATOR_NULL before obtaining the instance. The
   * character checks below only ever turn flags on, and the exact-match cases after them can
   * override them.
   */
  public static ComparatorItem add(String name, String operator) throws ContentStoreException
  {
    if(operator == null || operator.length() == 0)
      throw new ContentStoreException("BAD_COMPARATOR_NULL", new Object[] {name, operator});
    ComparatorItem rc = (ComparatorItem)add(ComparatorItem.class, name);
    rc.operator = operator;
    // Characters are tested independently, so "<=" sets allowNegative and allowZero but not
    // allowPositive, giving evaluate(-1) and evaluate(0) true and evaluate(1) false.
    if(operator.indexOf(">") >= 0)
      rc.allowPositive = true;

    if(operator.indexOf("<") >= 0)
      rc.allowNegative = true;

    if(operator.indexOf("=") >= 0)
      rc.allowZero = true;
    // "!=" contains "=", which has just set allowZero, so this case must come after the character
    // checks to switch zero off again.
    if(operator.equals("!="))
    {
      rc.allowPositive = true;
      rc.allowNegative = true;
      rc.allowZero = false;
    }
    // Only zero passes, as with "=", and regexMatch is what isRegexComparator reports.
    if(operator.equals("~"))
		{
      rc.allowZero = true;
      rc.regexMatch = true;
    }
    // "!~" contains none of the tested characters, so every flag is still false here; this sets
    // the mirror image of "~", where any non-zero value passes.
    if(operator.equals("!~"))
    {
      rc.allowZero = false;
      rc.allowPositive = true;
      rc.allowNegative = true;
      rc.regexMatch = true;
    }
    return rc;
  }
  /**
   * For example, GTE built from ">=" gives false for -5 and true for 0 and 7.
   */
  public boolean evaluate(int value) throws ContentStoreException
  {
    boolean rc = false;
    if(value > 0)
      rc = allowPositive;
    else if(value < 0)
      rc = allowNegative;
    else
      rc = allowZero;
    return rc;
  }

  public boolean isRegexComparator()
  {
    return regexMatch;
  }
  public String getOperator()
  {
    return operator;
  }

  public String toString()
  {
    return super.toString() + "(" + name + "," + operator + ")";
  }

  /**
   * These start false and are set only in add.
   */
  protected String operator;
  protected boolean allowNegative;
  protected boolean allowPositive;
  protected boolean allowZero;
  protected boolean regexMatch;
  private static final long serialVersionUID = 8100L;
  public static class Test extends RenreviaTestCase
  {
    /**
     * Each getter calls add with a fixed name and operator, so the test exercises the same parsing
     * that the controller uses.
     */
    public static final ComparatorItem getLT() throws ContentStoreException
    {
      return add("LT", "<");
    }
    public static final ComparatorItem getLTE() throws ContentStoreException
    {
      return add("LTE", "<=");
    }
    public static final ComparatorItem getGT() throws ContentStoreException
    {
      return add("GT", ">");
    }
    public static final ComparatorItem getGTE() throws ContentStoreException
    {
      return add("GTE", ">=");
    }
    public static final ComparatorItem getEQ() throws ContentStoreException
    {
      return add("EQ", "=");
    }
    public static final ComparatorItem getNEQ() throws ContentStoreException
    {
      return add("NEQ", "!=");
    }
    public static final ComparatorItem getM() throws ContentStoreException
    {
      return add("MA", "~");
    }
    public static final ComparatorItem getNM() throws ContentStoreException
    {
      return add("NMA", "!~");
    }

    public Test(String name)
    {
      super(name);
    }

    public static void main(String args[])
      throws Exception
    {
      Test t = new Test("command line");
      t.testEvaluate();
      System.out.println("ok");
    }

    /**
     * A ContentStoreException from add becomes a test failure carrying its message.
     */
    public void testEvaluate()
    {
      try
      {
        ComparatorItem LT = getLT();
        ComparatorItem LTE = getLTE();
        ComparatorItem GT = getGT();
        ComparatorItem GTE = getGTE();
        ComparatorItem EQ = getEQ();
        ComparatorItem NEQ = getNEQ();
        ComparatorItem M = getM();
        ComparatorItem NM = getNM();
        assertTrue(LT.evaluate(-1));
        assertTrue(!LT.evaluate(0));
        assertTrue(!LT.evaluate(1));

        assertTrue(LTE.evaluate(-1));
        assertTrue(LTE.evaluate(0));
        assertTrue(!LTE.evaluate(1));

        assertTrue(!GT.evaluate(-1));
        assertTrue(!GT.evaluate(0));
        assertTrue(GT.evaluate(1));

        assertTrue(!GTE.evaluate(-1));
        assertTrue(GTE.evaluate(0));
        assertTrue(GTE.evaluate(1));

        assertTrue(!EQ.evaluate(-1));
        assertTrue(EQ.evaluate(0));
        assertTrue(!EQ.evaluate(1));

        assertTrue(NEQ.evaluate(-1));
        assertTrue(!NEQ.evaluate(0));
        assertTrue(NEQ.evaluate(1));

        assertTrue(!M.evaluate(-1));
        assertTrue(M.evaluate(0));
        assertTrue(!M.evaluate(1));

        assertTrue(NM.evaluate(-1));
        assertTrue(!NM.evaluate(0));
        assertTrue(NM.evaluate(1));
      }
      catch(ContentStoreException ex)
      {
        ex.printStackTrace();
        fail("comparison failed: " + ex.getMessage());
      }
    }
  }
}

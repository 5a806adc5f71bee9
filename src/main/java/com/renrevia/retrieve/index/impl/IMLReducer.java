package com.renrevia.retrieve.index.impl;

import com.renrevia.infra.Execution;
import com.renrevia.match.MatchException;
import com.renrevia.match.expression.IMLCompoundExpression;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.match.expression.IMLExpressionType;
import com.renrevia.match.expression.IMLNot;
import com.renrevia.match.expression.IMLOr;
import com.renrevia.match.expression.IMLParseException;
import com.renrevia.util.i18n.Language;

import gnu.trove.THashSet;
import gnu.trove.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class IMLReducer {


  /**
   * Reduces a list of IML expressions by removing redundant terms.  In cases
   * where the list can be reduced to nothing, the empty string is returned for that
   * expression.  If any expression cannot be parsed, the given list is returned unchanged.
   * 
   * @param exprs expressions as strings
   * @param lang language used to parse the expressions
   * @return reduced expressions as strings
   */
  public static List reduceUnparsed(List exprs, Language lang) {
    List list = new ArrayList(exprs.size());
    for (int i = 0; i<exprs.size(); i++) {
      String s = (String) exprs.get(i);
      try {
        list.add(IMLExpression.fromString(s, lang));
      } catch (IMLParseException e) {
        return exprs;
      }
    }
    // All expressions are parsed before any reduction, so a parse failure returns the input list
    // untouched rather than a partly reduced one.
    list = reduce(list);
    for (int i = 0; i<list.size(); i++) {
      IMLExpression e = (IMLExpression) list.get(i);
      if (e == null)
        list.set(i, "");
      else 
        list.set(i, e.toString());
    }
    return list;
  }

  /**
   * Optimizes a list of expression by removing duplicate terms.
   * 
   * @param exprs expressions to reduce
   * @return reduced expressions, null where an expression was fully redundant
   */
  public static List reduce(List exprs) {
    ArrayList answers = new ArrayList();
    TIntObjectHashMap removable = new TIntObjectHashMap();
    for (int i = 0; i<exprs.size(); i++) {
      IMLExpression expr = (IMLExpression) exprs.get(i);
      // Each expression is reduced only against terms gathered from the expressions before it, so
      // the first one is never shortened and order decides which duplicate survives.
      expr = reduce(expr, removable, -1);
      // Terms are collected from the reduced form, so whatever was dropped here cannot in turn
      // remove terms from later expressions.
      getRemovables(expr, removable, -1);

      if (expr != null)
        try {
          // A clean failure keeps the reduced but uncleaned expression instead of dropping it.
          expr = expr.clean();
        } catch (MatchException e) {
          
        }
      // A null entry is added for a fully redundant expression, so the output stays index-aligned
      // with the input.
      answers.add(expr);
    }
    
    Execution.context().log().event(4, "INDEX_SC_REDUCTION", exprs, answers);
    return answers;
  }
  
  // Expression types 20-26 open their own context
  private static int getContext(IMLExpression expr) {
    switch (expr.getType()) {
    case IMLExpressionType.DOC:
    case IMLExpressionType.REFERENCE:
    case IMLExpressionType.PHRASE:
    case IMLExpressionType.SENTENCE:
    case IMLExpressionType.SUBTITLE:
    case IMLExpressionType.TITLE:
    case IMLExpressionType.SECTION:
      return expr.getType();
      
    default:
      return -1;
    }
  }
  
  /**
   * Removes redundant terms from a given expression.
   * 
   * @param expr expression from which terms are removed
   * @param removableMap removable expressions per context
   * @param context expression context from which expr comes from
   *  
   * @return reduced query, null if all terms in the query were redundant
   */
  private static IMLExpression reduce(IMLExpression expr, TIntObjectHashMap removableMap, int context) {
    Set removable = (Set) removableMap.get(context);
    // With nothing collected for this context, such as on the first expression, the expression is
    // returned as is.
    if (expr == null|| removable == null || removable.size() == 0)
      return expr;
    
    // If the given term is redundant, don't include it in the returned expression.
    if (removable.contains(expr))
      return null;

      
    switch (expr.getType()) {  
      // Type 14 is reduced within the enclosing context
    case IMLExpressionType.IS:
    case IMLExpressionType.DOC:
    case IMLExpressionType.REFERENCE:
    case IMLExpressionType.PHRASE:
    case IMLExpressionType.SENTENCE:
    case IMLExpressionType.SUBTITLE:
    case IMLExpressionType.TITLE:
    case IMLExpressionType.SECTION:
      {
        // Types 20-26 reduce their children against their own context, so a term seen at top level
        // does not remove the same term inside, e.g. "a" leaves "TITLE(a)" intact.
        int localContext = getContext(expr);
        if (expr.getType() == IMLExpressionType.IS)
          localContext = context;
        
        // Evaluate all the sub expressions of compound expressions
        IMLCompoundExpression comp = (IMLCompoundExpression) expr;
        ArrayList list = new ArrayList();
        for (int i = 0; i<comp.size(); i++) {
          IMLExpression e = reduce(comp.getSubExpression(i), removableMap, localContext);
          // Losing any child means the whole compound is covered by an earlier term, so the parent
          // is dropped.
          if (e == null)
            return null; // Compound expressions are not nullable
          list.add(e);
        }
        comp.setSubExpressions(list);
        comp.rehash(); // Rerun on compound expression brick 
        return comp;
      }
      
    case IMLExpressionType.NOT:
      IMLNot not = (IMLNot) expr;
      // Only the required part is reduced; the excluded part is left alone.
      IMLExpression req = reduce(not.getRequiredExpression(), removableMap, context);
      if (req == null)
        return null;
      not.setRequiredExpression(req);
      not.rehash();
      return not;
    
    case IMLExpressionType.OR:
      IMLCompoundExpression comp2 = (IMLCompoundExpression) expr;
      ArrayList list2 = new ArrayList();
      for (int i = 0; i<comp2.size(); i++) {
        IMLExpression e = reduce(comp2.getSubExpression(i), removableMap, context);
        // Only children that survive are kept; the OR as a whole is covered only if every child
        // was redundant, e.g. "a OR b" before "(a OR c) IS d" reduces it to "c IS d".
        if (e != null)
          list2.add(e);
      }
      if (list2.size() == 0)
        return null;
      else {
        // The hash code must be recomputed after the sub expressions change
        comp2.setSubExpressions(list2);
        comp2.rehash();
      }
      return comp2;
          
    
    default:
      return expr;
    }
  }
  
  /**
   * Recursively calculates the set of redundant terms in a query.
   * 
   * @param expr expression to optimize
   * @param removableMap removable expressions per context, into which removables are added
   * @param context expression context from which expr comes from
   */
  private static void getRemovables(IMLExpression expr, TIntObjectHashMap removableMap, int context) {
    if (expr == null)
      return;
    
    Set removable = (Set) removableMap.get(context);
    // The set for a context is created on first use, so later reduce calls see it as present.
    if (removable == null)  {
      removable = new THashSet();
      removableMap.put(context, removable);
    }
    
    int localContext = getContext(expr);
    // The expression itself is always removable, whatever its type.
    removable.add(expr);
    if (expr.getType() == IMLExpressionType.OR) {
      IMLOr or = (IMLOr) expr; 
      for (int i = 0; i<or.size(); i++) {
        // OR children stay in the parent's context, so each alternative alone also counts as
        // covered, e.g. "a OR b" makes a later "a" redundant.
        getRemovables(or.getSubExpression(i), removableMap, context);
      }
    }
    else if (localContext != -1) {
      IMLCompoundExpression comp = (IMLCompoundExpression) expr;
      // Only a single-child context expression passes its child into its own context; with more
      // children none is collected.
      if (comp.size() == 1)
        getRemovables(comp.getSubExpression(0), removableMap, localContext);
    }
  }
  

  static public void main(String[] args) throws Exception {
    List tests = new ArrayList();
    tests.add(new String[][] {{"a OR b", "a"}, {"a OR b", ""}});
    tests.add(new String[][] {{"a OR b", "x OR (b IS c)"}, {"a OR b", "x"}});
    tests.add(new String[][] {{"a OR b", "(a OR b) IS c"}, {"a OR b", ""}});
    tests.add(new String[][] {{"c", "(a OR b) IS c"}, {"c", ""}});
    tests.add(new String[][] {{"a OR b", "(a OR c) IS d"}, {"a OR b", "c IS d"}});
    tests.add(new String[][] {{"a OR b", "(a OR b) IS c", "(c IS b) OR a" }, {"a OR b", "", ""}});
    tests.add(new String[][] {{"a", "TITLE(a)"}, {"a", "TITLE(a)"}});
    tests.add(new String[][] {{"TITLE(a)", "TITLE(a OR b)"}, {"TITLE(a)", "TITLE(b)"}});
    tests.add(new String[][] {{"TITLE(a) OR TITLE(b)", "TITLE(a OR b)"}, {"TITLE(a) OR TITLE(b)", ""}});
    tests.add(new String[][] {{"TITLE(a) IS TITLE(b)", "TITLE(a OR b)"}, {"TITLE(a) IS TITLE(b)", "TITLE(a OR b)"}});
    tests.add(new String[][] {{"TITLE(a OR b)", "TITLE(a OR b)"}, {"TITLE(a OR b)", ""}});
    tests.add(new String[][] {{"DOC(a)", "DOC(a) IS DOC(b)"}, {"DOC(a)", ""}});
    tests.add(new String[][] {{"DOC(a)", "DOC(a, b)"}, {"DOC(a)", ""}});
    tests.add(new String[][] {{"DOC(a)", "TITLE(a)"}, {"DOC(a)", "TITLE(a)"}});
    tests.add(new String[][] {{"DOC(a) OR TITLE(a OR b)", "TITLE(a)"}, {"DOC(a) OR TITLE(a OR b)", ""}});

    tests.add(new String[][] {{"DOC(a) OR b OR SENT(c)", "d OR SENT(c IS x)"}, {"DOC(a) OR b OR SENT(c)", "d"}});
    tests.add(new String[][] {{"DOC(a) OR b OR SENT(c)", "DOC(a, d) OR d OR SENT(b OR c)", "d OR SENT(c IS x)"}, {"DOC(a) OR b OR SENT(c)", "d OR SENT(b)", ""}});

    for (int i = 0; i<tests.size(); i++) {
      String[][] data = (String[][]) tests.get(i);
      List exprs = Arrays.asList(data[0]);
      List results = IMLReducer.reduceUnparsed(exprs, Execution.context().language());
      boolean ok = true;
      // An empty string on either side counts as a match only when both are empty.
      for (int j = 0; j<results.size(); j++) {
        String a = (String) results.get(j);
        String b = data[1][j];
        if (a.equals("") || b.equals("")) {
          if ( !(a.equals("") && b.equals("")) ) {
            ok = false;
            break;
          }
        }
        else if (!IMLExpression.fromString(a).equals(IMLExpression.fromString(b, null, false))) {
          ok = false;
          break;
        }
      }
      
      if (!ok) {
        System.out.println();
        System.out.println("__Error__");
        System.out.println("Exprs  : " + exprs);
        System.out.println("Yields : " + results);
        System.out.println("Correct: " + Arrays.asList(data[1]));
      }
    }
  }
}

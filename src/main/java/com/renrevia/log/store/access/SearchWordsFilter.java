/*
 * Turns a comma-separated word list into a filter that adds SQL LIKE conditions on the
 * search_words column. The constructor splits, trims and lowercases the tokens, and either takes
 * the operation from the op argument or from an optional leading marker token, which is then
 * dropped from the values. getValuesSQL then appends one condition per value to a caller's buffer,
 * joined by OR or AND depending on the operation.
 */
package com.renrevia.log.store.access;

import com.renrevia.log.store.LogStoreException;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class SearchWordsFilter extends CursorFilter
{
   /**
    * These codes double as indexes into AVAILABLE_OPERATIONS, so getOperation and
    * setOperation(String) rely on the two staying in the same order.
    */
   public final static int CONTAINS_ANY = 0;
   public final static int CONTAINS_NONE = 1;
   public final static int CONTAINS_ALL = 2;
   public final static String[] AVAILABLE_OPERATIONS =
   {
      "Contains any",
      "Contains none",
      "Contains all" };

   static
   {
      new String("$Id: SearchWordsFilter.java 42649 2012-06-18 16:26:55Z build.user@corp.example $");
   }

   int set_id = -1;
   String[] values;
   ArrayList valueList = new ArrayList();
   int operation = CONTAINS_ANY;
   String valuesAsString;

   public SearchWordsFilter(String inValues)
   {
      this(inValues, null);
   }

   public SearchWordsFilter(String inValues, String op)
   {

      // Blank tokens are skipped, so "a,,b" yields two values.
      StringTokenizer st = new StringTokenizer(inValues, ",");
      while (st.hasMoreElements())
      {
         String token = st.nextToken();
         if (!token.trim().equals(""))
            valueList.add(token.trim().toLowerCase().replaceAll("%", "\\%"));
      }

      String firstOne = null;
      int startIndex = 0;
      // Markers are compared after trim and lowercase, so "*A" also selects CONTAINS_ALL; when op
      // is given, a "*" token stays as an ordinary value.
      if (op == null)
      {
         // a leading "*", "!*" or "*a" token selects the operation
         firstOne = (String) valueList.get(0);

         if (firstOne.equals("*"))
         {
            operation = CONTAINS_ANY;
            startIndex = 1;
         }
         if (firstOne.equals("!*"))
         {
            operation = CONTAINS_NONE;
            startIndex = 1;
         }

         if (firstOne.equals("*a"))
         {
            operation = CONTAINS_ALL;
            startIndex = 1;
         }
      }
      else
      {
         setOperation(op);
      }

      valuesAsString = inValues;
      // startIndex is 1 only when a marker was consumed, so the marker never reaches values.
      values = new String[valueList.size() - startIndex];
      for (int i = startIndex; i < valueList.size(); i++)
         values[i - startIndex] = (String) valueList.get(i);

      // This fires when the input held only a marker, for example "!*".
      if (values == null || values.length == 0)
         throw new LogStoreException("Key Values Filter can not have empty Value");

      // With a marker, the stored string is rebuilt from the cleaned values, so "*a, Foo ,bar"
      // becomes "foo,bar"; without one, the raw input is kept.
      if (startIndex > 0)
      {
         valuesAsString = "";

         for (int i = 0; i < values.length - 1; i++)
         {
            valuesAsString += values[i] + ",";
         }
         valuesAsString += values[values.length - 1];
      }
   }

   protected String getValuesAsString()
   {
      return valuesAsString;
   }

   protected String getOperation()
   {
      return AVAILABLE_OPERATIONS[operation];
   }

   /**
    * Matching ignores case, and a name matching no entry leaves CONTAINS_ANY.
    */
   public void setOperation(String op)
   {
      operation = CONTAINS_ANY;
      for (int i = 0; i < AVAILABLE_OPERATIONS.length; i++)
         if (op.equalsIgnoreCase(AVAILABLE_OPERATIONS[i]))
            setOperation(i);
   }

   public void setOperation(int op)
   {
      operation = op;
   }

   protected int getRestriction(EventCursorContext context)
   {
      return -1;
   }

   // doubles single quotes so a value cannot end the SQL string literal
   private static String sqlLiteral(String value)
   {
      return value.replace("'", "''");
   }

   /**
    * When first is false, every value gets the joining keyword, so the terms continue a group
    * opened by an earlier call; only a call with last true closes it. With values a and b and both
    * flags true: " AND ( search_words LIKE '%a%' OR search_words LIKE '%b%' )".
    */
   private void geContainsAnySql(StringBuffer sb, boolean first, boolean last)
   {
      if (first)
         sb.append(" AND (");

      for (int i = 0; i < values.length; i++)
         if (first && i == 0)
            sb.append(" search_words LIKE '%").append(sqlLiteral(values[i])).append("%'");
         else
            sb.append(" OR search_words LIKE '%").append(sqlLiteral(values[i])).append("%'");


      if (last)
         sb.append(" )");
   }

   private void geContainsAllSql(StringBuffer sb, boolean first, boolean last)
   {
      if (first)
         sb.append(" AND (");

      for (int i = 0; i < values.length; i++)
         if (first && i == 0)
            sb.append(" search_words LIKE '%").append(sqlLiteral(values[i])).append("%'");
         else
            sb.append(" AND search_words LIKE '%").append(sqlLiteral(values[i])).append("%'");


      if (last)
         sb.append(" )");
   }

   /**
    * Joined with AND, so a row matches only if it contains none of the words.
    */
   private void getContainsNoneSql(StringBuffer sb, boolean first, boolean last)
   {
      if (first)
         sb.append(" AND (");

      for (int i = 0; i < values.length; i++)
         if (first && i == 0)
            sb.append(" search_words NOT LIKE '%").append(sqlLiteral(values[i])).append("%'");
         else
            sb.append(" AND search_words NOT LIKE '%").append(sqlLiteral(values[i])).append("%'");


      if (last)
         sb.append(" )");
   }

   /**
    * The SQL is written into sb, and the return value is always null.
    */
   public String getValuesSQL(StringBuffer sb, boolean first, boolean last)
   {
      switch (operation)
      {
         case CONTAINS_ANY:
            geContainsAnySql(sb, first, last);
            break;
         case CONTAINS_ALL:
            geContainsAllSql(sb, first, last);
            break;
         case CONTAINS_NONE:
            getContainsNoneSql(sb, first, last);
            break;
         default:
            throw new LogStoreException("unknown Search Words Operation " + operation);
      }
      return null;
   }
}

/*
 * Defines search operators that decide whether a stored data value satisfies a test value and,
 * where possible, give a matching SQL operator. Most operators are constants built as anonymous
 * subclasses of this class. Callers check the raw test value with isValid, convert it once with
 * convertTestValue, and then pass the converted value to matches for each data value. Several
 * matches methods depend on that conversion: lowercased strings, day-truncated dates, compiled
 * Patterns or lowercased sets. dbValue shapes the raw value for a SQL query, and
 * COLLECTION_CONTAINS lifts any operator to collection-valued data.
 */
package com.renrevia.userdata.find;

import gnu.trove.THashSet;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

public abstract class Operator implements Serializable {

  private static final String __ident =
      "$Revision: 1.3.2.12 $";
  private String _name;
  private String _symbol;

  public static final Operator EQUALS =
      new Operator("Equals", "=") {

        // Strings match case-insensitively only because convertTestValue lowercases the test value
        // and the data string is lowercased here, so an unconverted mixed-case test string never
        // matches. Non-strings use equals, and null data never matches.
        public boolean matches(Object dataValue, Object testValue) {
          if (dataValue == null)
            return false;

          if (dataValue instanceof String)
            return ((String) dataValue).toLowerCase().equals(testValue);
          else
            return dataValue.equals(testValue);
        }

        public String toSQL() {
          return "=";
        }

        public boolean isValid(Object testValue) {
          return true;
        }

        @Override
        public Object convertTestValue(Object value) {
          if (value instanceof String)
            value = ((String) value).toLowerCase();

          return value;
        }
      };

  public static final Operator NOT_BLANK =
      new Operator("Not Blank", "not blank") {

        // Whitespace-only strings and empty collections count as blank, and any other non-null
        // value counts as present. The test value is ignored.
        public boolean matches(Object dataValue, Object testValue) {
          if (dataValue == null)
            return false;

          if (dataValue instanceof String)
            return ((String) dataValue).trim().length() > 0;

          else if (dataValue instanceof Collection)
            return ((Collection) dataValue).size() > 0;

          else
            return true;
        }

        // Returns null rather than an SQL operator, like every other operator here whose toSQL
        // returns null.
        public String toSQL() {
          return null;
        }

        public boolean isValid(Object testValue) {
          return true;
        }
      };

  public static final Operator DATE_ON =
      new Operator("Date_On", "on") {

        public boolean matches(Object dataValue, Object testValue) {
          if (dataValue == null)
            return false;

          // The data value goes through the same truncation as the test value, so two times on the
          // same calendar day compare equal.
          return convertTestValue(dataValue).equals(testValue);
        }

        public String toSQL() {
          return null;
        }

        public boolean isValid(Object testValue) {
          return testValue instanceof java.util.Date;
        }

        @Override
        public Object convertTestValue(Object value) {
          // Truncates to midnight in the default time zone. clear() wipes every field, including
          // milliseconds, before the day fields are set back, so 14:30:15.250 on a given day
          // becomes 00:00:00.000 of that day. A non-Date value fails the cast.
          Calendar c = Calendar.getInstance();
          c.setTime((Date) value);

          int yy = c.get(Calendar.YEAR);
          int mm = c.get(Calendar.MONTH);
          int dd = c.get(Calendar.DATE);

          c.clear();
          c.set(yy, mm, dd, 0, 0, 0);
          return c.getTime();
        }
      };

  /**
   * Base for ordering operators: compareTo of the data value against the test value gives a sign,
   * the subclass's test turns that sign into the result, and toSQL returns the stored SQL text
   * unchanged.
   */
  public static abstract class COMPARABLE_OP extends Operator {

    String _sqlOp;

    COMPARABLE_OP(String desc, String op, String sqlOp) {
      super(desc, op);
      _sqlOp = sqlOp;
    }

    abstract boolean test(int comparison);

    public boolean matches(Object dataValue, Object testValue) {
      // Requires a non-null Comparable data value whose compareTo accepts the converted test
      // value. Unlike EQUALS, strings are compared case-sensitively here.
      int comparison = ((Comparable)dataValue).compareTo(testValue);
      return test(comparison);
    }

    public String toSQL() {
      return _sqlOp;
    }

    public boolean isValid(Object testValue) {
      return testValue instanceof Comparable;
    }
  };

  public static final Operator LESS_THAN =
      new COMPARABLE_OP ("LT", "<", "<") {

        boolean test(int comparison) {
          return comparison < 0;
        }
      };

    /**
     * The test value is truncated to midnight of its day, so only data times before that day
     * starts match, and times within the day do not.
     */
    public static final Operator DATE_BEFORE =
        new COMPARABLE_OP("BEFORE", "before", "<") {

          boolean test(int comparison) {
            return comparison < 0;
          }

          @Override
          public Object convertTestValue(Object value) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) value);

            int yy = c.get(Calendar.YEAR);
            int mm = c.get(Calendar.MONTH);
            int dd = c.get(Calendar.DATE);

            c.clear();
            c.set(yy, mm, dd, 0, 0, 0);

            return c.getTime();
          }
        };

    public static final Operator GREATER_THAN =
      new COMPARABLE_OP ("GT", ">", ">") {

        boolean test(int comparison) {
          return comparison > 0;
        }
      };

    /**
     * The test value is moved to the start of the following day, so times anywhere within the test
     * day are excluded. add(DATE, 1) rolls month and year, so the last day of a month advances to
     * the first of the next month.
     */
    public static final Operator DATE_AFTER =
        new COMPARABLE_OP("AFTER", "after", ">") {

          boolean test(int comparison) {
            return comparison > 0;
          }

          @Override
          public Object convertTestValue(Object value) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) value);

            int yy = c.get(Calendar.YEAR);
            int mm = c.get(Calendar.MONTH);
            int dd = c.get(Calendar.DATE);

            c.clear();
            c.set(yy, mm, dd, 0, 0, 0);
            c.add(Calendar.DATE, 1);

            return c.getTime();
          }
        };

    public static final Operator LESS_THAN_OR_EQUAL_TO =
      new COMPARABLE_OP ("LTE", "<=", "<=") {

        boolean test(int comparison) {
          return comparison <= 0;
        }
      };

    /**
     * "Before or on" is expressed as strictly before the start of the next day, which is why both
     * test and SQL use < rather than <=. A time late on the test day still matches.
     */
    public static final Operator DATE_BEFORE_OR_ON =
        new COMPARABLE_OP("BEFORE_OR_ON", "before or on", "<") {

          boolean test(int comparison) {
            return comparison < 0;
          }

          @Override
          public Object convertTestValue(Object value) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) value);

            int yy = c.get(Calendar.YEAR);
            int mm = c.get(Calendar.MONTH);
            int dd = c.get(Calendar.DATE);

            c.clear();
            c.set(yy, mm, dd, 0, 0, 0);
            c.add(Calendar.DATE, 1);

            return c.getTime();
          }
        };

    public static final Operator GREATER_THAN_OR_EQUAL_TO =
      new COMPARABLE_OP ("GTE", ">=", ">=") {

        boolean test(int comparison) {
          return comparison >= 0;
        }
      };

    /**
     * Compares >= against midnight of the test day, so any time on that day or later matches.
     */
    public static final Operator DATE_AFTER_OR_ON =
        new COMPARABLE_OP("AFTER_OR_ON", "after or on", ">=") {

          boolean test(int comparison) {
            return comparison >= 0;
          }

          @Override
          public Object convertTestValue(Object value) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) value);

            int yy = c.get(Calendar.YEAR);
            int mm = c.get(Calendar.MONTH);
            int dd = c.get(Calendar.DATE);

            c.clear();
            c.set(yy, mm, dd, 0, 0, 0);

            return c.getTime();
          }
        };

    /**
     * Turns a user pattern into a regex: "a(b)*" becomes "a\(b\).*", where the star becomes a
     * wildcard and the parentheses become literal characters.
     */
    private static String fixRegexps(String input) {

      // Wildcards are expanded before escaping. The inserted ".*" contains no bracket or plus, so
      // the later passes leave it alone.
      String regexp = input.replaceAll("\\*", ".*");
      regexp = regexp.replaceAll("\\%", ".*");

      // Fix parentheses and other osbtsacles
      regexp = regexp.replaceAll("([\\(\\)\\[\\]\\{\\}])", "\\\\$1");
      // Other regex characters such as '.', '?' or '|' keep their regex meaning.
      regexp = regexp.replaceAll("\\+", "\\\\+");
      return regexp;
    }

    /**
     * isValid checks that the raw test value is a String, while matches expects the Pattern built
     * by a subclass's convertTestValue, so matches must only receive converted values.
     */
    private static class REGEXP_MATCH extends Operator {

      REGEXP_MATCH(String name, String symbol) {
        super(name, symbol);
      }

      public boolean matches(Object dataValue, Object testValue) {
        // Null data is treated as empty, so a pattern that matches the empty string, such as LIKE
        // with "*", also matches a missing value.
        if (dataValue == null) dataValue = "";

        Pattern p = (Pattern) testValue;
          // Pattern matches() requires the whole string to match, which is why CONTAINS,
          // STARTS_WITH and ENDS_WITH pad the pattern with ".*".
          return p.matcher((String) dataValue).matches();
      }

      public boolean isValid(Object testValue) {
        return testValue instanceof String;
      }

      public String toSQL() {
        return "LIKE";
      }

      public Pattern getPattern(String regexp) {
        // Case-insensitive so searches ignore letter case. DOTALL lets ".*" span line breaks in
        // multi-line data.
        return Pattern.compile(regexp, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
      }
    };

    public static final Operator LIKE =
      new REGEXP_MATCH(
        "Like",
        "~") {

        // The user's own '*' or '%' wildcards decide where gaps are allowed. dbValue is inherited,
        // so the raw string goes to SQL unchanged.
        public Object convertTestValue(Object value) {
          return getPattern(fixRegexps((String) value));
        }
      };

    public static final Operator CONTAINS =
      new REGEXP_MATCH(
        "Contains",
        "contains") {

        // For example, "a+b" becomes the pattern .*a\+b.* here and the SQL value %a+b% from
        // dbValue.
        public Object convertTestValue(Object value) {
          return getPattern(
            ".*" + fixRegexps((String) value) + ".*");
        }

        public Object dbValue(Object value) {
          return "%" + value + "%";
        }
    };

    public static final Operator STARTS_WITH =
      new REGEXP_MATCH(
        "Starts With",
        "startswith") {

        // Only the end is left open, matching the trailing % that dbValue adds for SQL.
        public Object convertTestValue(Object value) {
          return getPattern(
          fixRegexps((String) value) + ".*");
        }

        public Object dbValue(Object value) {
          return value + "%";
        }
    };

    public static final Operator ENDS_WITH =
      new REGEXP_MATCH(
        "Ends With",
        "endswith") {

        // Only the start is left open, matching the leading % that dbValue adds for SQL.
        public Object convertTestValue(Object value) {
          return getPattern(
          ".*" + fixRegexps((String) value));
        }

        public Object dbValue(Object value) {
          return "%" + value;
        }
    };

    /**
     * Applies the wrapped operator to each element of a collection-valued data field and matches
     * on the first element that matches. Validation and test value conversion are delegated, so
     * the sub-operator receives the form it expects.
     */
    public static class COLLECTION_CONTAINS extends Operator {

      Operator _subOp;

      public COLLECTION_CONTAINS(Operator subOp) {
        super(
          "Contains " + subOp.getName(),
          "contains " + subOp.getSymbol());

        _subOp = subOp;
      }

      public boolean matches(Object dataValue, Object testValue) {
        // Null data, non-collection data and an empty collection all give false.
        if (!(dataValue instanceof Collection))
          return false;

        Iterator i = ((Collection) dataValue).iterator();
        while (i.hasNext())
          if (_subOp.matches(i.next(), testValue)) return true;

        return false;
      }

      public boolean isValid(Object testValue) {
        return _subOp.isValid(testValue);
      }

      @Override
      public Object convertTestValue(Object value) {
        return _subOp.convertTestValue(value);
      }

      public String toSQL() {
        return null;
      }
    }

    /**
     * Base for set-style operators whose test value is a collection. convertTestValue turns that
     * collection once into a set with lowercased strings. Subclasses apply convertCollection to
     * the data collection on each match, so both sides compare case-insensitively.
     */
    public static abstract class INCLUDES extends Operator {

      INCLUDES(String op, String desc) {
        super(op, desc);
      }

      protected Collection convertCollection(Collection value) {
        // Duplicates collapse in the set: ["A", "a", 3] becomes {"a", 3}.
        Set s = new THashSet();
        Iterator i = value.iterator();
        while (i.hasNext()) {
          Object o = i.next();

          if (o instanceof String)
            s.add(((String) o).toLowerCase());
          else
            s.add(o);
        }
        return s;
      }

      @Override
      public Object convertTestValue(Object value) {
        return convertCollection((Collection) value);
      }

      public boolean isValid(Object testValue) {
        return testValue instanceof Collection;
      }

      public String toSQL() {
        return null;
      }
    }

    public static final Operator IS_ONE_OF =
        new INCLUDES("ONE_OF", "is one of") {

          // Takes a single data value, lowercases it if it is a string, and looks it up in the
          // converted test set. Null data never matches.
          public boolean matches(Object dataValue, Object testValue) {
            if (dataValue == null)
              return false;

            if (dataValue instanceof String)
              dataValue = ((String) dataValue).toLowerCase();

            return ((Collection) testValue).contains(dataValue);
          }
        };

    public static final Operator INCLUDES_ANY =
      new INCLUDES("ANY", "includes any") {

        // Returns true as soon as one test element is found in the data collection. An empty test
        // set gives false.
        public boolean matches(Object dataValue, Object testValue) {
          Collection c = (Collection) dataValue;

          if (c == null)
            return false;

          c = convertCollection(c);
          Iterator i = ((Collection) testValue).iterator();

          while (i.hasNext()) {
            Object o = i.next();
            if (c.contains(o))
              return true;
          }

          return false;
        }
    };

    public static final Operator INCLUDES_NONE =
      new INCLUDES("NONE", "includes none") {

        public boolean matches(Object dataValue, Object testValue) {
          Collection c = (Collection) dataValue;

          // Missing data counts as including nothing, so it matches. An empty test set also gives
          // true.
          if (c == null)
            return true;

          c = convertCollection(c);
          Iterator i = ((Collection) testValue).iterator();

          while (i.hasNext()) {
            Object o = i.next();
            if (c.contains(o))
              return false;
          }

          return true;
        }
    };

    public static final Operator INCLUDES_ONE =
      new INCLUDES("ONE", "includes one") {

        // Exactly one test element must be present. Data {a, b} with test {a, c} gives true; with
        // test {a, b} the second hit returns false; no hit returns false. The converted test set
        // holds no duplicates, so an element cannot be counted twice.
        public boolean matches(Object dataValue, Object testValue) {
          Collection c = (Collection) dataValue;

          if (c == null)
            return false;

          c = convertCollection(c);
          boolean found = false;
          Iterator i = ((Collection) testValue).iterator();

          while (i.hasNext()) {
            Object o = i.next();
            if (c.contains(o)) {
              if (found)
                return false;
              else
                found = true;
            }
          }

          return found;
        }
    };

    public static final Operator INCLUDES_ALL =
      new INCLUDES("ALL", "includes all") {

        // Fails on the first test element missing from the data. An empty test set gives true for
        // any non-null data.
        public boolean matches(Object dataValue, Object testValue) {
          Collection c = (Collection) dataValue;

          if (c == null)
            return false;

          c = convertCollection(c);

          Iterator i = ((Collection) testValue).iterator();

          while (i.hasNext()) {
            Object o = i.next();

            if (!c.contains(o))
              return false;
          }

          return true;
        }
    };

    public Operator(String name, String symbol) {
      _name = name;
      _symbol = symbol;
    }

    public abstract boolean matches(Object dataValue, Object testValue);
    public abstract String toSQL();
    public abstract boolean isValid(Object testValue);

    /**
     * The default is identity. Operators that override it change the form of test value that their
     * matches receives.
     */
    public Object convertTestValue(Object testValue) {
      return testValue;
    }

    /**
     * The default passes the test value to SQL as is. CONTAINS, STARTS_WITH and ENDS_WITH add %
     * wildcards instead.
     */
    public Object dbValue(Object testValue) {
      return testValue;
    }

    public String getName() {
      return _name;
    }

    public String getSymbol() {
      return _symbol;
    }

    /**
     * The symbol, not the name, is the string form, such as "<=" or "contains".
     */
    @Override
    public String toString() {
      return _symbol;
    }
  }

/*
 * Parses business conditions written as prefix lists with Parser.parse and checks their truth
 * value, tree shape, symbol set and printed form. Date operands are built relative to the current
 * day by the day helper, so the checks hold on any run date. A custom operand type is registered
 * through ComparableValueFactory before a condition that uses it is parsed. Every malformed input
 * must raise BizRuleException.
 */
package com.renrevia.dictionary.rules.bizrules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

/**
 * Business conditions with literal operands only, so no preference is read.
 */
public class ParserTest
{
    /**
     * Gives the current date shifted by offset days, written in the text form of a DateValue. For
     * example, offset 1 gives tomorrow and offset -3 gives three days back, so the date:...
     * operand moves with the run date.
     */
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new DateValue(c.getTime()).toString();
    }

    @Test
    public void expiryConditionFollowsToday() throws Exception {
        // the form DictionaryAnswer builds for an answer's expiry date
        assertTrue(Parser.parse("(< date:today date:" + day(1) + ")").evaluate());
        // Today is not strictly before today, but the <= on the next line accepts the same day. A
        // date three days back is already past, so < fails.
        assertFalse(Parser.parse("(< date:today date:" + day(0) + ")").evaluate());
        assertTrue(Parser.parse("(<= date:today date:" + day(0) + ")").evaluate());
        assertFalse(Parser.parse("(< date:today date:" + day(-3) + ")").evaluate());
    }

    @Test
    public void andOrTreeAndShapes() throws Exception {
        // Here > 3 5 is false and != 1 2 is true, so the whole condition is true only if "Gold"
        // equals "gold". That shows string equality ignores case.
        Condition c = Parser.parse("(and (or (= \"Gold\" \"gold\") (> 3 5)) (!= 1 2))");
        assertEquals("and", c.getName());
        assertTrue(c.get(0) instanceof OrCondition);
        assertTrue(((Condition) c.get(0)).get(0) instanceof ComparisonCondition);
        assertTrue(c.evaluate());
        // Both branches are false, so the or is false.
        assertFalse(Parser.parse("(or (= \"a\" \"b\") (> 3 5))").evaluate());
        // The lower-case text still contains "SUPPORT", so containment ignores case too.
        assertTrue(Parser.parse("(contains \"Premium support\" \"SUPPORT\")").evaluate());
    }

    @Test
    public void weekdayComparesWithTheDayOfToday() throws Exception {
        String[] days = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes the array.
        // For example, Wednesday is 4, which gives days[3], "wednesday".
        String today = days[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
        assertTrue(Parser.parse("(= date:today date:" + today + ")").evaluate());
        assertFalse(Parser.parse("(!= date:today date:" + today + ")").evaluate());
    }

    @Test
    public void symbolsAreThePreferenceNames() throws Exception {
        // Symbols are only the bare operands. Quoted strings, numbers and typed date: operands are
        // left out, so two names are collected. The printed form gives back the input text
        // exactly.
        Condition c = Parser.parse("(and (= customer_level \"gold\") (or (> order_count 10) (< date:today date:2999-01-01)))");
        assertEquals(new java.util.HashSet(java.util.Arrays.asList(new String[] {"customer_level", "order_count"})),
                     c.getSymbols());
        assertEquals("(and (= customer_level \"gold\") (or (> order_count 10) (< date:today date:2999-01-01)))",
                     c.toString());
    }

    @Test
    public void blankConditionIsTrue() throws Exception {
        // Whitespace-only input and null input both yield a condition that evaluates true and has
        // no symbols.
        assertTrue(Parser.parse("  ").evaluate());
        assertEquals(Collections.EMPTY_SET, Parser.parse(null).getSymbols());
    }

    @Test
    public void malformedConditionsAreRejected() {
        String[] bad = {
            "(< date:today date:2012-06-18",      // unbalanced
            "(< date:today date:2012-13-45)",     // not a date
            "(~ 1 2)",                            // unknown operator
            "(< customer_level other_level)",     // nothing typed to compare with
            "(and (< 1 2)) extra",                // text after the condition
            "(= \"open string)",                  // unterminated string
            "< 1 2",                              // no list
        };
        // Each entry must throw BizRuleException. If parse returns, fail reports the text that was
        // wrongly accepted.
        for (int i = 0; i < bad.length; i++) {
            try {
                Parser.parse(bad[i]);
                fail("parsed: " + bad[i]);
            } catch (BizRuleException expected) {
            }
        }
    }

    @Test
    public void customTypeRegistration() throws Exception {
        try {
            // registerType checks the class. String is not a ComparableValue, so registration is
            // refused.
            ComparableValueFactory.registerType("bogus", "java.lang.String");
            fail("a non-ComparableValue class was registered");
        } catch (BizRuleException expected) {
        }
        // Once registered, amount: operands are parsed as NumericValue, so 12.5 > 12 holds.
        ComparableValueFactory.registerType("amount", NumericValue.class.getName());
        assertTrue(Parser.parse("(> amount:12.5 12)").evaluate());
        // The built-in date type must hold exactly a java.util.Date, not a subclass of it.
        assertEquals(new Date(0).getClass(), ((DateValue) ComparableValueFactory.create("date", "2012-06-18")).getValue().getClass());
    }
}

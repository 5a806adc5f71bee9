/*
 * Checks four facet-name comparators by sorting small arrays through one helper and comparing the
 * result with an expected order. It then checks that DateTaxonomyBuilder.toDate reads a timestamp
 * string, a slash date and a Long, and gives null for unreadable text and for null. The tests
 * share no state, and each one builds its own comparator.
 */
package com.renrevia.navigate.classify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/**
 * Facet name orderings and the date reading of the date taxonomy builder.
 */
public class ComparatorsTest {

    /**
     * The names are copied into a new list, because a list from Arrays.asList writes through to
     * the caller's array and sorting it would reorder that array.
     */
    private static List sorted(String[] names, java.util.Comparator c) {
        List l = new ArrayList(Arrays.asList(names));
        Collections.sort(l, c);
        return l;
    }

    @Test
    public void alphabeticalIgnoresCase() {
        assertEquals(Arrays.asList(new String[] { "apple", "Banana", "cherry" }),
                sorted(new String[] { "cherry", "Banana", "apple" }, new AlphaComparator()));
    }

    @Test
    public void numbersByValueAndWordsLast() {
        // Numbers sort by value, so "9" comes before "10.5" and "100", though as strings "100" <
        // "9". "n/a" is no number and goes last.
        assertEquals(Arrays.asList(new String[] { "-1", "9", "10.5", "100", "n/a" }),
                sorted(new String[] { "100", "n/a", "9", "10.5", "-1" }, new NumberComparator()));
    }

    @Test
    public void currencyIgnoresSignsAndGrouping() {
        // The expected order fits reading "(15.00)" as -15 and dropping "$", "EUR" and the
        // grouping comma: -15 < 9.99 < 30 < 1200.50.
        assertEquals(Arrays.asList(new String[] { "(15.00)", "$9.99", "EUR 30", "$1,200.50" }),
                sorted(new String[] { "$1,200.50", "EUR 30", "$9.99", "(15.00)" }, new CurrencyComparator()));
    }

    @Test
    public void genericMixesNumbersAndText() {
        // Numbers sort by value ahead of words, and the words ignore case ("alpha" before "Beta").
        assertEquals(Arrays.asList(new String[] { "2", "10", "alpha", "Beta" }),
                sorted(new String[] { "Beta", "10", "alpha", "2" }, new GenericComparator()));
    }

    @Test
    public void datesAreReadFromSeveralForms() {
        Calendar c = Calendar.getInstance();
        c.setTime(DateTaxonomyBuilder.toDate("2012-06-18 16:26:55"));
        assertEquals(2012, c.get(Calendar.YEAR));
        assertEquals(Calendar.JUNE, c.get(Calendar.MONTH));
        // Day 18 can't be a month, so this checks that the slash form is read as month/day/year.
        c.setTime(DateTaxonomyBuilder.toDate("06/18/2012"));
        assertEquals(18, c.get(Calendar.DAY_OF_MONTH));
        // A Long is read as milliseconds since the epoch, so 0 gives the epoch itself.
        assertEquals(new Date(0L), DateTaxonomyBuilder.toDate(Long.valueOf(0L)));
        assertNull(DateTaxonomyBuilder.toDate("not a date"));
        assertNull(DateTaxonomyBuilder.toDate(null));
    }
}

package com.renrevia.nlp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class ContainersTest {

    @Test
    public void emptyIsNullSafe() {
        assertTrue(Containers.empty((String) null));
        assertTrue(Containers.empty(""));
        assertTrue(Containers.empty(new String[0]));
        assertTrue(Containers.empty(Collections.EMPTY_LIST));
        assertFalse(Containers.empty(Arrays.asList("a")));
    }

    @Test
    public void stringifyJoinsElements() {
        assertEquals("[a, b]", Containers.stringify(new String[] {"a", "b"}));
        assertEquals("a\nb", Containers.stringify(Arrays.asList("a", "b"), "\n"));
        assertEquals("null", Containers.stringify((Object[]) null));
        assertTrue(Containers.equals(new int[] {1, 2}, new int[] {1, 2}));
    }
}

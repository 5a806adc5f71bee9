/*
 * Wraps an iterator so that each step goes through a DeferedAction, and ships its own JUnit tests.
 * next() is the only method that calls the action; hasNext and remove go straight to the wrapped
 * iterator. The nested Test class checks the null-argument guards, the empty case and that the
 * action fires once per element.
 */
package com.renrevia.content;

import com.renrevia.common.NullValueException;
import com.renrevia.util.junit.RenreviaTestCase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
    DeferedIterator invokes an action when the iterator is incremented (i.e. called).
    The action is passed the previous iterator value and the next value.  The result is
    returned from the next() call.
**/
class DeferedIterator
    implements Iterator
{
	static { new String("$Id: DeferedIterator.java 42649 2012-06-18 16:26:55Z dev.user@corp.example $"); }
	
    protected Iterator origIterator;
    protected DeferedAction deferedAction;
    /**
     * These hold raw elements, not action results: currentObject is the element last taken from
     * origIterator and priorObject the one before it, and both are null until next() is called.
     */
    protected Object currentObject;
    protected Object priorObject;
    /**
     * Both arguments are required; a null one throws NullValueException before any field is set.
     */
    public DeferedIterator(Iterator origIterator, DeferedAction deferedAction) {
        if (origIterator == null)
            throw new NullValueException("origIterator");
        if (deferedAction == null)
            throw new NullValueException("deferedAction");

        this.origIterator = origIterator;
        this.deferedAction = deferedAction;
    }

    /**
     * Does not invoke the action, so calling it adds no side effects beyond those of the wrapped
     * iterator.
     */
    public boolean hasNext() {
        return origIterator.hasNext();
    }

    public Object next() {
        // priorObject is set before the wrapped next(), so on the first call fire receives null as
        // prev. When the wrapped iterator is exhausted, its NoSuchElementException propagates and
        // the action is not called.
        priorObject = currentObject;
        currentObject = origIterator.next();
        return deferedAction.fire(priorObject, currentObject);
    }
    /**
     * Removes the element last returned by the wrapped iterator; currentObject still refers to it
     * and becomes prev on the following call.
     */
    public void remove() { 
        origIterator.remove();
    }

    public static class Test
        extends RenreviaTestCase
    {
        public Test(String name) {
            super(name);
        }

        public void testNullValues() {
            DeferedAction da = new DeferedAction() {
                public Object fire(Object prior, Object next) {
                    return next;
                }
            };
            Iterator itEmpty = Collections.EMPTY_LIST.iterator();
            try {
                new DeferedIterator(null, da);
                fail("allowed to created DeferedIterator w/ null Iterator");
            }catch (NullValueException ex) {}
            // Any valid iterator works here, since only the null action is being tested.
            try {
                new DeferedIterator(itEmpty, null);
                fail("allowed to created DeferedIterator w/ null Iterator");
            }catch (NullValueException ex) {}
        }

        public void testEmptyIterator() {
            DeferedIterator df = null;
            DeferedAction da = new DeferedAction() {
                public Object fire(Object prior, Object next) {
                    return next;
                }
            };
            Iterator itEmpty = Collections.EMPTY_LIST.iterator();
            df = new DeferedIterator(itEmpty, da);
            assertTrue(!df.hasNext());
            try {
                // The exception comes from the wrapped empty iterator and passes through next()
                // unchanged.
                df.next();
                fail("next() w/ no remaining elements does not throw NoSuchElementException");
            }catch (NoSuchElementException ex ) {}
        }

        public void testIterator() {
            DeferedIterator df = null;
            class Action implements DeferedAction {
                protected int count = 0;
                public Object fire(Object prior, Object next) {
                    count++;
                    return next;
                }
                int getCount() { return count; }
            }
            Action da = new Action();
            ArrayList a = new ArrayList();
            a.add("abc");
            a.add("def");
            Iterator it = a.iterator();
            df = new DeferedIterator(it, da);
            assertTrue(df.hasNext());
            assertTrue(df.next().equals(a.get(0)));
            assertTrue(df.hasNext());
            assertTrue(df.next().equals(a.get(1)));
            assertTrue(!df.hasNext());
            // Two elements mean two fire calls; the hasNext calls added none.
            assertTrue(da.getCount() == 2);
        }

    }
}

/*
 * A TreeSet whose iterator runs each element through a DeferedAction, plus null-tolerant natural
 * and reversed comparators and a JUnit test. Elements are stored and ordered as in any TreeSet.
 * Only iterator() is wrapped in a DeferedIterator, which hands the action each element and the one
 * before it, in sort order.
 */
package com.renrevia.content;

import com.renrevia.util.junit.RenreviaTestCase;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

class DeferedTreeSet
    extends TreeSet
{
	private static final long serialVersionUID = 8100L;
    static { new String("$Id: DeferedTreeSet.java 42649 2012-06-18 16:26:55Z dev.user@corp.example $"); }

    public static final Comparator NATURAL_ORDER = new Comparator() {
        public int compare(Object o1, Object o2) {
            // Puts null first by returning Integer.MIN_VALUE, and returns Integer.MAX_VALUE when
            // only the second argument is null. Non-null values must be Comparable to each other,
            // otherwise the cast or compareTo throws ClassCastException.
            if (o1 == null)
                if (o2 == null)
                    return 0;
                else
                    return Integer.MIN_VALUE;
            else if (o2 == null)
                return Integer.MAX_VALUE;
            else
                return ((Comparable)o1).compareTo(o2);
        }
    };
    public static final Comparator REVERSE_NATURAL_ORDER = new Comparator() {
        public int compare(Object o1, Object o2) {
            // Mirror of NATURAL_ORDER: null sorts last, and the sign of compareTo is flipped so
            // that larger values come first.
            if (o1 == null)
                if (o2 == null)
                    return 0;
                else
                    return Integer.MAX_VALUE;
            else if (o2 == null)
                return Integer.MIN_VALUE;
            else
                return -((Comparable)o1).compareTo(o2);
        }
    };

    protected DeferedAction deferedAction;

    /**
     * Leaves deferedAction null, and DeferedIterator rejects a null action, so iterator() throws
     * NullValueException on a set built this way.
     */
    protected DeferedTreeSet() { }
    public DeferedTreeSet(Comparator comp, DeferedAction deferedAction)
    {
        super(comp);
        this.deferedAction = deferedAction;
    }

    /**
     * Each call wraps a fresh TreeSet iterator, so prev starts at null for every new iteration.
     */
    public Iterator iterator() {
        return new DeferedIterator(super.iterator(), deferedAction);
    }

    public static class Test
        extends RenreviaTestCase
    {
        public Test(String name) {
            super(name);
        }
        /**
         * Runs testTreeSet outside a JUnit runner and prints ok when no assertion fails.
         */
        public static void main(String [] args)
            throws Exception
        {
            Test t = new Test("command line");
            t.testTreeSet();
            System.out.println("ok");
        }

        public void testTreeSet() {
            class TestAction
                implements DeferedAction
            {
                public Object fire(Object prev, Object next) {
                    Integer iP = (Integer) prev;
                    Integer iN = (Integer) next;
                    // The first call gets null as prev, which counts as 0 here.
                    int p = iP != null ? iP.intValue() : 0;
                    int n = iN != null ? iN.intValue() : 0;
                    return new Integer(p+n);
                }
            }
            DeferedTreeSet dts = new DeferedTreeSet(NATURAL_ORDER, new TestAction());
            for (int i = 0; i < 10; i++) {
                dts.add(new Integer(i));
            }
            Iterator it = dts.iterator();
            int count = 0;
            while (it.hasNext()) {
                int comp =  ((Integer)it.next()).intValue();
                // The action sums raw neighbours, not running totals: 0+0=0, 0+1=1, 1+2=3, 2+3=5,
                // so from the second element on the result is count*2-1.
                assertTrue(comp == (count == 0 ? 0 : count * 2 - 1));
                count++;
            }

            // Integer.compareTo gives -1 here, so the non-null branch passes its result through
            // unchanged.
            assertTrue(NATURAL_ORDER.compare(new Integer(0), new Integer(1)) == -1);
            assertTrue(NATURAL_ORDER.compare(null, new Integer(1)) == Integer.MIN_VALUE);
            assertTrue(NATURAL_ORDER.compare(new Integer(0), null) == Integer.MAX_VALUE);
            assertTrue(NATURAL_ORDER.compare(null, null) == 0);

            assertTrue(REVERSE_NATURAL_ORDER.compare(new Integer(0), new Integer(1)) == 1);
            assertTrue(REVERSE_NATURAL_ORDER.compare(null, new Integer(1)) == Integer.MAX_VALUE);
            assertTrue(REVERSE_NATURAL_ORDER.compare(new Integer(0), null) == Integer.MIN_VALUE);
            assertTrue(REVERSE_NATURAL_ORDER.compare(null, null) == 0);

            dts = new DeferedTreeSet(REVERSE_NATURAL_ORDER, new TestAction());
            for (int i = 0; i < 10; i++) {
                dts.add(new Integer(i));
            }
            it = dts.iterator();
            count = 0;
            while (it.hasNext()) {
                int comp =  ((Integer)it.next()).intValue();
                // In descending order the first sum is 0+9=9, then 9+8=17 and 8+7=15, which
                // matches (9-count)*2+1.
                assertTrue(comp == (count == 0 ? 9 : (9 - count) * 2 + 1));
                count++;
            }
        }
    }

}

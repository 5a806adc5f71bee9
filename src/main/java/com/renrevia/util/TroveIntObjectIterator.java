/*
 * Adapts Trove's cursor-style TIntObjectIterator, which must be advanced before its key is read,
 * to the IntIterator form, where next both moves and returns the key. The nested Test fills a
 * five-entry map and checks that walking it with advance and key visits every key.
 */
package com.renrevia.util;

import com.renrevia.util.junit.RenreviaTestCase;

import gnu.trove.TIntObjectHashMap;
import gnu.trove.TIntObjectIterator;

public class TroveIntObjectIterator implements IntIterator {

	TIntObjectIterator it;

	public TroveIntObjectIterator(TIntObjectIterator it) {
		this.it = it;
	}

	public boolean hasNext() {
		return it.hasNext();
	}

	public int next() {
		// hasNext is checked first so advance is only called while an entry remains; once the
		// entries run out, -1 is returned rather than an exception.
		if (hasNext()) {
			it.advance();
			return it.key();
		} else
			return -1;
	}

	public void remove() {
		// Removes the entry the cursor is on, so it belongs after a next call.
		it.remove();
	}

	public static class Test extends RenreviaTestCase {
		public Test(String test) {
			super(test);
		}

		public void testTIntObjectIterator() {

			TIntObjectHashMap map = new TIntObjectHashMap();

			map.put(0, "zero");
			map.put(1, "one");
			map.put(2, "two");
			map.put(3, "three");
			map.put(4, "four");

			assertTrue(map.size() == 5);

			assertTrue("zero".equals(map.get(0)));
			assertTrue("one".equals(map.get(1)));
			assertTrue("two".equals(map.get(2)));
			assertTrue("three".equals(map.get(3)));
			assertTrue("four".equals(map.get(4)));

			int key;
			int count = 0;
			IntSet keys = new IntHashSet();

			count = 0;

			try {
				// The body advances before reading each key, and the update clause then adds it
				// to the set.
				for (TIntObjectIterator i = map.iterator(); i.hasNext(); keys.add(key), count++) {
					i.advance();
					key = i.key();
					System.out.println("TroveIntObjectIterator.Test.testTIntObjectIterator() -- count: " + count + " key: "
							+ i.key());
				}
			} catch (Exception e) {
				fail("TIntObjectIterator iteration for a 4-element map failed with exception on element " + count
						+ ", " + e);
				e.printStackTrace();
			}

			// Five distinct keys in the set show that every entry was visited.
			assertTrue(keys.size() == 5);

			assertTrue(keys.contains(0));
			assertTrue(keys.contains(1));
			assertTrue(keys.contains(2));
			assertTrue(keys.contains(3));
			assertTrue(keys.contains(4));

		}
	}
}

/*
 * Keeps a set of strings in a Trove THashSet behind the StringSet interface. Single-element calls
 * forward straight to the THashSet, and the bulk methods walk a StringIterator and report a change
 * by comparing the size before and after. The inner Iterator wraps the THashSet iterator, casts
 * each element to String and passes remove through, which retainAll relies on.
 */
package com.renrevia.util;

import gnu.trove.THashSet;

import java.io.Serializable;
import java.util.Collection;

public class TStringHashSet implements StringSet, Serializable {

	private static final long serialVersionUID = 8100L;

	THashSet set;

	class Iterator implements StringIterator {

		java.util.Iterator i;

		Iterator(java.util.Iterator i) {
			this.i = i;
		}

		public String next() {
			return (String) i.next();
		}

		public boolean hasNext() {
			return i.hasNext();
		}

		public void remove() {
			i.remove();
		}
	}

	public TStringHashSet() {
		this.set = new THashSet();
	}

	public TStringHashSet(int size) {
		this.set = new THashSet(size);
	}

	@Override
	public int size() {
		return set.size();
	}

	@Override
	public void clear() {
		set.clear();
	}

	@Override
	public boolean isEmpty() {
		return set.isEmpty();
	}

	@Override
	public boolean contains(String s) {
		return set.contains(s);
	}

	@Override
	public StringIterator iterator() {
		return new Iterator(set.iterator());
	}

	/**
	 * Convert this set to an array.
	 */
	@Override
	public String[] toArray() {
		// Passing a String array of exactly the set's size makes the returned array a String[], so
		// the cast holds.
		return (String[]) set.toArray(new String[set.size()]);
	}

	@Override
	public boolean add(String s) {
		return set.add(s);
	}

	public boolean remove(String s) {
		return set.remove(s);
	}

	@Override
	public boolean containsAll(StringCollection c) {
		StringIterator i = c.iterator();
		while (i.hasNext())
			if (!set.contains(i.next()))
				return false;

		return true;
	}

	public boolean addAll(Collection c) {
		return set.addAll(c);
	}

	@Override
	public boolean addAll(StringCollection c) {
		// Another TStringHashSet is merged set to set without walking a StringIterator, and the
		// result is the THashSet's own changed flag.
		if (c instanceof TStringHashSet)
			return set.addAll(((TStringHashSet) c).set);

		int size = size();
		StringIterator i = c.iterator();
		while (i.hasNext())
			set.add(i.next());

		// True when at least one string was new: {foo, bar} plus {baz, qux} grows from 2 to 4 and
		// returns true, while adding {foo} again leaves 2 and returns false.
		return size != size();
	}

	@Override
	public boolean removeAll(StringCollection c) {
		int size = size();
		StringIterator i = c.iterator();
		while (i.hasNext())
			set.remove(i.next());

		// Strings absent from this set are skipped, so only real removals change the size and make
		// the result true.
		return size != size();
	}

	@Override
	public boolean retainAll(StringCollection c) {
		int size = size();
		StringIterator i = iterator();
		while (i.hasNext()) {
			// Removing through this set's own iterator keeps the ongoing walk over the THashSet
			// valid while it shrinks.
			if (!c.contains(i.next()))
				i.remove();
		}

		return size != size();
	}

	@Override
	public String toString() {
		// Builds text like {a, b}, with ", " only between elements, in whatever order the iterator
		// yields.
		StringBuffer sb = new StringBuffer("{");
		StringIterator i = iterator();
		while (i.hasNext()) {
			sb.append(i.next());
			if (i.hasNext())
				sb.append(", ");
		}
		sb.append('}');
		return sb.toString();
	}
	

	/**
	 * Prints foo and bar, then all four strings, then foo and bar again after set2's strings are
	 * removed, and finally only bar.
	 */
	public static void main(String[] args) {
		TStringHashSet set = new TStringHashSet();
		TStringHashSet set2 = new TStringHashSet();

		set.add("foo");
		set.add("bar");

		set2.add("baz");
		set2.add("qux");

		System.out.println(set);
		set.addAll(set2);
		System.out.println(set);
		set.removeAll(set2);
		System.out.println(set);
		set.remove("foo");
		System.out.println(set);
	}
}

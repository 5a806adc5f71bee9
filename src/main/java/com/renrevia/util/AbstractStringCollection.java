/*
 * Builds the String collection operations on just size and iterator, so a subclass that supplies
 * those gets lookups, array copies and bulk edits. Every removal goes through the iterator's
 * remove, and add throws until a subclass overrides it.
 */
package com.renrevia.util;

/** Abstract implementation of <code>StringCollection</code> interface. */
public abstract class AbstractStringCollection implements StringCollection
{
	public abstract int size();
	public abstract StringIterator iterator();
	public boolean add(String value) { throw new UnsupportedOperationException(); }
	
	public boolean isEmpty() { return size() == 0; }

	/**
	 * Matches with value.equals, so a null argument throws NullPointerException, while null
	 * elements simply never match.
	 */
	public boolean contains(String value)
	{
		StringIterator st = iterator();
		while (st.hasNext()) if (value.equals(st.next())) return true;
		return false;
	}

	public String[] toArray()
	{
		StringIterator st = iterator();
		String[] array = new String[size()];
		// Relies on the iterator yielding exactly size() elements.
		for (int i = 0; st.hasNext(); i++)	array[i] = st.next();
		return array;
	}
	
	public boolean remove(String value)
	{
		StringIterator st = iterator();
		while (st.hasNext()) {
			if (value.equals(st.next())) {
				st.remove();
				// Only the first matching element is removed.
				return true;
			}
		}
		return false;
	}

	public boolean containsAll(StringCollection collection)
	{
		StringIterator st = collection.iterator();
		while (st.hasNext())	if (!contains(st.next()))	return false;
		return true;
	}

	public boolean addAll(StringCollection collection)
	{
		StringIterator st = collection.iterator();
		// One true add makes the result true, and an empty argument returns false.
		boolean ans = false;
		while (st.hasNext())	ans |= add(st.next());
		return ans;
	}

	public boolean removeAll(StringCollection collection)
	{
		StringIterator st = iterator();
		boolean ans = false;
		while (st.hasNext()) {
			if (collection.contains(st.next())) {
				st.remove();
				ans = true;
			}
		}
		return ans;
	}

	public boolean retainAll(StringCollection collection)
	{
		StringIterator st = iterator();
		boolean ans = false;
		while (st.hasNext()) {
			if (!collection.contains(st.next())) {
				st.remove();
				ans = true;
			}
		}
		return ans;
	}

	public void clear() {
		StringIterator st = iterator();
		while (st.hasNext()) {
			// next must come before each remove.
			st.next();
			st.remove();
		}
	}
}

package com.renrevia.util;

/** Abstract implementation of <code>LongCollection</code> interface, the base of the lists and sets
 *  of <code>long</code> values: all operations work through size() and iterator(). */
public abstract class AbstractLongCollection implements LongCollection
{
	/**
	 * All other operations go through these two methods. The iterator's remove must work for
	 * remove, removeAll, retainAll and clear.
	 */
	public abstract int size();
	public abstract LongIterator iterator();
	/**
	 * Adding is optional and throws by default, so the addAll of a read-only subclass throws as
	 * well.
	 */
	public boolean add(long value) { throw new UnsupportedOperationException(); }
	
	public boolean isEmpty() { return size() == 0; }

	public boolean contains(long value)
	{
		LongIterator st = iterator();
		while (st.hasNext()) if (value == st.next()) return true;
		return false;
	}

	public long[] toArray()
	{
		LongIterator st = iterator();
		// The array is sized from size() before iterating; the iterator must yield exactly that
		// many elements.
		long[] array = new long[size()];
		// If the iterator yields more than size() elements this throws
		// ArrayIndexOutOfBoundsException, and if it yields fewer the array ends in zeros.
		for (int i = 0; st.hasNext(); i++)	array[i] = st.next();
		return array;
	}
	
	/**
	 * Removes only the first equal element and stops there.
	 */
	public boolean remove(long value)
	{
		LongIterator st = iterator();
		while (st.hasNext()) {
			if (value == st.next()) {
				// Removing through the iterator keeps the running iteration valid.
				st.remove();
				return true;
			}
		}
		return false;
	}

	public boolean containsAll(LongCollection collection)
	{
		// An empty argument gives true.
		LongIterator st = collection.iterator();
		while (st.hasNext())	if (!contains(st.next()))	return false;
		return true;
	}

	/**
	 * Returns true if any single add reported a change.
	 */
	public boolean addAll(LongCollection collection)
	{
		LongIterator st = collection.iterator();
		boolean ans = false;
		while (st.hasNext())	ans |= add(st.next());
		return ans;
	}

	/**
	 * Compares every element against the argument collection, so the cost depends on that
	 * collection's contains.
	 */
	public boolean removeAll(LongCollection collection)
	{
		LongIterator st = iterator();
		boolean ans = false;
		while (st.hasNext()) {
			if (collection.contains(st.next())) {
				st.remove();
				ans = true;
			}
		}
		return ans;
	}

	public boolean retainAll(LongCollection collection)
	{
		LongIterator st = iterator();
		boolean ans = false;
		while (st.hasNext()) {
			// Retaining against an empty collection removes every element.
			if (!collection.contains(st.next())) {
				st.remove();
				ans = true;
			}
		}
		return ans;
	}

	/**
	 * Every element is returned by next() before it is removed, because the iterator's remove acts
	 * on the element last returned.
	 */
	public void clear() {
		LongIterator st = iterator();
		while (st.hasNext()) {
			st.next();
			st.remove();
		}
	}
}

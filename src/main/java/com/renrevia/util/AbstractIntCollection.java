package com.renrevia.util;

/** Abstract implementation of <code>IntCollection</code> interface, the base of the lists and sets
 *  of <code>int</code> values: all operations work through size() and iterator(). */
public abstract class AbstractIntCollection implements IntCollection
{
	/**
	 * All other operations go through these two methods. The iterator's remove must work for
	 * remove, removeAll, retainAll and clear.
	 */
	public abstract int size();
	public abstract IntIterator iterator();
	/**
	 * Adding is optional and throws by default, so the addAll of a read-only subclass throws as
	 * well.
	 */
	public boolean add(int value) { throw new UnsupportedOperationException(); }
	
	public boolean isEmpty() { return size() == 0; }

	public boolean contains(int value)
	{
		IntIterator st = iterator();
		while (st.hasNext()) if (value == st.next()) return true;
		return false;
	}

	public int[] toArray()
	{
		IntIterator st = iterator();
		// The array is sized from size() before iterating; the iterator must yield exactly that
		// many elements.
		int[] array = new int[size()];
		// If the iterator yields more than size() elements this throws
		// ArrayIndexOutOfBoundsException, and if it yields fewer the array ends in zeros.
		for (int i = 0; st.hasNext(); i++)	array[i] = st.next();
		return array;
	}
	
	/**
	 * Removes only the first equal element and stops there.
	 */
	public boolean remove(int value)
	{
		IntIterator st = iterator();
		while (st.hasNext()) {
			if (value == st.next()) {
				// Removing through the iterator keeps the running iteration valid.
				st.remove();
				return true;
			}
		}
		return false;
	}

	public boolean containsAll(IntCollection collection)
	{
		// An empty argument gives true.
		IntIterator st = collection.iterator();
		while (st.hasNext())	if (!contains(st.next()))	return false;
		return true;
	}

	/**
	 * Returns true if any single add reported a change.
	 */
	public boolean addAll(IntCollection collection)
	{
		IntIterator st = collection.iterator();
		boolean ans = false;
		while (st.hasNext())	ans |= add(st.next());
		return ans;
	}

	/**
	 * Compares every element against the argument collection, so the cost depends on that
	 * collection's contains.
	 */
	public boolean removeAll(IntCollection collection)
	{
		IntIterator st = iterator();
		boolean ans = false;
		while (st.hasNext()) {
			if (collection.contains(st.next())) {
				st.remove();
				ans = true;
			}
		}
		return ans;
	}

	public boolean retainAll(IntCollection collection)
	{
		IntIterator st = iterator();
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
		IntIterator st = iterator();
		while (st.hasNext()) {
			st.next();
			st.remove();
		}
	}
}

package com.renrevia.util;

import gnu.trove.TIntArrayList;

import java.util.NoSuchElementException;

/**
 * Adapts a Trove int list to IntIterator: returns the values from position index on.
 */
public class TroveIntListIterator implements IntIterator
{

	TIntArrayList list;

	/** Position of the next value to return. */
	int index;

	/** Position of the value last returned, -1 if none (or removed). */
	private int last = -1;

	public TroveIntListIterator(TIntArrayList list)
	{
		this.list = list;
	}

	public boolean hasNext()
	{
		return index < list.size();
	}

	public int next()
	{
		if (index >= list.size())
		{
			throw new NoSuchElementException();
		}
		last = index;
		return list.get(index++);
	}

	/**
	 * Removes the value last returned by next().
	 */
	public void remove()
	{
		if (last < 0)
		{
			throw new IllegalStateException();
		}
		list.remove(last);
		// Later values moved down one, so step back: in [5, 6, 7], two next() calls then remove()
		// leave [5, 7] and next() gives 7.
		index = last;
		// A second remove() without a next() in between throws.
		last = -1;
	}
}

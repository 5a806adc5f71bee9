/*
 * Removes from this long set every value the argument contains, picking which side to iterate by
 * comparing the two sizes.
 */
package com.renrevia.util;

/** Abstract base class for sets of <code>long</code> values. */
public abstract class AbstractLongSet extends AbstractLongCollection implements LongCollection
{
	
	public boolean removeAll(LongCollection collection)
	{
		boolean ans = false;
		// For example, sizes 3 and 10 scan this set, while equal sizes iterate the argument.
		if (size() < collection.size()) {
			LongIterator it = iterator();
			while (it.hasNext()) {
				if (collection.contains(it.next())) {
					it.remove();
					ans = true;
				}
			}
		}
		else {
			LongIterator it = collection.iterator();
			while (it.hasNext())	ans |= remove(it.next());
		}
		return ans;
	}
}

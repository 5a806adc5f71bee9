/*
 * Removes from this String set every value the argument contains, picking which side to iterate by
 * comparing the two sizes.
 */
package com.renrevia.util;

/** Abstract base class for sets of <code>String</code> values. */
public abstract class AbstractStringSet extends AbstractStringCollection implements StringCollection
{
	
	public boolean removeAll(StringCollection collection)
	{
		boolean ans = false;
		// For example, sizes 3 and 10 scan this set, while equal sizes iterate the argument and
		// call remove.
		if (size() < collection.size()) {
			StringIterator it = iterator();
			while (it.hasNext()) {
				if (collection.contains(it.next())) {
					it.remove();
					ans = true;
				}
			}
		}
		else {
			StringIterator it = collection.iterator();
			while (it.hasNext())	ans |= remove(it.next());
		}
		return ans;
	}
}

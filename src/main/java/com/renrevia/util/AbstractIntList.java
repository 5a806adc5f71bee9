package com.renrevia.util;

import java.util.NoSuchElementException;

/** Abstract list specification of IntList implementing optional operations
 *  to gain independence on the actual implementation. */
public abstract class AbstractIntList extends AbstractIntCollection implements IntList
{
	/**
	 * Appending is expressed as an insert at the end, so a subclass only has to override add(int,
	 * int) to get both forms.
	 */
	public boolean add(int value)                 { add(size(), value); return true; }
	public abstract int get(int index);
	/**
	 * Optional operations throw by default; a read-only list needs to implement only get and size.
	 */
	public int set(int index, int value)          { throw new UnsupportedOperationException(); }
	public void add(int index, int value)         { throw new UnsupportedOperationException(); }
	public int removeAt(int index)           { throw new UnsupportedOperationException(); }
	
	/**
	 * Scans forward and returns the first matching index, or -1 when the value is absent or the
	 * list is empty.
	 */
	public int indexOf(int value) {
		IntListIterator li = listIterator();
		while (li.hasNext()) {
			// The index is read before next() advances the cursor, so it is the position of the
			// element being compared.
			int index = li.nextIndex();
			if (value == li.next()) return index;
		}
		return -1;
	}
	
	/**
	 * Starts the iterator past the last element so the backward scan finds the highest matching
	 * index first.
	 */
	public int lastIndexOf(int value) {
		IntListIterator li = listIterator(size());
		while (li.hasPrevious()) {
			// The index is read before previous() moves the cursor, so it names the element being
			// compared.
			int index = li.previousIndex();
			if (value == li.previous())	return index;
		}
		return -1;
	}

	/**
	 * Clearing goes through removeRange, so it uses whatever removeAt the subclass provides.
	 */
	public void clear() { removeRange(0, size()); }

	/**
	 * Returns true whenever the collection had any element, not whether the list changed. Each
	 * insert goes after the previous one, so the original order is kept: inserting [7, 8] at 2
	 * puts 7 at 2 and 8 at 3.
	 */
	public boolean addAll(int index, IntCollection collection)
	{
		IntIterator it = collection.iterator();
		boolean ans = it.hasNext();
		while (it.hasNext())	add(index++, it.next());
		return ans;
	}
	
	/**
	 * This iterator walks by index through get and removeAt, so it costs as much per step as get
	 * does.
	 */
	public IntIterator iterator() { return new Iterator(this); }
	
	/** Returns an iterator over this list starting at the given index. */
	public IntIterator iterator(int cursor) {
		return new Iterator(this, cursor);
	}
	
	public IntListIterator listIterator() { return listIterator(0); }
	
	/** Modifications of this list are reflected in the iterator. */
	public IntListIterator listIterator(int index) {		
		if (index >= 0 && index <= size()) return new ListIterator(this, index);	
		else throw new IndexOutOfBoundsException();	
	}
	
	/** If this list is directly manipulated by the <code>IntList</code> solely through
	 * the returned sublist, those changes will be reflected in this and backwards.
	 * The semantics of the list returned by this method becomes undefined if 
	 * the backing list (i.e., this list) is structurally modified in any way
	 * other than via the returned list. (Structural modifications are those that
	 * change the size of this list, or otherwise perturb it in such a fashion
	 * that iterations in progress may yield incorrect results.) */
	public IntList subList(int fromIndex, int toIndex) {
		if (fromIndex >= 0 && toIndex <= size()) {
			if (toIndex < fromIndex)
				throw new IllegalArgumentException();
			return new SubList(this, fromIndex, toIndex);
		}
		else throw new IndexOutOfBoundsException();
	}
	
	/**
	 * Each remove shifts the remaining elements left, so the same position is removed toIndex -
	 * fromIndex times. For example, removeRange(1, 3) on [a, b, c, d] removes b and then c,
	 * leaving [a, d].
	 */
	protected void removeRange(int fromIndex, int toIndex) {
		IntListIterator li = listIterator(fromIndex);
		for (int i = fromIndex; i < toIndex; i++) {
			li.next();
			li.remove();
		}
	}
	
	
	/** Iterator over an <code>IntList</code> by index.
	  * <P><b>Warning:</b> This class is <i>not</i> thread-safe. In particular,
	  * it can be a source of <i>race conditions</i>. */
	public static class Iterator implements IntIterator
	{
		private IntList list;
		private int cursor = 0;
		/**
		 * Blocks a second remove until next() is called again, since each remove steps the cursor
		 * back one place.
		 */
		private boolean removed = false; // used to react appropiately to remove
		
		/** Constructs an iterator that starts at the given index. */
		public Iterator(IntList list, int cursor) {
			this.list = list;
			this.cursor = cursor;
		}
		
		public Iterator(IntList list) { this.list = list; }
		
		public boolean hasNext() { return cursor < list.size(); }
		
		public int next()
		{
			// Checks against the live size, so elements added during iteration are visited.
			if (cursor >= list.size()) throw new NoSuchElementException();
			removed = false;
			return list.get(cursor++);
		}
		
		/** Removes the current element from the underlying list. The behavior of an
		  * iterator is unspecified if the underlying collection is modified while the
		  * iteration is in progress in any way other than by calling this method.
		  * @exception IllegalStateException the remove method has already been called
		  * 	after the last call to next method. */
		public void remove()
		{
			if (removed) throw new IllegalStateException();
			// The cursor is stepped back first so that it points at the element just returned,
			// which is the one removed. After the removal, the cursor again names the next
			// unvisited element.
			list.removeAt(--cursor);
			removed = true;
		}
	}
	
	
	/** A generic implementation of a list iterator. */
	public static class ListIterator implements IntListIterator
	{
		private IntList list;
		private int cursor; // this list index's cursor (where most of actions are to take place)
		/**
		 * A value of -1 means there is no current element, so set and remove throw until next or
		 * previous is called.
		 */
		private int last = -1; // absolute index of last accessed element

		public ListIterator(IntList list, int index) {
			this.list = list;
			cursor = index;
		}
		
		public ListIterator(IntList list) {
			this(list, 0);
		}
		
		public boolean hasNext() {
			return cursor < list.size();
		}
		
		/** Returns the next element in the iteration and advance the cursor 
		 * position. This method may be called repeatedly to iterate 
		 * through the list, or intermixed with calls to <code>previous</code> to go
		 * back and forth. (Note that alternating calls to <code>next</code>
		 * and <code>previous</code> will return the same element repeatedly.)
		 * @returns The next element in the iteration.
		 * @throws NoSuchElementException iteration has no next element. */
		public int next()
		{
			if (cursor >= list.size()) throw new NoSuchElementException();
			// After next(), last is the cursor position minus one.
			last = cursor++;
			return list.get(last);
		}
		
		public boolean hasPrevious() { return cursor > 0; }
		
		/** Returns the previous element in the iteration and moves the cursor
		 * position backwards. This method may be called repeatedly to iterate
		 * through the list backwards, or intermixed with calls to next to go
		 * back and forth. (Note that alternating calls to next and previous
		 * will return the same element repeatedly.)
		 * @return The previous element in the iteration.
		 * @throws NoSuchElementException iteration has no previous element. */
		public int previous()
		{
			if (cursor <= 0) throw new NoSuchElementException();
			// After previous(), last equals the new cursor position, so a following remove does
			// not move the cursor.
			last = --cursor;
			return list.get(last);
		}

		/** Returns the index of the element that would be returned by a subsequent call
		  * to next. (Returns list size if the list iterator is at the end of the list). */
		public int nextIndex() { return cursor; }

		/** Returns the index of the element that would be returned by a subsequent call
		  * to <code>previous</code>. (Returns -1 if the list iterator is at the 
		  * beginning of the list). */
		public int previousIndex() { return cursor - 1; }

		/** Removes from the list the last element returned by <code>next</code> or 
		 * <code>previous</code>. This method can be called only once per call to 
		 * <code>next</code> or <code>previous</code>.
		 * @throws IllegalStateException neither <code>next</code> nor <code>previous</code>
		 * 	have been called, or <code>remove</code> or <code>add</code> have been called
		 * 	after the last call to <code>next</code> or <code>previous</code>. */
		public void remove()
		{
			if (last == -1) throw new IllegalStateException();
			list.removeAt(last);
			// Removing an element that lies before the cursor (after next) shifts the later
			// elements left. The cursor has to follow them, otherwise one element would be
			// skipped.
			if (last < cursor)
				cursor--; // compensate, because indices must keep referencing the same element
			// Resetting last makes a second remove without a new next or previous throw.
			last = -1;
		}
		
		/** Replaces the last element returned by <code>next</code> or
		  * <code>previous</code> with the specified value. This call can be made only 
		  * if neither <code>remove</code> nor <code>add</code> have been called after the 
		  * last call to <code>next</code> or <code>previous</code>.
		  * @throws IllegalStateException neither <code>next</code> or <code>previous</code> have 
		  * 	been called, or <code>remove</code> or <code>add</code> have been called after
		  * 	the last call to <code>next</code> or <code>previous</code>. */
		public void set(int value)
		{
			if (last == -1) throw new IllegalStateException();
			list.set(last, value);
		}
		
		/** Inserts the specified value into the list. The element is inserted immediately
		 * before the next element that would be returned by <code>next</code>, if
		 * any, and after the next element that would be returned by <code>previous</code>,
		 * if any. The new element is inserted before the implicit cursor: a subsequent 
		 * call to <code>next</code> would be unaffected, and a subsequent call to 
		 * <code>previous</code> would return the new element. */
		public void add(int value) {
			// The cursor steps over the inserted value, so next() still returns the element that
			// followed it. The reset of last blocks set and remove on the inserted value.
			list.add(cursor++, value);
			last = -1;
		}
	}
	
	
	/** A sublist is simply a view on the enclosing list confined to a given range,
	 * i.e., changes in here are propagated to the enclosing list and viceversa. */
	public static class SubList extends AbstractIntList implements IntList
	{
		private IntList list;
		private int offset; // absolute offset of this sublist w.r.t. enclosing list
		private int size; // size of the sublist
		
		/** Construct a sublist containing elements from indices from to to-1. In other
		 * words, element 'to' is excluded. */
		public SubList(IntList list, int fromIndex, int toIndex) {
			this.list = list;
			if (fromIndex >= 0 && toIndex <= list.size()) {
				if (toIndex < fromIndex)
					throw new IllegalArgumentException();
				offset = fromIndex;
				// For example, from 2 and to 5 gives offset 2 and size 3, covering parent indices
				// 2, 3 and 4.
				size = toIndex - fromIndex;
			}
			else throw new IndexOutOfBoundsException();
		}
		
		public int set(int index, int value)
		{
			// The index is checked against the view's size, not the parent's, so positions outside
			// the range are rejected even when they exist in the parent.
			if (index >= 0 && index < size) return list.set(index + offset, value);
			else throw new IndexOutOfBoundsException();
		}
	
		public int get(int index)
		{
			if (index >= 0 && index < size) return list.get(index + offset);
			else throw new IndexOutOfBoundsException();
		}
		
		public void add(int index, int value)
		{
			// The index may equal size, which appends at the end of the view (parent index offset
			// + size).
			if (index >= 0 && index <= size) {
				// The size is updated before delegating; if the parent's add throws, the view's
				// size is left one too large.
				size++;
				list.add(index + offset, value);
			}
			else throw new IndexOutOfBoundsException();
		}
		
		public int removeAt(int index)
		{
			if (index >= 0 && index < size) {
				// The size is decremented before delegating; a failing parent removeAt leaves it
				// one too small.
				size--;
				return list.removeAt(index + offset);
			}
			else throw new IndexOutOfBoundsException();	
		}
		
		
		public boolean addAll(IntCollection collection) {
			return addAll(size, collection);
		}
		
		
		public boolean addAll(int[] values) { return true; }
		
		
		public boolean addAll(int index, IntCollection collection) {
			if (index >= 0 && index <= size) {
				// Grows by the whole collection size up front, assuming that the parent inserts
				// every element.
				size += collection.size();
				return list.addAll(index + offset, collection);
			}
			else throw new IndexOutOfBoundsException();	
		}
		
		public IntListIterator listIterator(int index) {
			throw new UnsupportedOperationException();	
		}
		
		public IntIterator iterator() { return listIterator(); }

		public int size() { return size; }
	}
}

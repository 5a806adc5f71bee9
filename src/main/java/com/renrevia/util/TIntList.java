/*
 * Implements the project's IntList contract by delegating to a Trove TIntArrayList subclass held
 * in the list field. Most reads and appends pass straight through to it. Removing every copy of
 * given values loops over indexOf. List iterators, sub-lists, positional bulk insert, retainAll
 * and remove by value throw UnsupportedOperationException.
 */
package com.renrevia.util;

import gnu.trove.TIntArrayList;

import java.io.Serializable;

/**
 * A wrapper around the Trove library for use in RenreVia.
 */
public class TIntList implements IntList, Serializable {
	private static final long serialVersionUID = 8100L;
	/**
	 * Subclassing gives access to Trove's protected backing array, so capacity() reports allocated
	 * slots rather than the element count.
	 */
	class MyTIntArrayList extends TIntArrayList {
		private static final long serialVersionUID = 8100L;

		public MyTIntArrayList(int size) {
			super(size);
		}
		public MyTIntArrayList() {
			super();
		}
		public int capacity() {
			return _data.length;
		}
	}

	MyTIntArrayList list;
	
	public TIntList() {
		this.list = new MyTIntArrayList();
	}
	
	public TIntList(int capacity) {
		this.list = new MyTIntArrayList(capacity);
	}

	public TIntList(TIntArrayList list) {
		// A list that is already this subclass is shared rather than copied, so later changes made
		// through either reference show in both; any other list has its values copied into a new
		// one.
		if (list instanceof MyTIntArrayList) {
			this.list = (MyTIntArrayList) list;
		} else {
			this.list = new MyTIntArrayList(list.size());
			this.list.add(list.toNativeArray());
		}
	}

	public int size() {
		return list.size();
	}

	public int capacity() {
		return list.capacity();
	}
	
	public boolean isEmpty() {
		return list.isEmpty();
	}

	public boolean contains(int i) {
		return list.contains(i);  }

	public IntIterator iterator()	{
		return new TroveIntListIterator(list);
	}
	
	public IntIterator iterator(int cursor) {
		TroveIntListIterator it = new TroveIntListIterator(list);
		// Starts the new iterator at position cursor by assigning its index field directly.
		it.index = cursor;
		return it;
	}

	public int[] toArray()	{
		return list.toNativeArray();
	}

	public boolean remove(int i) {
		throw new UnsupportedOperationException();
	}

	public int removeAt(int index) {
		return list.remove(index);
	}
	
	public boolean add(int i) {
		list.add(i);
		return true;
	}

	public boolean containsAll(IntCollection c) {
		IntIterator it = c.iterator();
		while(it.hasNext())
			if(!list.contains(it.next()))
				return false;
		return true;
	}

	public boolean addAll(IntCollection c) {
		IntIterator it = c.iterator();
		while(it.hasNext())
			list.add(it.next());
		return true;
	}

	public boolean addAll(int[] data) {
		for(int i=0; i<data.length; i++)
			list.add(data[i]);
		return true;
	}

	public boolean addAll(int index, IntCollection c) {
		throw new UnsupportedOperationException();
	}
	
	public boolean removeAll(IntCollection c) {
		IntIterator it = c.iterator();
		while(it.hasNext()) {
			int v = it.next();
			int idx;
			// Repeats the lookup until the value is gone, so every occurrence is removed; the
			// method returns true even when nothing matched.
			while((idx = list.indexOf(v)) >= 0)
				list.remove(idx);
		}
		return true;
	}

	public boolean retainAll(IntCollection c) {
		throw new UnsupportedOperationException();
	}

	public void clear()	{
		// resetQuick sets the size to zero but keeps the allocated array, so capacity() is
		// unchanged after clear.
		list.resetQuick();
	}

	public boolean equals(Object o)	{
		if(o instanceof TIntList)
			return ((TIntList) o).list.equals(list);
		return false;
	}

	public int hashCode() {
		return list.hashCode();
	}

	public int get(int index) {
		return list.get(index);
	}

	public int set(int index, int i) {
		list.set(index, i);
		// Returns the value just stored, not the one it replaced.
		return i;
	}

	public void add(int index, int i) {
		list.insert(index, i);
	}

	public int indexOf(int i) {
		return list.indexOf(i);
	}

	public int lastIndexOf(int i) {
		return list.lastIndexOf(i);
	}

	public IntListIterator listIterator()	{
		throw new UnsupportedOperationException();
	}
	
	public IntListIterator listIterator(int index)	{
		throw new UnsupportedOperationException();
	}

	public IntList subList(int fromIndex, int toIndex) {
		throw new UnsupportedOperationException();
	}

}

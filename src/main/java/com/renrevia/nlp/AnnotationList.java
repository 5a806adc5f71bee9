/*
 * Keeps an ArrayList of unique elements that refuses changes until it is unlocked. Every
 * overridden mutator throws UnsupportedOperationException while the modify flag is false. A
 * HashSet mirror of the contents lets add and addAll skip elements already present, and lets
 * indexed add and set move an existing equal element rather than duplicate it. Duplicates are
 * judged by the elements' equals and hashCode.
 */
package com.renrevia.nlp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public class  AnnotationList extends ArrayList 
{
	private static final long serialVersionUID = 8100L;

	/**
	 * False on construction, so a new list rejects every change until a subclass or package code
	 * calls setModify(true).
	 */
	private boolean modifiable = false;
	
	private HashSet members = new HashSet();
	
	protected void setModify (boolean flag)
	{
		modifiable = flag;
	}

	public boolean add (Object o)
	{
		if (modifiable == false)
			throw new UnsupportedOperationException();
		// A duplicate leaves the list unchanged yet still reports true.
		if (members.contains(o))
			return true;
		members.add(o);
		return super.add(o);
	}
	
	public void add (int index, Object o)
	{
		if (modifiable == false)
			throw new UnsupportedOperationException();
		// An existing equal element is removed after the insert, which shifts positions, so the final index
		// of o can differ from the index passed in.
		int pos = super.indexOf(o);
		super.add(index, o);
		// Example: [a,b,c] with add(1,c) finds c at 2, inserts to get [a,c,b,c], then removes
		// position 3, leaving [a,c,b].
		if (pos >= 0)
			super.remove(pos < index ? pos : pos + 1);
		members.add(o);
	}
	
	public boolean remove (Object o)
	{
		if (modifiable == false)
			throw new UnsupportedOperationException();
		members.remove(o);
		return super.remove(o);
	}
	
	public Object remove (int index)
	{
		if (modifiable == false)
			throw new UnsupportedOperationException();
		Object o = super.remove(index);
		members.remove(o);
		return o;
	}
	
	public void clear ()
	{
		if (modifiable == false)
			throw new UnsupportedOperationException();
		super.clear();
		members.clear();
	}
	
	public boolean removeAll (Collection c)
	{
		if (modifiable == false)
			throw new UnsupportedOperationException();
		members.removeAll(c);
		return super.removeAll(c);
	}
	
	public boolean addAll (Collection c)
	{
		if (modifiable == false)
			throw new UnsupportedOperationException();
		boolean ret = true;
		Iterator it = c.iterator();
		while (it.hasNext())
		{
			Object o = it.next();
			// Because members is updated per element, a repeat inside c is also skipped; the
			// result is that of the last element added, or true if none was.
			if (members.contains(o) == false)
			{
				ret = super.add(o);
				members.add(o);
			}
		}
		return ret;
	}
	
	public boolean addAll (int index, Collection c)
	{
		if (modifiable == false)
			throw new UnsupportedOperationException();
		boolean ret = true;
		Iterator it = c.iterator();
		while (it.hasNext())
		{
			Object o = it.next();
			if (members.contains(o) == false)
			{
				super.add(index++, o);
				members.add(o);
			}
		}
		return ret;
	}
	
	public Object set (int index, Object o)
	{
		if (modifiable == false)
			throw new UnsupportedOperationException();
		// An existing equal element elsewhere is removed after set, which can shift positions, so the
		// final index of o can differ from the index passed in.
		int pos = super.indexOf(o);
		Object old = super.set(index, o);
		if (pos >= 0 && pos != index)
			super.remove(pos);
		members.remove(old);
		members.add(o);
		return old;
	}
	
	public boolean retainAll (Collection c)
	{
		if (modifiable == false)
			throw new UnsupportedOperationException();
		members.retainAll(c);
		return super.retainAll(c);
	}
}

package com.renrevia.content;

import com.renrevia.util.junit.RenreviaTestCase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A HashMap that tracks which keys have been modified, so that values that
 * have been read but not changed can be "released" to reduce memory.
 * To release values that have been read but not changed, call the release()
 * method.  To clear all entries and modification flags, call the reset() method.
 */

public class TrackedHashMap extends HashMap implements Cloneable
{
	static
	{
		new String("$Id: TrackedHashMap.java 42649 2012-06-18 16:26:55Z developer@corp.example $");
	}

	private static final long serialVersionUID = 8100L;

	protected HashSet modifiedSet;

//---------------------------------------------------------------------------------------------------------
// constructors
//---------------------------------------------------------------------------------------------------------

/**
 * Equivalent to HashMap except that the modifiedSet HashSet is also initialized.
 */
public TrackedHashMap()
{
	super();
	modifiedSet = new HashSet();
}

/**
 * Equivalent to HashMap except that the modifiedSet HashSet is also initialized.
 */
public TrackedHashMap(int initialCapacity)
{
	super(initialCapacity);
	modifiedSet = new HashSet(initialCapacity);
}

/**
 * Equivalent to HashMap except that the modifiedSet HashSet is also initialized.
 */
public TrackedHashMap(int initialCapacity, float loadFactor)
{
	super(initialCapacity, loadFactor);
	modifiedSet = new HashSet(initialCapacity);
}

/**
 * Equivalent to HashMap except that the modifiedSet HashSet is also initialized.
 */
public TrackedHashMap(Map t)
{
	super(t);
	modifiedSet = new HashSet();
}

//---------------------------------------------------------------------------------------------------------
// overrides of java.util.HashMap
//---------------------------------------------------------------------------------------------------------

public void clear()
{
	modifiedSet.addAll(super.keySet());
	super.clear();
}

/**
 * Equivalent to super.clone() except that this method also copies
 * modifiedSet.
 */
public Object clone()
{
	TrackedHashMap rc = (TrackedHashMap)super.clone();
	rc.modifiedSet = new HashSet(modifiedSet);
	return rc;
}

/**
 * Any put marks the key modified, even when the value is unchanged.
 */
public Object put(Object key, Object value)
{
	modifiedSet.add(key);
	return super.put(key, value);
}

/**
 * Marks every key of the given map modified, as put does.
 */
public void putAll(Map m)
{
	modifiedSet.addAll(m.keySet());
	super.putAll(m);
}

/**
 * The key is marked even when it was absent, so removing an unknown key still adds it to
 * modifiedKeySet.
 */
public Object remove(Object key)
{
	modifiedSet.add(key);
	return super.remove(key);
}

/** 
 * Partially resets the object with the same key.  The value of the object
 * is set to null and the modified flag for that key is not changed.
 * If the modified flag for that key is set, no change is performed on
 * the object.
 */
public Object release(Object key)
{
	// Keeps the key but drops the value, so containsKey stays true and get returns null; it
	// returns the old value, or null when nothing was released.
	Object rc = null;

	// A modified key is left alone so its pending change is not lost.
	if(!modifiedSet.contains(key))
		rc = super.put(key, null);

	return rc;
}

/**
 * Calls release(Object) on all the keys in the map.  Care should be
 * given when using this method as the map can become inconsistent if
 * there are any internal dependencies within the object structure.
 */
public void release()
{
	// Safe while iterating, because putting to an existing key does not change the map's
	// structure.
	Iterator it = super.keySet().iterator();

	while(it.hasNext())
		release(it.next());
}

/** 
 * Fully resets the object with the same key.  The entry is removed
 * and the modified flag for that key is cleared.
 */
public Object reset(Object key)
{
	modifiedSet.remove(key);
	return super.remove(key);
}

/**
 * Removes all entries and clears all modified flags.
 */
public void reset()
{
	super.clear();
	modifiedSet.clear();
}

//---------------------------------------------------------------------------------------------------------
// set and get modifiedSet flag
//---------------------------------------------------------------------------------------------------------

/**
 * Sets or clears the modified flag of the object associated with the key,
 * if the key is in the map.
 */
public void markModified(Object key, boolean flag)
{
	if(super.containsKey(key))
	{
		if(flag)
			modifiedSet.add(key);
		else
			modifiedSet.remove(key);
	}
}

/**
 * Marks all objects in the map as modified, or clears all modified flags.
 * Care should be given when using this method as the map can become
 * inconsistent if there are any internal dependencies within the object structure.
 */
public void markAllModified(boolean flag)
{
	if(!flag)
		modifiedSet.clear();
	else
		modifiedSet.addAll(super.keySet());
}

/** 
 * Returns a "shallow" copy of the modified key-value pairs contained in the map.
 * Adding to or removing from the returned map does not change the backing map,
 * but changes to the value objects are shared with it.
 */

public Map modifiedMap()
{
	Map rc = new HashMap();
	Object key;
	Iterator it = modifiedSet.iterator();

	while(it.hasNext())
	{
		key = it.next();
		rc.put(key, get(key));
	}
	
	return rc;
}

/** 
 * Returns a read-only view of the keys of modified objects.
 */

public Set modifiedKeySet()
{
	return Collections.unmodifiableSet(modifiedSet);
}

/** 
 * Returns the Set containing the entries of modified objects contained in the map.
 * The implementation is very similar to modifiedKeySet() but it returns
 * a "shallow" copy set of Map.Entry's which have the modified key
 * and value pair.  These are not backed by the map.
 */

public Set modifiedEntrySet()
{
	HashSet rc = new HashSet();
	Object key;
	Iterator it = modifiedSet.iterator();

	while(it.hasNext())
	{
		key = it.next();
		rc.add(new Entry(key, get(key)));
	}
	
	return Collections.unmodifiableSet(rc);
}

/**
 * Returns the Collection containing the values of modified objects contained in the map.
 * This implementation is similar to modifiedMap() and returns a shallow collection with
 * a copy of the modified values.
 */
public Collection modifiedValues()
{
	ArrayList rc = new ArrayList();
	Object key;
	Iterator it = modifiedSet.iterator();

	while(it.hasNext())
	{
		key = it.next();
		rc.add(get(key));
	}

	return Collections.unmodifiableCollection(rc);
}
	
//---------------------------------------------------------------------------------------------------------
// Entry nested class
//---------------------------------------------------------------------------------------------------------

class Entry implements Map.Entry
{
	Object key;
	Object val;

	Entry(Object key, Object val)
	{
		this.key = key;
		this.val = val;
	}

	public Object getKey()
	{
		return key;
	}

	public Object getValue()
	{
		return val;
	}

	public Object setValue(Object o)
	{
		throw new UnsupportedOperationException();
	}

	public boolean equals(Object o)
	{
		boolean rc = false;

		if(o instanceof Map.Entry)
		{
			Map.Entry e = (Map.Entry)o;
			rc = (
				(getKey()==null ? e.getKey()==null : getKey().equals(e.getKey()))
				&&
				(getValue()==null ? e.getValue()==null : getValue().equals(e.getValue()))
				);
		}

		return rc;
	}

	public int hashCode()
	{
		// The fixed constants give null keys and values their own hash so that equal entries hash
		// alike; Map.Entry's usual rule would use 0 for a null.
		return (key!=null ? key.hashCode() : 2139062143) ^ (val!=null ? val.hashCode() : -1);
	}

	public String toString()
	{
		return super.toString() + "(" + key + " -> " + val + ")";
	}
}

//---------------------------------------------------------------------------------------------------------
// Test nested class
//---------------------------------------------------------------------------------------------------------

public static class Test extends RenreviaTestCase
{
	static final String KEY1 = "key1";
	static final String KEY2 = "key2";
	static final String KEY3 = "key3";

	static final String VALUE1 = "value1";
	static final String VALUE2 = "value2";
	static final String VALUE3 = "value3";

	public Test(String name)
	{
		super(name);
	}

	public static void main(String args[])
		throws Exception
	{
		Test t = new Test("command line");
		t.testTracking();
		System.out.println("ok");
	}

	public void testTracking()
	{
		TrackedHashMap thm = new TrackedHashMap();
		thm.put(KEY1, VALUE1);
		thm.put(KEY2, VALUE2);

		// a new object is modified (initial put);  modifiedKeySet updated
		assertTrue(thm.modifiedKeySet().size() == 2);
		assertTrue(thm.size() == 2);
		assertTrue(thm.modifiedKeySet().contains(KEY1) );
		assertTrue(thm.modifiedKeySet().contains(KEY2) );
		assertTrue(thm.containsKey(KEY1) );
		assertTrue(thm.containsKey(KEY2) );
		assertTrue( ((String)thm.get(KEY1)).equals(VALUE1) );
		assertTrue(thm.modifiedEntrySet().size() == 2);
		assertTrue(thm.modifiedValues().size() == 2);
		assertTrue(thm.entrySet().size() == 2);
		assertTrue(thm.values().size() == 2);

		// mark an object as unmodified; backing map unchanged
		thm.markModified(KEY1, false);
		assertTrue(thm.modifiedKeySet().size() == 1);	
		assertTrue(thm.size() == 2);
		assertTrue( ! thm.modifiedKeySet().contains(KEY1) );
		assertTrue( thm.modifiedKeySet().contains(KEY2) );
		assertTrue( thm.containsKey(KEY1) );
		assertTrue( thm.containsKey(KEY2) );

		// partially clear an unmodified object  
		thm.release(KEY1);
		assertTrue(thm.modifiedKeySet().size() == 1);
		assertTrue(thm.size() == 2);
		assertTrue( ! thm.modifiedKeySet().contains(KEY1) );
		assertTrue( thm.modifiedKeySet().contains(KEY2) );
		assertTrue( thm.containsKey(KEY1) );
		assertTrue( thm.containsKey(KEY2) );
		assertTrue(  thm.get(KEY1) == null);

		// remove an object; its key is marked modified
		thm.remove(KEY1);
		assertTrue(thm.modifiedKeySet().size() == 2);
		assertTrue(thm.size() == 1);
		assertTrue( thm.modifiedKeySet().contains(KEY1) );
		assertTrue( thm.modifiedKeySet().contains(KEY2) );
		assertTrue( ! thm.containsKey(KEY1) );
		assertTrue( thm.containsKey(KEY2) );

		// reset an object; entry and modified flag removed
		thm.reset(KEY2);
		assertTrue(thm.modifiedKeySet().size() == 1);
		assertTrue(thm.size() == 0);
		assertTrue( thm.modifiedKeySet().contains(KEY1) );
		assertTrue( ! thm.modifiedKeySet().contains(KEY2) );
		assertTrue( ! thm.containsKey(KEY1) );
		assertTrue( ! thm.containsKey(KEY2) );

		// add a new unmodified object
		thm.put(KEY3, VALUE3);
		thm.markModified(KEY3, false);

		// delete all objects; their keys are marked modified
		thm.clear();
		assertTrue(thm.modifiedKeySet().size() == 2);
		assertTrue(thm.size() == 0);
		assertTrue( thm.modifiedKeySet().contains(KEY1) );
		assertTrue( ! thm.modifiedKeySet().contains(KEY2) );
		assertTrue( thm.modifiedKeySet().contains(KEY3) );
		assertTrue( ! thm.containsKey(KEY1) );
		assertTrue( ! thm.containsKey(KEY2) );
		assertTrue( ! thm.containsKey(KEY3) );

		assertTrue(thm.modifiedEntrySet().size() == 2);
		assertTrue(thm.modifiedValues().size() == 2);
		assertTrue(thm.entrySet().size() == 0);
		assertTrue(thm.values().size() == 0);
	}
}

}

package com.renrevia.content;

import com.renrevia.util.junit.RenreviaTestCase;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * This is a HashSet that keeps track of which keys have
 * been added, deleted or modified.
 * 
 */

public class TrackedHashSet
	extends HashSet
	implements Cloneable
{
	static 
	{
		new String("$Id: TrackedHashSet.java 42649 2012-06-18 16:26:55Z builder@host.example $");
	}
	
	/** Standard serial version */
	private static final long serialVersionUID = 8100L;
	
	/** The modified set */
	protected HashSet modifiedSet;

	/** Default c'tor */
	public TrackedHashSet()
	{
		super();
		this.modifiedSet = new HashSet();
	}

	/** c'tor with initial capacity specified */
	public TrackedHashSet(int initialCapacity)
	{
		super(initialCapacity);
		this.modifiedSet = new HashSet(initialCapacity);
	}

	/** c'tor with initial capacity and load factor specified */
	public TrackedHashSet(int initialCapacity, float loadFactor)
	{
		super(initialCapacity, loadFactor);
		// The load factor only applies to the main set; the modified set uses the default.
		this.modifiedSet = new HashSet(initialCapacity);
	}

	/** c'tor with another set specified */
	public TrackedHashSet(Set t)
	{
		super(t);
		// Keys copied from the given set start unmarked.
		this.modifiedSet = new HashSet();
	}

	/** clears the datastructure, marking all current keys as modified */

	public void clear()
	{
		// Keys are copied into the modified set before the clear, since afterwards the set is
		// empty; keys already marked stay marked, so a cleared set reports both its last contents
		// and earlier changes.
		modifiedSet.addAll(this);
		super.clear();
	}

	/** method to clone the set, including its modified set */
	public Object clone()
	{
		TrackedHashSet rc = (TrackedHashSet) super.clone();
		// The copy gets its own modified set, so marking keys on the clone never changes the
		// original's tracking, and the reverse.
		rc.modifiedSet = new HashSet(modifiedSet);
		return rc;
	}

	/** Adds a key to the set and modified set */
	public boolean add(Object key)
	{
		// The key is marked even if it was already present and add returns false.
		// During construction from another set the modified set does not exist yet.
		if (modifiedSet != null)
			modifiedSet.add(key);
		return super.add(key);
	}

	/**
	 * calls again the set's impl. and adds this key to the modified set
	 */
	public boolean remove(Object key)
	{
		// A key is marked even when it was not in the set, so removing an absent key still shows
		// up as modified.
		modifiedSet.add(key);
		return super.remove(key);
	}

	/** Removes the key from the set but does not mark it as modified */
	public boolean reset(Object key)
	{
		// Unlike remove, this also drops any earlier mark, so the key vanishes without a trace in
		// the modified set.
		modifiedSet.remove(key);
		return super.remove(key);
	}
	
	/** Mark or unmark a key contained in the set as modified */
	public void markModified(Object key, boolean flag)
	{
		// Keys not in the set are ignored, so a removed key cannot be unmarked here; reset is the
		// way to forget it.
		if (super.contains(key))
		{
			if (flag)
				modifiedSet.add(key);
			else
				modifiedSet.remove(key);
		}
	}

	/**
	 * Return the modified set as a read-only view.
	 * @return unmodifiable view of the modified keys
	 */
	public Set modifiedSet()
	{
		// Callers see later changes through this view but cannot edit the tracking themselves.
		return Collections.unmodifiableSet(modifiedSet);
	}
	
	/**
	 * Test class 
	 */
	
    public static class Test extends RenreviaTestCase
    {
    	 final static String KEY1 = "key1";
    	 final static String KEY2 = "key2";
    	 final static String KEY3 = "key3";
    	
    	/**
    	 *  Test c'tor
    	 */

		public Test(String name)
		{
			super(name);
		}
		
		/**
		 * A very basic test just to run inside the IDE / command line
		 * @param args not used
		 * @throws Exception not used
		 */

        public static void main(String[] args) throws Exception
        {
            Test t = new Test("command line");
            t.testTracking();
            System.out.println("ok");
        }
        
        /**
         * This is the main test method
         */

        public void testTracking()
        {
        	TrackedHashSet ths = new TrackedHashSet();
        	
        	ths.add(KEY1);
        	ths.add(KEY2);
        	
        	assertTrue(ths.modifiedSet().size() == 2);
        	assertTrue(ths.size() == 2);
        	assertTrue(ths.modifiedSet().contains(KEY1));
        	assertTrue(ths.modifiedSet().contains(KEY2));
        	assertTrue(ths.contains(KEY1));
        	assertTrue(ths.contains(KEY2));
        	
        	ths.markModified(KEY1, false);
        	
        	assertTrue(ths.modifiedSet().size() == 1);
        	assertTrue(ths.size() == 2);
        	assertTrue(!ths.modifiedSet().contains(KEY1));
        	assertTrue(ths.modifiedSet().contains(KEY2));
        	assertTrue(ths.contains(KEY1));
        	assertTrue(ths.contains(KEY2));
        	
        	ths.remove(KEY1);
        	
        	assertTrue(ths.modifiedSet().size() == 2);
        	assertTrue(ths.size() == 1);
        	assertTrue(ths.modifiedSet().contains(KEY1));
        	assertTrue(ths.modifiedSet().contains(KEY2));
        	assertTrue(!ths.contains(KEY1));
        	assertTrue(ths.contains(KEY2));
        	
        	ths.reset(KEY2);
        	
        	assertTrue(ths.modifiedSet().size() == 1);
        	assertTrue(ths.size() == 0);
        	assertTrue(ths.modifiedSet().contains(KEY1));
        	assertTrue(!ths.modifiedSet().contains(KEY2));
        	assertTrue(!ths.contains(KEY1));
        	assertTrue(!ths.contains(KEY2));
        	
        	ths.add(KEY3);
        	
        	// KEY3 is unmarked here, yet clear marks it again, which the asserts below check.
        	ths.markModified(KEY3, false);
        	
        	ths.clear();
         	
        	// Expected marks: KEY1 from the earlier remove and KEY3 from clear; KEY2 stays gone
        	// because reset dropped it.
        	assertTrue(ths.modifiedSet().size() == 2);
        	assertTrue(ths.size() == 0);
        	assertTrue(ths.modifiedSet().contains(KEY1));
        	assertTrue(!ths.modifiedSet().contains(KEY2));
        	assertTrue(ths.modifiedSet().contains(KEY3));
        	assertTrue(!ths.contains(KEY1));
        	assertTrue(!ths.contains(KEY2));
        	assertTrue(!ths.contains(KEY3));
        }
    }

}

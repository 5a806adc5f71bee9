package com.renrevia.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * <p>A convenience class for use in cases where a key can be mapped to a group
 * of objects instead of just one.</p>
 * <p>Note: This class will automatically initialize the value for any key that has not been initialized.</p>
 */
public class GroupMap extends HashMap {
    private static final long serialVersionUID = 8100L;
    static {
        new String ("$Id: GroupMap.java 42649 2012-06-18 16:26:55Z builder@company.example $");
    }
    
    /**
     * true keeps values in insertion order with duplicates (ArrayList); false drops duplicates
     * (HashSet).
     */
    boolean _listType = true;
    
    public GroupMap () { this(true); }
    
    /** 
     * @param listType boolean, true uses ArrayList for values, false uses HashSet
     */ 
    public GroupMap (boolean listType) { 
        super ();    
        _listType = listType;
    }
    
    private Collection getCollection() {
        if ( _listType ) 
            return new ArrayList();
        else
            return new HashSet();
    }
    
    /**
     * Adds the given value to the list or set associated with the key.
     */
    public Object put (Object key, Object value) {
        // Returns the whole collection for the key, not the previous value as Map.put does.
        Collection val = (Collection)get(key);
        if (val == null) {
            val = getCollection();
            val.add(value);
            super.put (key, val);
        } else
            val.add(value);
        return val;
    }    

    /** Adds all of the elements in the given collection
     * @see put(Object,Object) */
    public Object putAll (Object key, Collection vals) {
        Iterator I = vals.iterator();
        while (I.hasNext()) 
            put (key, I.next());
        // Even an empty vals leaves an empty collection stored under key.
        return get (key);
    }
                        
    /**
     * Returns the list or set of Objects associated with the given key.
     * If the key has no associated structure yet, an empty one is created and returned.
     */
    public Object get (Object key ) {
        // Any lookup of an unknown key stores an empty collection, so get changes size() and
        // containsKey.
        Object ans = super.get(key);
        if(ans == null) {
            Collection val = getCollection();
            super.put(key, val);
            return val;
        }
        else { return ans; }
    }
}

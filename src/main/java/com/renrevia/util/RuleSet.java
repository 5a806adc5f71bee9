package com.renrevia.util;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 *  A Set of rules backed by a THashSet.
 */

public class RuleSet implements Set, PublicCloneable
{
    private static final long serialVersionUID = 8100L;

    /**
     * All Set operations delegate to this one backing set, so RuleSet equality, hashing and
     * iteration follow whatever the backing THashSet does for the same elements.
     */
    private THashSet ruleTHashSet = new THashSet();

    /* (non-Javadoc)
     * @see java.util.Set#add(java.lang.Object)
     */
    public boolean add(Object obj)
    {
        return ruleTHashSet.add(obj);
    }

    /* (non-Javadoc)
     * @see java.util.Set#addAll(java.util.Collection)
     */
    public boolean addAll(Collection collection)
    {
        return ruleTHashSet.addAll(collection);
    }

    /* (non-Javadoc)
     * @see java.util.Set#clear()
     */
    public void clear()
    {
        ruleTHashSet.clear();
    }

    /* (non-Javadoc)
     * @see java.util.Set#contains(java.lang.Object)
     */
    public boolean contains(Object obj)
    {
        return ruleTHashSet.contains(obj);
    }

    /* (non-Javadoc)
     * @see java.util.Set#containsAll(java.util.Collection)
     */
    public boolean containsAll(Collection collection)
    {
        return ruleTHashSet.containsAll(collection);
    }

    /* (non-Javadoc)
     * @see java.util.Set#equals(java.lang.Object)
     */
    public boolean equals(Object obj)
    {
        // Equality is decided by the backing set, which receives the other object unchanged;
        // comparing against another RuleSet therefore depends on how the backing set treats a
        // non-THashSet Set argument.
        return ruleTHashSet.equals(obj);
    }

    /* (non-Javadoc)
     * @see java.util.Set#hashCode()
     */
    public int hashCode()
    {
        return ruleTHashSet.hashCode();
    }

    /* (non-Javadoc)
     * @see java.util.Set#isEmpty()
     */
    public boolean isEmpty()
    {
        return ruleTHashSet.isEmpty();
    }

    /* (non-Javadoc)
     * @see java.util.Set#iterator()
     */
    public Iterator iterator()
    {
        return ruleTHashSet.iterator();
    }

    /* (non-Javadoc)
     * @see java.util.Set#remove(java.lang.Object)
     */
    public boolean remove(Object obj)
    {
        return ruleTHashSet.remove(obj);
    }

    /* (non-Javadoc)
     * @see java.util.Set#removeAll(java.util.Collection)
     */
    public boolean removeAll(Collection collection)
    {
        return ruleTHashSet.removeAll(collection);
    }

    /* (non-Javadoc)
     * @see java.util.Set#retainAll(java.util.Collection)
     */
    public boolean retainAll(Collection collection)
    {
        return ruleTHashSet.retainAll(collection);
    }

    /* (non-Javadoc)
     * @see java.util.Set#size()
     */
    public int size()
    {
        return ruleTHashSet.size();
    }

    /* (non-Javadoc)
     * @see java.util.Set#toArray()
     */
    public Object[] toArray()
    {
        return ruleTHashSet.toArray();
    }

    /* (non-Javadoc)
     * @see java.util.Set#toArray(java.lang.Object[])
     */
    public Object[] toArray(Object[] a)
    {
        return ruleTHashSet.toArray(a);
    }

    /**
     * Copies the ruleset, adding all rules in this RuleSet
     * to the new ruleset. The rules themselves are not cloned.
     * 
     * @return Object a copy of this ruleset
     */
    @Override
    public Object clone()
    {
        // The copy is shallow: a new backing set holds the same rule objects, so mutating a rule
        // through the copy also changes it in this set.
        RuleSet rs = new RuleSet();
        // Adding through addAll on this RuleSet goes via its iterator, so duplicates collapse
        // exactly as they did in the source.
        rs.addAll(this);
        return rs;
    }

    /**
     * Simply prints out this object by delegating to the underlying collection.
     * 
     * @return String a descriptive representation of the object for debugging
     *         purposes.
     */
    @Override
    public String toString()
    {
        // Output format is the backing set's, so iteration order in the text follows hash order,
        // not insertion order.
        return ruleTHashSet.toString();
    }

}

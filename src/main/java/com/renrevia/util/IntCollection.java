package com.renrevia.util;

/**
 * A collection of primitive int values.
 */
public interface IntCollection {
    /**
     * Obtains the number of elements this collection contains.
     * 
     * @return the number of elements in this collection
     */
    public int size();

    /**
     * Returns <tt>true</tt> if this collection contains no elements.
     * 
     * @return <tt>true</tt> if this collection contains no elements
     */
    public boolean isEmpty();

    /**
     * Returns <tt>true</tt> if this collection contains <tt>value</tt>.
     * 
     * @param value
     *            the value whose presence is to be tested
     * @return <tt>true</tt> if this collection contains <tt>value</tt>
     */
    public boolean contains(int value);

    /**
     * Returns an iterator over this collection. There are no guarantees
     * concerning the order in which the elements are returned (unless this
     * collection is an instance of some class that provides a guarantee).
     * 
     * @return an <tt>IntIterator</tt> over this collection
     */
    public IntIterator iterator();

    /**
     * Returns an array containing all of the elements in this collection.
     * If this collection makes any guarantees as to what order its elements are
     * returned by its iterator, the elements in the returned array will be in
     * the same order.
     * <p>
     * The returned array will be "safe" in that no references to it are
     * maintained by this collection. (In other words, this method must allocate
     * a new array even if this collection is backed by the data array). The
     * caller is thus free to modify the returned array.
     * <p>
     * This method acts as a bridge between array-based and collection-based
     * APIs.
     * 
     * @return an array containing the elements in this collection.
     */
    public int[] toArray();

    /**
     * Adds <tt>value</tt> to this collection
     * 
     * @param value
     *            the value to be added to this collection
     * @return <tt>true</tt> if this collection changed as a result of the
     *         call
     */
    public boolean add(int value);

    /**
     * Removes all instances of <tt>value</tt> in this collection
     * 
     * @param value
     *            the value to be removed from this collection
     * @return <tt>true</tt> if this collection changed as a result of the
     *         call
     */
    public boolean remove(int value);

    /**
     * Returns <tt>true</tt> if this collection contains all of the elements
     * in the specified collection.
     * 
     * @param c
     *            collection to be checked for inclusion in this collection
     * @return <tt>true</tt> if this collection contains all of the elements
     *         in the specified collection
     */
    public boolean containsAll(IntCollection c);

    /**
     * Adds all of the elements in the specified collection to this collection
     * 
     * @param c
     *            collection whose elements are to be added to this collection
     * @return <tt>true</tt> if this collection changed as a result of the
     *         call
     */
    public boolean addAll(IntCollection c);

    /**
     * Removes all of this collection's elements that are also contained in the
     * specified collection
     * 
     * @param c
     *            collection containing elements to be removed from this
     *            collection
     * @return <tt>true</tt> if this collection changed as a result of the
     *         call
     */
    public boolean removeAll(IntCollection c);

    /**
     * Retains only the elements in this collection that are contained in the
     * specified collection (optional operation). In other words, removes from
     * this collection all of its elements that are not contained in the
     * specified collection.
     * 
     * @param c
     *            collection containing elements to be retained in this
     *            collection
     * @return <tt>true</tt> if this collection changed as a result of the
     *         call
     */
    public boolean retainAll(IntCollection c);

    /**
     * Removes all of the elements from this collection (optional operation,
     * size will be 0 afterwards)
     */
    public void clear();

    /**
     * Compares the specified object with this collection for equality.
     * <p>
     * While the <tt>IntCollection</tt> interface adds no stipulations to
     * the general contract for <tt>Collection.equals</tt>, programmers who
     * implement the <tt>IntCollection</tt> interface directly (in other words,
     * create a class that is a <tt>IntCollection</tt> but is not a <tt>IntList</tt>
     * or <tt>IntSet</tt>) must observe the following restrictions:
     * <ul>
     * <li>The result must be symmetric.
     * <li>The result must be consistent over time.
     * </ul>
     * 
     * @param o
     *            object to be compared with this collection
     * @return <tt>true</tt> if the object is equal to this collection
     */
    public boolean equals(Object o);

    /**
     * Returns the hash code value for this collection.
     * 
     * @return the hash code value for this collection
     */
    public int hashCode();
}

package com.renrevia.util;

/**
 * Ordered long list with index access, modelled on java.util.List.
 */
public interface LongList extends LongCollection {
    /**
     * Returns the number of elements in this vector.
     * 
     * @return the number of elements in this vector.
     */
    int size();

    /**
     * Tests if this vector has no components.
     * 
     * @return true if and only if this vector has no components, that is, its
     *         size is zero.
     */
    boolean isEmpty();

    /**
     * Searches for the specified object. Returns true if the object was found.
     * 
     * @param elem an element.
     * @return true if and only if the specified object is the same as a
     *         component in this vector.
     */
    boolean contains(long elem);

    /**
     * Returns an iterator over the elements in this vector
     * 
     * @return iterator
     */
    LongIterator iterator();

    /**
     * Returns the vector as array.
     * 
     * @return array of longs
     */
    long[] toArray();

    /**
     * Removes the first occurrence of the argument from this vector. If the
     * object is found in this vector, each component in the vector with an
     * index greater or equal to the object's index is shifted downward to have
     * an index one smaller than the value it had previously.
     * 
     * @param elem the component to be removed.
     * @return true if the argument was a component of this vector; false
     *         otherwise.
     */
    boolean remove(long elem);

    /**
     * Removes the element on position <code>index</code>.
     * 
     * @param index position
     * @return removed element
     */
    long removeAt(int index);

    /**
     * Appends the specified element to the end of this vector.
     * 
     * @return true (always)
     */
    boolean add(long elem);

    /**
     * Tests if this vector contains all elements of collection.
     * 
     * @param c the collection.
     * @return true if and only if this vector contains all elements of
     *         collection
     */
    boolean containsAll(LongCollection c);

    /**
     * Appends all of the elements in the specified Collection to the end of
     * this vector.
     * 
     * @param c the collection.
     * @return true (always)
     */
    boolean addAll(LongCollection c);

    /**
     * Inserts all of the elements in the specified Collection into this list at
     * the specified position.
     * 
     * @param index the index.
     * @param c the collection.
     * @return true (always)
     */
    boolean addAll(int index, LongCollection c);

    /**
     * Removes from this vector all elements that are contained in collection
     * c. Remaining components are shifted downward to have an index smaller
     * than the value they had previously.
     * 
     * @param c the collection.
     * @return boolean
     */
    boolean removeAll(LongCollection c);

    /**
     * Retains elements from this vector only those which also contained in
     * collection c. Components which are not contained in collection c shifted
     * downward to have an index smaller than the value it had previously.
     * 
     * @param c the collection.
     * @return boolean
     */
    boolean retainAll(LongCollection c);

    /**
     * Removes all of the elements from this collection (optional operation).
     * 
     * @throws UnsupportedOperationException clear is not supported by this
     *  collection.
     */
    void clear();

    /**
     * Compares the specified Object with this List for equality. Returns true
     * if and only if the specified Object is also a List, both Lists have the
     * same size, and all corresponding pairs of elements in the two Lists are
     * equal. In other words, two Lists are defined to be equal if
     * they contain the same elements in the same order.
     *
     * @param obj the Object to be compared for equality with this List.
     * @return true if the specified Object is equal to this List
     */
    boolean equals(Object obj);

    /**
     * Returns the hash code value for this List.
     *
     * @return the hash code value for this List.
     */
    int hashCode();

    /**
     * Returns the element at the specified position in this list.
     *
     * @param index index of element to return.
     * @return the element at the specified position in this list.
     * @throws IndexOutOfBoundsException if the index is out of range.
     */
    long get(int index);


    /**
     * Replaces the element at the specified position in this list with the
     * specified element.
     *
     * @param index index of element to replace.
     * @param element element to be stored at the specified position.
     * @return the element previously at the specified position.
     * @throws IndexOutOfBoundsException if the index is out of range
     */
    long set(int index, long element);


    /**
     * Inserts the specified element at the specified position in this list.
     * Shifts the element currently at that position (if any) and any
     * subsequent elements to the right.
     *
     * @param index index at which the specified element is to be inserted.
     * @param element element to be inserted.
     * @throws IndexOutOfBoundsException if the index is out of range.
     */
    void add(int index, long element);

    /**
     * Searches for the first occurence of the given argument.
     *
     * @param element an element.
     * @return the index of the first occurrence of the argument in this list;
     *         returns -1 if the object is not found.
     */
    int indexOf(long element);

    /**
     * Returns the index in this list of the last occurrence of the specified
     * element, or -1 if the list does not contain this element.
     *
     * @param element an element.
     * @return the index in this list of the last occurrence of the specified
     *         element, or -1 if the list does not contain this element.
     */
    int lastIndexOf(long element);

    /**
     * Returns a list iterator of the elements in this list (in proper
     * sequence).
     *
     * @return a list iterator of the elements in this list (in proper
     * sequence).
     */
    LongListIterator listIterator();


    /**
     * Returns a list iterator of the elements in this list (in proper
     * sequence), starting at the specified position in the list.
     *
     * @param index index of first element to be returned from the list
     *        iterator (by a call to the next method).
     * @return a list iterator of the elements in this list (in proper
     * sequence), starting at the specified position in the list.
     * @throws IndexOutOfBoundsException if the index is out of range (index
     * &lt; 0 || index &gt; size()).
     */
    LongListIterator listIterator(int index);

    /**
     * Returns a view of the portion of this list between the specified
     * fromIndex, inclusive, and toIndex, exclusive. (If fromIndex and toIndex
     * are equal, the returned list is empty.) The returned list is backed by
     * this list, so non-structural changes in the returned list are reflected
     * in this list, and vice-versa.
     *
     * @param fromIndex low endpoint (inclusive) of the subList.
     * @param toIndex high endpoint (exclusive) of the subList.
     * @return a view of the specified range within this list.
     * @throws IndexOutOfBoundsException for an illegal endpoint index value
     * (fromIndex &lt; 0 || toIndex &gt; size || fromIndex &gt; toIndex).
     */
    LongList subList(int fromIndex, int toIndex);
}

package com.renrevia.util;

/**
 * An ordered collection of int values.
 */
public interface IntList extends IntCollection
{
  /**
   * An ordered list of ints with the List operations on primitives.
   */
  public int size();

  /**
   * Tests if this list has no elements.
   * 
   * @return True if this list has no elements.
   */
  public boolean isEmpty();

  /**
   * Tests if this list contains the specified value.
   * 
   * @param elt
   *            Value whose presence in this list is to be tested.
   * @return True if this list contains the specified value.
   */
  public boolean contains(int elt);

  /**
   * Returns an iterator over the values in this list.
   * 
   * @return An iterator over the values in this list.
   */
  public IntIterator iterator();

  /**
   * Returns an array containing all of the values in this list.
   * 
   * @return An array containing all of the values in this list.
   */
  public int[] toArray();

  /**
   * Removes a single instance of the specified value from this list if it is
   * present.
   * 
   * @param elt
   *            Element to be removed from this list, if present.
   * @return True if this list changed as a result of the call.
   */
  public boolean remove(int elt);

  /**
   * Removes the element at the specified index from this list.
   * 
   * @param index
   *            Index of the element to remove.
   * @return The removed element.
   */
  public int removeAt(int index);

  /**
   * Adds a single element into this list.
   * 
   * @param elt
   *            Element to add to this list.
   * @return True if this list changed as a result of the call.
   */
  public boolean add(int elt);

  /**
   * Tests if this list contains all of the elements of the specified
   * collection.
   * 
   * @param c
   *            Collection to be checked for containment in this list.
   * @return True if this list contains all of the elements of the specified
   *         collection.
   */
  public boolean containsAll(IntCollection c);

  /**
   * Appends all of the elements in the specified collection to the end of this
   * list.
   * 
   * @param c
   *            Collection containing elements to be added to this list.
   * @return True if this list changed as a result of the call.
   */
  public boolean addAll(IntCollection c);

  /**
   * Appends all of the elements in the specified array to the end of this list.
   * 
   * @param elts
   *            Array containing elements to be added to this list.
   * @return True if this list changed as a result of the call.
   */
  public boolean addAll(int[] elts);

  /**
   * Inserts all of the elements in the specified collection into this list,
   * starting at the specified position.
   * 
   * @param index
   *            Starting index of insertion.
   * @param c
   *            Collection containing elements to be added to this list.
   * @return True if if this list changed as a result of the call.
   */
  public boolean addAll(int index, IntCollection c);

  /**
   * Removes all of this list's elements that are also contained in the
   * specified collection.
   * 
   * @param c
   *            Collection of elements to be removed from this list.
   * @return True if this list changed as a result of the call.
   */
  public boolean removeAll(IntCollection c);

  /**
   * Retains only the elements in this list that are contained in the specified
   * collection.
   * 
   * @param c
   *            Collection of elements to be retained in this list.
   * @return True if this list changed as a result of the call.
   */
  public boolean retainAll(IntCollection c);

  /**
   * Removes all of the elements from this list.
   */
  public void clear();

  /**
   * Compares the specified object with this list for equality.
   * 
   * @param o
   *            Object to be compared for equality with this list.
   * @return True if the specified object is equal to this list.
   */
  public boolean equals(Object o);

  /**
   * Returns the hash code value for this list.
   * 
   * @return The hash code value for this list.
   */
  public int hashCode();

  /**
   * Returns the element at the specified position in this list.
   * 
   * @param index
   *            Index of element to return.
   * @return The element at the specified position in this list.
   */
  public int get(int index);

  /**
   * Replaces the element at the specified position in this list with the
   * specified element
   * 
   * @param index
   *            Index of element to replace.
   * @param elt
   *            Element to be stored at the specified position.
   * @return The element previously at the specified position.
   */
  public int set(int index, int elt);

  /**
   * Inserts the specified element at the specified position in this list. Shifts
   * the element currently at that position (if any) and any subsequent elements
   * to the right.
   * 
   * @param index
   *            Index at which the specified element is to be inserted.
   * @param elt
   *            Element to be inserted.
   */
  public void add(int index, int elt);

  /**
   * Returns the index of the first occurrence of the specified element in this
   * list, or -1 if this list does not contain the element.
   * 
   * @param elt
   *            Element to search for.
   * @return The index of the first occurrence of the specified element in this
   *         list, or -1 if this list does not contain the element.
   */
  public int indexOf(int elt);

  /**
   * Returns the index of the last occurrence of the specified element in this
   * list, or -1 if this list does not contain the element.
   * 
   * @param elt
   *            Element to search for.
   * @return The index of the last occurrence of the specified element in this
   *         list, or -1 if this list does not contain the element.
   */
  public int lastIndexOf(int elt);

  /**
   * Returns a list iterator of the elements in this list.
   * 
   * @return A list iterator of the elements in this list.
   */
  public IntListIterator listIterator();

  /**
   * Returns a list iterator of the elements in this list, starting at the
   * specified position in this list.
   * 
   * @param index
   *            Index at which to start iteration.
   * @return A list iterator of the elements in this list, starting at the
   *         specified position in this list.
   */
  public IntListIterator listIterator(int index);

  /**
   * Returns a view of the portion of this list between the specified fromIndex,
   * inclusive, and toIndex, exclusive.
   * 
   * @param fromIndex
   *            Low endpoint (inclusive) of the sublist.
   * @param toIndex
   *            High endpoint (exclusive) of the sublist.
   * @return A view of the portion of this list between the specified fromIndex,
   *         inclusive, and toIndex, exclusive.
   */
  public IntList subList(int fromIndex, int toIndex);
}

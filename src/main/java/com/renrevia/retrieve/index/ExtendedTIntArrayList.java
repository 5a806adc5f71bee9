package com.renrevia.retrieve.index;

import gnu.trove.TIntArrayList;

/**
 * An extended TIntArrayList providing direct access to it's data.
 */

public class ExtendedTIntArrayList extends TIntArrayList 
{
  private static final long serialVersionUID = 8100L;
  static { new String("$Id: ExtendedTIntArrayList.java 42649 2012-06-18 16:26:55Z dev@build.example $"); }

  /**
   * No-arg constructor
   */
  public ExtendedTIntArrayList() {
    super();
  }


  /**
   * Initialize new TIntArrayList with a given capacity
   */
  public ExtendedTIntArrayList(int capacity) {
    super(capacity);
  }


  /**
   * Initialize new TIntArrayList using the given int array
   */
  public ExtendedTIntArrayList(int[] values) {
    // The array is used directly, not copied, so later changes through either reference affect
    // both.
    this._data = values;
    this._pos = values.length;
  }



  public String toString() {
    StringBuffer sb = new StringBuffer("EXTI ");
    for(int i=0; i < this._pos; i++) {
      sb.append(this._data[i] + ",");
    }
    return sb.toString();
  }


  // needed for sizing read-in buffer
  public int getCapacity() {
    return this._data.length;
  }

  /**
   * Get data-array
   */
  public int[] getData() {
    return this._data;
  }


  /**
   * Set the (fill-) size pointer that can be used by other methods, but
   * e.g. not by set()!
   */
  public void setSizeQuick(int size) {
    this._pos = size;
  }
  
  public void insert2(int offset, int value1, int value2) 
  {
    ensureCapacity(this._pos + 2);
    // Opens a two-slot gap at offset by shifting the tail right; offset must lie within 0 to size.
    System.arraycopy(this._data, offset, this._data, offset + 2, this._pos - offset);
    this.setQuick(offset++, value1);
    this.setQuick(offset, value2);
    this._pos += 2;
  }
  
  public void set(int[] new_data) 
  {
    this._data = new_data;
    this._pos = this._data.length;
  }

  /**
   * No capacity check: the backing array must already hold len values or arraycopy throws.
   */
  public void set(int[] new_data, int start, int len) 
  {
    System.arraycopy(new_data, start, this._data, 0, len);
    this._pos = len;
  }
  
  public void set(ExtendedTIntArrayList new_data, int start, int len) 
  {
    System.arraycopy(new_data._data, start, this._data, 0, len);
    this._pos = len;
  }
  
  /**
   * No capacity check: the backing array must have room for the tail's size beyond the current
   * fill size.
   */
  public void append(ExtendedTIntArrayList tail) 
  {
    System.arraycopy(tail._data, 0, this._data, this._pos, tail.size());
    this._pos += tail.size();
  }
  
  /**
   * Goes through add() per value, so capacity grows as needed, unlike the bulk append above.
   */
  public void append(TIntArrayList tail) 
  {
    int size = tail.size();
    for (int i = 0; i < size; i++)
    {
      this.add(tail.get(i));
    }
  }
}

/*
 * Pairs a string table with an array counting how many times each string id was put.
 */
package com.renrevia.util.nlp;

import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableRWImpl;

public class StringTableAndCount
{
  static final int INITIAL_SIZE = 100000;
  String _name;
  StringTable _st;
  /**
   * Indexed by string id. Ids that were never put read 0.
   */
  int[] _counts;
  
  public StringTableAndCount(String name)
  {
    _name = name;
    _counts = new int[100000];
    _st = new StringTableRWImpl();
  }
  
  /**
   * When the id reaches the array length, the array doubles once, so id 100000 grows it to 200000
   * slots.
   */
  public int put(String item)
  {
    int id = _st.put(item);
    
    if (id >= _counts.length)
    {
      int[] temp = new int[_counts.length * 2];
      System.arraycopy(_counts, 0, temp, 0, _counts.length);
      _counts = temp;
    }
    _counts[id] += 1;
    return id;
  }
  
  public String get(int id)
  {
    return _st.get(id);
  }
  
  /**
   * An id beyond the array length throws ArrayIndexOutOfBoundsException.
   */
  public int getCount(int id)
  {
    return _counts[id];
  }
  
  public StringTable getST() {
    return _st;
  }
  
  /**
   * Returns the backing array, which is usually longer than size() and has trailing zeros.
   */
  public int[] getCounts() {
    return _counts;
  }
  
  public String getName() {
    return _name;
  }
  
  public int size() {
    return _st.size();
  }
}

package com.renrevia.stringtable;

import com.renrevia.util.StringCollection;
import com.renrevia.util.StringHashList;
import com.renrevia.util.StringList;

import java.io.Serializable;

/**
 * Read/write string table backed by a StringHashList.
 * Index 0 always holds a placeholder entry.
 * @see StringTableWriter
 */
public class StringTableRWImpl implements StringTable, Serializable
{
   static
   {
      new String("$Id: StringTableRWImpl.java 14733 2008-12-10 00:10:39Z Build $");
   }

   private static final long serialVersionUID = 8100L;

   private StringHashList _table = new StringHashList();

   /**
    * Stays null until set by a constructor or setType; getType then returns null.
    */
   private StringTable.TableType _type = null;

   private int _updatePoint = 0;

   public StringTableRWImpl()
   {
      _table.put("EMPTY_SLOT");
   }


   public StringTableRWImpl( TableType type )
   {
      _table.put("EMPTY_SLOT");
      _type = type;
   }


   public StringTableRWImpl(StringCollection c, TableType type)
   {
      _table.put("EMPTY_SLOT");
      _table.addAll(c);
      _type = type;
   }


   public TableType getType()
   {
      return _type;
   }


   public synchronized void setType(TableType type)
   {
      this._type = type;
   }


   public int getUpdatePoint()
   {
      return _updatePoint;
   }


   public synchronized void setUpdatePoint( int point )
   {
      this._updatePoint=point;
   }


   // StringTable.
   public synchronized int size()
   {
      return _table.size();
   }


   public synchronized int bufferSize()
   {
      return _table.bufferSize();
   }


   // Slot 0 always holds the placeholder entry.
   public synchronized boolean isEmpty()
   {
      // A table holding only the placeholder has size 1 and counts as empty.
      return _table.size() < 2;
   }


   public synchronized String[] toArray()
   {
      return _table.toArray();
   }


   public synchronized boolean containsAll(StringCollection c)
   {
      return _table.containsAll(c);
   }


   public synchronized boolean addAll(StringCollection c)
   {
      return _table.addAll(c);
   }


   // StringTableWriter.

   /**
    * Puts the given string into this table.
    * @param str string value.
    * @return index of added string
    */
   public synchronized int put(String str)
   {
      // Returns the index for the string, which may be an existing index if the string is already
      // present, as the hash list allows.
      return _table.put(str);
   }


   public synchronized String get(int index)
   {
      return _table.get(index);
   }


   /**
    * Adds the given string to the end of the string buffer.
    * No check for uniqueness of the added string to other strings in the buffer is done.
    * @param str string that will be added to the end of the string buffer
    * @return always true
    */
   public synchronized boolean add(String str)
   {

      // Unlike put, this may create duplicates, so indexOf and lastIndexOf can differ.
      return _table.add(str);
   }


   /**
    * Returns the index within the buffer of the first string occurence that is lexicographically equal
    * to the given query string, or if there is no such match, returns -1.
    * @param str string to be matched in the string buffer
    * @return the zero-based index of the first occurence of the supplied string, or -1 if there is no such occurence
    */
   public synchronized int indexOf(String str)
   {
      return _table.indexOf(str);
   }


   /**
    * Returns the index within the buffer of the last string occurence that is lexicographically equal
    * to the given query string, or if there is no such match, returns -1.
    * @param str string to be matched in the string buffer
    * @return the zero-based index of the last occurence of the supplied string, or -1 if there is no such occurence
    */
   public synchronized int lastIndexOf(String str)
   {
      return _table.lastIndexOf(str);
   }



   public synchronized boolean contains(String str)
   {
      return _table.contains(str);
   }

   
   public synchronized StringList subList(int fromIndex, int toIndex)
   {
      return _table.subList(fromIndex, toIndex);
   }

   
   public synchronized String toString()
   {
      return _table.toString();
   }
}

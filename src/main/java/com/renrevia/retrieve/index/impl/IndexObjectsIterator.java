/*
 * Walks the values of a Trove int-keyed map in the order of its key array, which is copied once at
 * construction; removal is not supported.
 */
package com.renrevia.retrieve.index.impl;

import gnu.trove.TIntObjectHashMap;

public class IndexObjectsIterator implements java.util.Iterator
{
 static
 {
  String id = "$Id: IndexObjectsIterator.java 42649 2012-06-18 16:26:55Z build.user@company.example $";
 }

 TIntObjectHashMap map;
 int[] index;
 int i;
 public IndexObjectsIterator(TIntObjectHashMap m)
 {
  map = m;
  // Keys are fixed here, so entries added to the map later are never visited.
  index = map.keys();
  i = 0;
 }

 public boolean hasNext()
 {
  return (i < index.length);
 }

 public Object next()
 {
  if (i >= index.length)
   throw new java.util.NoSuchElementException();
  int key = index[i++];

  return map.get(key);
 }

 public void remove()
 {
  throw new java.lang.UnsupportedOperationException();
 }
}

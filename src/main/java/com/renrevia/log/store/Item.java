/*
 * Identifies a log by jvm name and sequence number with a modification time. Items sort by
 * lastModified ascending only, so jvm and seq never affect order. Status starts as ENTRY_ROTATED.
 */
package com.renrevia.log.store;

class Item implements Comparable
{
  String jvm;
  long lastModified = 1;
  int seq;
  private int statue = LogStoreIndexEntry.ENTRY_ROTATED;
  
  public Item(String jvm, int seq, long modified)
  {
    this.jvm = jvm;
    this.lastModified = modified;
    this.seq = seq;
  }
  public int compareTo(Object o)
  {
    Item other = (Item)o;
    if(other.lastModified > lastModified)
      return -1;
    if(other.lastModified < lastModified)
      return 1;
    
    
      return 0;
  }
  public int getStatue() 
  {
    return statue;
  }
  public void setStatue(int statue) 
  {
    this.statue = statue;
  }

}

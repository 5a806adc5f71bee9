/*
 * Holds one document's meta name and value ids and orders records by name, then docId; value is
 * ignored, so records differing only in value compare equal.
 */
package com.renrevia.retrieve.newIndex;

public class MetaRecord implements Comparable{
  static {new String("$Id: MetaRecord.java 42649 2012-06-18 16:26:55Z developer@vendor.example $"); }

  public int docId;
  public int name;
  public int value;
  
  MetaRecord(int doc,int nam,int val){
    docId=doc;
    name=nam;
    value=val;
  }
  
  public int compareTo(Object o){
    MetaRecord other = (MetaRecord)o;
    if (name<other.name)
      return -1;
    if (name>other.name)
      return 1;
    if (docId<other.docId)
      return -1;
    if (docId>other.docId)
      return 1;
    return 0;
  }
}

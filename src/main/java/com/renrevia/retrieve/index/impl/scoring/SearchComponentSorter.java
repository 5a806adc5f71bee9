package com.renrevia.retrieve.index.impl.scoring;

import com.renrevia.dictionary.rules.userdata.SearchComponent;

import gnu.trove.TIntObjectHashMap;
import gnu.trove.TObjectProcedure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * 
 * It sorts the collection by ordering the search component by score in
 * different bucket based on the collection id and then distributing the sorted
 * list of search components evenly within lists
 */
public class SearchComponentSorter
    implements Serializable {

    public SearchComponentSorter() {
    }

    private static final long serialVersionUID = 8100L;


    /** Distribute the lists of SC, sorted by score in different
   * bucket based on collec_id, evenly within collec_id */
  public static void sort(final List list) {

    TIntObjectHashMap collectionSCs = new TIntObjectHashMap();

    for (int i = 0; i < list.size(); i++) {
      SearchComponent sc = (SearchComponent)list.get(i);
      List l = (List)collectionSCs.get(sc.getCollectionID());
      if (l == null) {
        l = new LinkedList();
        collectionSCs.put(sc.getCollectionID(), l);
      }
      l.add(sc);
    }

    // An empty list needs no reordering.
    if (collectionSCs.size() == 0) return;

    final List scLists = new ArrayList(collectionSCs.size());
    collectionSCs.forEachValue(new TObjectProcedure() {
      public boolean execute(Object o) {
        List l = (List)o;
        // Each collection's components are sorted on their own before interleaving.
        Collections.sort(l, Scoring.SC_MATCH_COMPARATOR);
        scLists.add(l);
        return true;
      }
    });

    // Buckets are ordered by collection ID so each round visits collections in a fixed order;
    // every bucket holds at least one entry here.
    Collections.sort
        (scLists, 
         new Comparator() {
           
           public boolean equals(Object other) {
             return true;
           }

           public int compare(Object o1, Object o2) {
             List l1 = (List)o1;
             List l2 = (List)o2;
             return ((SearchComponent)l1.get(0)).getCollectionID() -
                     ((SearchComponent)l2.get(0)).getCollectionID();
           }
         }
        );

    List rowList = new ArrayList();
    int arrayPos = 0;
    // Each round takes the head of every non-empty bucket, sorts that row and writes it back, so
    // the best component of every collection comes before any collection's second.
    while (true) {
      for (int i = 0; i < scLists.size(); i++) {
        LinkedList l = (LinkedList)scLists.get(i);
        if (l.size() == 0) 
          continue;
        rowList.add(l.removeFirst());
      }
      // every bucket is exhausted
      if (rowList.isEmpty())
        return;
      Collections.sort(rowList, Scoring.SC_MATCH_COMPARATOR);
      for (int i = 0; i < rowList.size(); i++) {
        // The rows together hold every input element once, so the writes fill the list exactly.
        list.set(arrayPos++, rowList.get(i));
      }
      rowList.clear();
    }
  }  
    
}

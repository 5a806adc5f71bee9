package com.renrevia.util.sort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class performs a topographical sort of items.
 *
 */
public class TopologicalSort
{

    /**
     * We will store each item in the list.  Each item in the list
     * will point to other items.  These are the items that depend
     * on the item.
     */
    HashMap hOrderingTable;

    /**
     * This is the list of items that have no dependencies.  These
     * are the items that will be first in the list.
     */
    HashSet hZeroCounts;

    /**
     * Constructs a null instance of this class.
     */
    public TopologicalSort() {
        hOrderingTable = new HashMap();
        hZeroCounts = new HashSet();
    }

    /**
     * Construct a Topological sort with a series of partial
     * orderings.
     */
    public TopologicalSort(List lOrderings) {
        this();
        Iterator itOrderings = lOrderings.iterator();
        while (itOrderings.hasNext()) {
            addOrdering((PartialOrdering) itOrderings.next());
        }
    }

    /**
     * Resets the topological sort to be able to do the sort
     * again
     */
    public void reset() {
        hZeroCounts.clear();
        hOrderingTable.clear();
    }

    /**
     * Inserts an ordering into the topological sort.
     */
    public void addOrdering(PartialOrdering pOrdering) {
        // Establish the left and right partial ordering items
        Object pLeft = pOrdering.getLeft();
        Object pRight = pOrdering.getRight();

        // Obtain the ordering of the left item.  If there isn't
        // one, then add one.
        TopData pData = (TopData) hOrderingTable.get(pLeft);
        // A left item seen for the first time has no predecessors yet, so it starts in the
        // zero-count set.
        if (pData == null) {
            pData = new TopData();
            hOrderingTable.put(pLeft, pData);
            hZeroCounts.add(pLeft);
        }

        // Attempt to add an ordering for the right side of
        // item to this left side item.  If we are successful,
        // we have to modify the dependencies for the right
        // side item
        if (pData.addDependent(pRight)) {
            // Obtain the ordering of the right item.  If there
            // isn't one, then add one.
            pData = (TopData) hOrderingTable.get(pRight);
            // A right item seen for the first time is added to the table but not to the zero-count
            // set, because it is about to get a count of one.
            if (pData == null) {
                pData = new TopData();
                hOrderingTable.put(pRight, pData);
            }
            // Add a dependency count to the data.
            if (pData.addDependencyCount()) {
                // This item has a dependency, so we remove it from
                // the zero items list.
                hZeroCounts.remove(pRight);
            }
        }
    }

    /**
     * Returns the items in their sorted order.
     */
    public List sort() {
        // Create the list of items that will be returned as
        // an ordered list.
        ArrayList aOrderedItems = new ArrayList();

        // We need a shadow copy of the new zero counts items
        HashSet hNewZeros = new HashSet();

        // As long as there are items remaining, process them.
        while (hZeroCounts.size() > 0) {
            // The sort works in rounds. Each round emits every item whose count is zero, in hash
            // order, so the order within a round is not fixed. The sort consumes the table; call
            // reset and add the orderings again before sorting again.
            Iterator itZeros = hZeroCounts.iterator();
            while (itZeros.hasNext()) {
                // Move this zero count item to the ordered items list.
                // This list will be passed back.
                Object pKey = itZeros.next();
                TopData pData = (TopData) hOrderingTable.get(pKey);
                aOrderedItems.add(pKey);
                hOrderingTable.remove(pKey);

                // This item's dependents have one less dependency now, so
                // we can subtract one from their count.  If their count goes
                // to zero, we can put them on the list for the next round.
                Iterator itDependents = pData.getDependents().iterator();
                while (itDependents.hasNext()) {
                    // This dependent has 1 less dependency now.  It will
                    // now have one less dependency.
                    Object pValue = itDependents.next();
                    // Any dependent still in the table is found here. Items in a cycle never reach
                    // zero and stay in the table for getRemaining.
                    pData = (TopData) hOrderingTable.get(pValue);

                    // If this dependent has no more dependencies, then we can
                    // add it to the next round of zero dependencies.
                    if (pData.subtractDependencyCount()) {
                        hNewZeros.add(pValue);
                    }
                }
            }
            // Swap the new zeros with the zero count list
            HashSet temp = hZeroCounts;
            // The two sets are swapped rather than reallocated. The old zero set is then cleared
            // and reused to collect the next round.
            hZeroCounts = hNewZeros;
            hNewZeros = temp;
            hNewZeros.clear();
        }

        // Return the now ordered list of items.
        return aOrderedItems;
    }


    /**
     * Returns the list of items that could not be added to the order
     * because a partial order circularly references itself.
     */
    public List getRemaining() {
        // We return a list of all items left in the order table
        ArrayList aRemaining = new ArrayList();
        // Only the items left over after sort appear here. These are the items on a cycle and the
        // items that depend on one. Before sort runs, this lists every item.
        Iterator itEntries = hOrderingTable.entrySet().iterator();
        while (itEntries.hasNext()) {
            Map.Entry pEntry = (Map.Entry) itEntries.next();
            aRemaining.add(pEntry.getKey());
        }

        // Return the remaining items
        return aRemaining;
    }

    /**
     * This class holds the list of the items that depend on
     * the ordering.  This class will be inserted in the
     * ordering table hashmap.
     */
    class TopData
    {
        /**
         * All of the items that depend on this current ordering.
         * These are the items that once zero'd out, will be the
         * next zero dependency items.
         */
        public HashSet hDependents;
        public int nDependencyCount;

        /**
         * Nulls construction for this class.
         */
        public TopData() {
            hDependents = new HashSet();
            nDependencyCount = 0;
        }

        /**
         * Returns the items that depend on this item.
         */
        public Set getDependents() {
            return hDependents;
        }

        /**
         * Adds an item to the right side of this ordering.
         */
        public boolean addDependent(Object pDependent) {
            return hDependents.add(pDependent);
        }

        /**
         * This method adds a dependency to this item.  We will
         * indicates if the item was previously zero valued.
         */
        public boolean addDependencyCount() {
            // Add in a dependency count.
            boolean bReturn = false;
            // The count is the number of distinct predecessors that have not yet been emitted.
            nDependencyCount++;

            // If this is the first dependency added, then
            // indicate to the other that they need to handle it.
            if (nDependencyCount == 1) {
                bReturn = true;
            }

            // Return whether this item was previous zero count
            return bReturn;
        }

        /**
         * There is 1 less item that this one depends on.  We
         * will indicate if the this item is as zero dependencies
         * left.  Or wether it already had zero.
         */
        public boolean subtractDependencyCount() {

            // If this item already had zero count, that is not
            // really an error condition, as we could have an
            // entry where all ready have zero count but we are
            // the only ones referencing them.
            if (nDependencyCount == 0) {
                // A count that is already zero still reports true, so the item is queued again. In
                // the sort as shown, this is not reached.
                return true;
            }

            // There is one less dependency now.  Decrement this
            // item's count of dependencies.
            nDependencyCount--;

            // If this item has no more dependencies, we will
            // indicate that it has zero valued.
            if (nDependencyCount == 0) {
                return true;
            }

            // Still has positive valued, we will indicate as
            // such in the return value.
            return false;
        }

    }

}

/*
 * Collects (docId, sort value) pairs for a find query, sorts them by the sort value and lets
 * callers read them back by position. Each entry is a two-element Object[] with the boxed docId at
 * index 0 and the sort value at index 1, and getDocId and getSortValue rely on that layout.
 * Positions follow insertion order until sortResults reorders the list in place. dumpResults
 * writes a capped text listing through FindLogEvents.
 */
package com.renrevia.find;

import com.renrevia.infra.Execution;
import com.renrevia.log.Log;

import java.util.ArrayList;
import java.util.Collections;

public class FindDocumentResults 
{
    protected ArrayList results;
    
    public FindDocumentResults() {
        
        results = new ArrayList();
    }

    public void addResult(int docId, Object sortValue) {

        results.add(new Object[] { new Integer(docId), sortValue });
    }

    public ArrayList sortResults(boolean sortAscending) {
        
        ObjectArrayComparator comp = new ObjectArrayComparator();
        // Index 1 selects the sort-value slot of each entry, so docIds play no part in the order.
        comp.setObjectIndex(1);
        if (!sortAscending)
            comp.setShouldReverse(true);

        // Sorts in place and returns the internal list itself, so the caller and this object see
        // the same order.
        Collections.sort(results,comp);
        return results;
    }

    public int getDocId(int idx) {
        
        Object[] tmp = (Object[])results.get(idx);
        return ((Integer)tmp[0]).intValue();
    }
    
    public Object getSortValue(int idx) {
        
        Object[] tmp = (Object[])results.get(idx);
        return tmp[1];
    }
    
    public int size() {
    	return results.size();
    }
    
    public void dumpResults(String mode) {
        
        Log log = Execution.context().log();
        // Returns early when shouldLog(4) is false, so the listing string is only built when it
        // can be logged.
        if (!log.shouldLog(4)) return;
        final int MAX_RESULTS = 1024;
        StringBuffer sb = new StringBuffer(1024);
        if(results != null && results.size() > 0) {
            // With 1500 results only entries 0 to 1023 are listed and mode "x" becomes
            // "x-truncated", while the logged count stays 1500.
            if (results.size() > MAX_RESULTS)
                mode += "-truncated";
            for (int i=0;i<results.size() && i<MAX_RESULTS;i++) {
                Object[] tmp = (Object[])results.get(i); 
                if (i != 0)
                    sb.append("\n");
                sb.append(i).append(": docId: ").append(tmp[0]).append(" -> ");
                Object o = tmp[1];
                if (o != null)
                    sb.append(o.toString());
                else
                    sb.append("null");
            }
            FindLogEvents.logFindDumpResults(mode,results.size(),sb.toString());
        } else
            FindLogEvents.logFindDumpNoResults();
    }
}

/*
 * Turns a per-document yes or no test, which subclasses supply through matches, into a match
 * result. Classify walks every searchable collection, or only the one whose name equals type, and
 * asks matches about each document id. Each accepted document is recorded as a single range over
 * all of its tokens.
 */
package com.renrevia.navigate.classify;

import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.navigate.NavigationException;
import com.renrevia.retrieve.index.ComputedRangesLite;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.index.RangeEntryLite;
import com.renrevia.retrieve.newIndex.ExtraDocData;
import com.renrevia.util.StringIterator;

import gnu.trove.TIntIntHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class DocumentMetaDataClassifier extends UnstructuredClassifierAdapter {

    static {
	new String ("$Id: DocumentMetaDataClassifier.java 42649 2012-06-18 16:26:55Z dev.one@mail.example $");
    }


    protected abstract boolean matches(int id, ExtraDocData edd)
	throws NavigationException;

    /**
     * Copies the searchable collection names into a list in iterator order.
     */
    public static List getCollections()
	throws RenreviaException {
        ArrayList collections = new ArrayList();
        StringIterator i = getSearchableCollections().iterator();
        while(i.hasNext()) {
            String coll = i.next();
	    collections.add(coll);
        }
	return collections;
    }

    public MatchLite classify(String type) throws RenreviaException {
	TIntIntHashMap results = new TIntIntHashMap();
	List collections = getCollections();
	for (int i=0; i<collections.size(); i++) {
	    String coll = (String) collections.get(i);
	    // A null type means every collection is scanned.
	    if ((type==null) || (type.equals(coll))) {
		ExtraDocData edd = Execution.context().navigation().getExtraDocData(coll);
		
		int [] docIDs = edd.getDocumentIds();
		for (int c=0; c<docIDs.length; c++) {
		    int id = docIDs[c];
		    if (matches(id, edd)) {
			// The range end is the last token index: 12 tokens give 11, so the range runs from 0
			// to 11, while 0 tokens give -1 and the document is left out.
			int docLength = edd.getTokenCount(id) - 1;
			if (docLength != -1) {
			    // Documents without any tokens are not added.
			    results.put(id, docLength);    
			}
		    }
		}
	    }
	}
	RangeEntryLite m = new RangeEntryLite(1024);
	int[] keys = results.keys();
	// Hash map keys come back in no set order, so sorting makes documents go into the result by
	// ascending id.
	Arrays.sort(keys);
	for (int i=0; i<keys.length; i++) {
	    int doc = keys[i];
	    ComputedRangesLite ranges = new ComputedRangesLite();
	    ranges.append(0, results.get(doc));
	    m.addDocument(doc, ranges);
	}
	return m;
    }

}

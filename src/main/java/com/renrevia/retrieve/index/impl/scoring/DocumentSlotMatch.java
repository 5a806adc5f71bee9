/*
 * Records one search component's match in one document: its ranges, its integer slot score and
 * whether it came from a subtitle. Equality decides when DocumentSlotMatchComparator returns 0,
 * and it depends only on the component's scoring ID, the document id and the slot score. Two
 * matches that differ only in ranges or in the subtitle flag are therefore equal.
 */
package com.renrevia.retrieve.index.impl.scoring;

import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.retrieve.index.RangeSetLite;

import java.io.Serializable;

/**
 * Stores scoring information for a particular slot match in a given document, including SearchComponent, ranges and slot score.
 */

public class DocumentSlotMatch implements Serializable {
	private static final long serialVersionUID = 8100L;

	RangeSetLite ranges;
	public SearchComponent sc;
	public int slotScore;
	int doc;
	boolean isSubtitle;
	boolean ignore;

    static { new String("$Id: DocumentSlotMatch.java 42649 2012-06-18 16:26:55Z dev@corp.example $"); }

	public DocumentSlotMatch(int doc, RangeSetLite ranges, SearchComponent sc, int slotScore,
		boolean isSubtitle) {
	    this.doc= doc;
		this.ranges = ranges;
		this.sc = sc;
		this.slotScore = slotScore;
		this.isSubtitle = isSubtitle;
		// Every new match starts with ignore false; isIgnore reports this flag.
		ignore = false;
		
	}

    public RangeSetLite getRangeSet() {
    	return ranges;
    }

    public SearchComponent getSearchComponent() {
        return sc;
    }
    
    public int getSlotScore() {
        return slotScore;
    }
    
    public int getUniqueID() {
        return doc;
    }
    
    public boolean isIgnore() {
    	return ignore;
    }

	public boolean isSubtitle() {
		return isSubtitle;
	}

	public boolean equals(Object other) {

		if (other == this) {
			return true;
		}
		if (other instanceof DocumentSlotMatch) {
			DocumentSlotMatch ds = (DocumentSlotMatch)other;

			// sc must be non-null on both sides, because its scoring ID is read without a check.
			return ((ds.sc.getScoringID() == sc.getScoringID()) && (ds.doc == doc) && (ds.slotScore == slotScore));
		}
		else {
			return false;
		}
	}

	public String toString() {

		StringBuffer sb = new StringBuffer();
		sb.append("Slot Match SC-").append(sc.getScoringID()).append(", ").append(sc.getImportance().getName()).
			append(", ");
		if (isSubtitle) {
			sb.append("SUBTITLE, ");
		}

		sb.append("score: ").append(slotScore);
		// A null range set shows as a count of 0 instead of failing.
		sb.append(", range-count: ").append((ranges == null) ? 0 : ranges.size());
		sb.append(", doc ").append(doc);

		return sb.toString();
	}
}

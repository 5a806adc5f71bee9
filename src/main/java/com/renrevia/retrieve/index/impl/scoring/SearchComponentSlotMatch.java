/*
 * Ties a MatchLite to the search component and slot it fills, with that slot's score and the set
 * of documents already scored. Equality counts component, slot and the match's document count.
 * Ordering compares importance type first, then slot score, then document count.
 */
package com.renrevia.retrieve.index.impl.scoring;

import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.retrieve.index.MatchLite;

import gnu.trove.TIntHashSet;

import java.io.Serializable;

public class SearchComponentSlotMatch
    implements Serializable, Comparable {
    private static final long serialVersionUID = 8100L;

    /**
     * The docsScored set is held by reference, so getDocsScoredCount reflects any later change to
     * that set.
     */
    public SearchComponentSlotMatch(MatchLite match, SearchComponent sc, int slot, int slotScore,
                                    TIntHashSet docsScored) {
        this.match = match;
        this.sc = sc;
        this.slot = slot;
        this.slotScore = slotScore;
        this.docsScored = docsScored;
    }

    public MatchLite getMatch() {
        return match;
    }

    public SearchComponent getSearchComponent() {
        return sc;
    }

    public int getSlot() {
        return slot;
    }

    public int getSlotScore() {
        return slotScore;
    }

    public int getDocsScoredCount() {
        return docsScored.size();
    }

    /**
     * Two slot matches are equal when they have the same component, the same slot and matches with
     * the same document count.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj instanceof SearchComponentSlotMatch) {
            SearchComponentSlotMatch m = (SearchComponentSlotMatch)obj;
            return (sc.equals(m.sc) && slot == m.slot &&
                    match.getDocumentCount() == m.match.getDocumentCount());
        }
        return false;
    }

    /**
     * Equal objects give 0. Otherwise a higher importance ID sorts first, then a lower slot score,
     * then a larger match document count. For example, counts 40 and 10 give 10 - 40 = -30, so the
     * 40-document match sorts first.
     */
    public int compareTo(Object obj) {
        SearchComponentSlotMatch other = (SearchComponentSlotMatch)obj;

        if (equals(other))
            return 0;

        SearchComponent.Importance i1 = sc.getImportance();
        SearchComponent.Importance i2 = other.sc.getImportance();
        if (!i1.equalsType(i2)) {
            return i2.getId() - i1.getId();
        }
        if (slotScore != other.slotScore) {
            return slotScore - other.slotScore;
        }

        return other.match.getDocumentCount() - match.getDocumentCount();
    }

    MatchLite match;
    SearchComponent sc;
    int slot;
    int slotScore;
    TIntHashSet docsScored;
}

/*
 * Forward-only cursor over the documents of one MatchLite for a search component slot. doc holds
 * the current document ID, where 0 means empty or exhausted, and currentDocPos is the match
 * position, where -1 means none. advanceToDoc and advancePastDoc step forward through
 * result.getNextPos, and reset returns to the first document.
 */
package com.renrevia.retrieve.index.impl.scoring;

import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.retrieve.index.MatchLite;

import java.io.Serializable;

public class SearchComponentSlotMatchNew
    implements Serializable {

    static {
        new String("$Id: SearchComponentSlotMatchNew.java 42649 2012-06-18 16:26:55Z developer@vendor.example $");
    }

    private static final long serialVersionUID = 8100L;

    /**
     * Document count is read once here. An empty match starts exhausted, with doc 0 and position
     * -1.
     */
    public SearchComponentSlotMatchNew(MatchLite result, SearchComponent sc,
                                       int slotScore, int slotMatchIndex) {
        this.slotMatchIndex = slotMatchIndex;
        this.result = result;
        this.sc = sc;
        this.slotScore = slotScore;
        documentCount = result.getDocumentCount();
        if (documentCount > 0) {
            currentDocPos = 0;
            doc = result.getDocId(currentDocPos);
        } else {
            doc = 0;
            currentDocPos = -1;
        }
    }

    /**
     * Does nothing for an empty match, which stays exhausted.
     */
    public void reset() {
        if (documentCount > 0) {
            currentDocPos = 0;
            doc = result.getDocId(currentDocPos);
        }
    }

    /**
     * Only doc changes and currentDocPos keeps its old value, so a later advance continues from
     * the old position.
     */
    public void setCurrentDocument(int doc) {
        this.doc = doc;
    }

    public SearchComponent getSearchComponent() {
        return sc;
    }

    public int getSlotScore() {
        return slotScore;
    }

    /**
     * Steps until the current document is strictly greater than the target or the list runs out.
     * With documents 3, 7, 9, target 7 leaves doc at 9, and target 9 leaves doc at 0.
     */
    public void advancePastDoc(int doc) {
        if (this.doc == 0) {
            return;
        }
        while (this.doc <= doc &&
               this.doc != 0) {
            // A position of -1 from getNextPos ends the list, and doc then becomes 0, which stops
            // every later advance.
            currentDocPos = result.getNextPos(currentDocPos);
            if (currentDocPos != -1) {
                this.doc = result.getDocId(currentDocPos);
            } else {
                this.doc = 0;
            }
        }
    }

    /**
     * Steps until the current document is at least the target. With documents 3, 7, 9, target 7
     * stops at 7 and target 8 stops at 9.
     */
    public void advanceToDoc(int doc) {
        if (this.doc == 0) {
            return;
        }
        while (this.doc < doc &&
               this.doc != 0) {
            currentDocPos = result.getNextPos(currentDocPos);
            if (currentDocPos != -1) {
                this.doc = result.getDocId(currentDocPos);
            } else {
                this.doc = 0;
            }
        }
        if (this.doc == doc)
            return;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Search Component Slot Match ").
            append("SC-").append(sc.getScoringID()).append(", ").
            append(sc.getImportance().getName()).append(", ");
        sb.append("score: ").append(slotScore);
        sb.append(", document-count: ").append("" + documentCount);
        sb.append(", current-doc-pos: ").append("" + currentDocPos);
        sb.append(", current-doc: ").append("" + doc);

        return sb.toString();
    }

    public MatchLite result;
    public SearchComponent sc;
    public int slotScore;
    public int slotMatchIndex;
    public int documentCount;
    public int currentDocPos;
    public int doc;
}

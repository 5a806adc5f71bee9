package com.renrevia.retrieve.index.impl.scoring;

import com.renrevia.dictionary.rules.userdata.SearchComponent;

import java.util.ArrayList;
import java.util.List;

public class CollectionScoring {

    static {
        String dummy = new String("$Id: CollectionScoring.java 42649 2012-06-18 16:26:55Z developer@company.example $");
    }   
    /**
     * Every per-level array below is sized by this value, so importance levels run from 0 to 4.
     */
    final int NUMBER_OF_IMPORTANCE_LEVELS = 5;
    // collectionId
    int collectionId;
    // last importance evaluated
    int lastImportanceEvaluated;
    // Collection-specific Maximum Document Count
    int maxDocumentCount;
    int normalizer;
    // the search components for each importance level
    List[] importanceSCs;
    // contains the search component count for each importance level
    int[] importanceSCCounts;
    // contains max importance score for each importance level
    int[] maxImportanceScore;
    // contains sum for each importance level
    int[] sumMaxImportanceScoreBelow;
    // contains top search components  
    List topSlots;
    // contains top search components count
    int topSlotsCount;
    // contains all other search components  
    List remainingSlots;
    // contains all other search components count
    int remainingSlotsCount;
    // contains all importance start values in remainingSlots
    int importanceSlotStarts[];
    List matchesForFacets;

    public CollectionScoring(int cid) {
        collectionId = cid;
        // -1 means no importance level has been evaluated yet for this collection.
        lastImportanceEvaluated = -1;
        maxDocumentCount = 0;
        // Only the array is created here; each level's list stays null until filled, so reading
        // importanceSCs[i] needs importanceSCCounts[i] > 0.
        importanceSCs = new ArrayList[NUMBER_OF_IMPORTANCE_LEVELS];
        importanceSCCounts = new int[NUMBER_OF_IMPORTANCE_LEVELS];
        maxImportanceScore = new int[NUMBER_OF_IMPORTANCE_LEVELS];
        sumMaxImportanceScoreBelow = new int[NUMBER_OF_IMPORTANCE_LEVELS];
        importanceSlotStarts = new int[NUMBER_OF_IMPORTANCE_LEVELS];
        matchesForFacets = new ArrayList();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("COLLECTION " + this.collectionId);
        sb.append(": lastImportanceEvaluated=" + this.lastImportanceEvaluated);
        sb.append("; maxDocumentCount=" + this.maxDocumentCount);
        sb.append("; normalizer=" + this.normalizer);



        // Levels are printed from highest to lowest importance.
        for (int i = NUMBER_OF_IMPORTANCE_LEVELS - 1; i >= 0; i--) {
            sb.append("\n\tIMPORTANCE " + i + " has " + importanceSCCounts[i] + " Search Components; maxImportanceScore=" + this.maxImportanceScore[i] + "; sumMaxImportanceScoreBelow=" + this.sumMaxImportanceScoreBelow[i] + "\n");
            for (int k = 0; k < importanceSCCounts[i]; k++) {
                SearchComponent sc = (SearchComponent) importanceSCs[i].get(k);
                sb.append(sc.toString());
            }
        }

        return sb.toString();
    }
}

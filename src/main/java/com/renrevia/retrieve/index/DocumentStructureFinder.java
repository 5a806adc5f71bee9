package com.renrevia.retrieve.index;

import com.renrevia.match.Range;
import com.renrevia.match.ScoredRange;

import gnu.trove.TIntArrayList;

/**
 * Read-only cursor over a document's scope tree; id, start, end and the flags describe the entry
 * last moved to.
 */
public interface DocumentStructureFinder
{
    public int id(); // returns the id of the current entry
    public int start();
    public int end();
    public int parentId(); // returns id of parent section, -1 if no parent
    public int parentIds(TIntArrayList intList); // fills in all parent ids and returns their count
    /**
     * Fills in the ids of titles of enclosing sections and returns their count.
     */
    public int titleIds(TIntArrayList intList);
    public boolean isTitle();
    public boolean isSection();
    public boolean isSentence();
    public boolean isDocument();
    public boolean hasSectionTitle();    

    // move to the parent and return its id
    public int parent();	
    /**
     * return id of the scope containing the start offset, widened until it
     * also contains the end offset. Returns -1 if no such scope is found.
     * @param startOffset 
     * @param endOffset 
     * @return Id of doc element encompassing the offsets	
     */
    public int find(int startOffset, int endOffset);	
	
    /**
     * Same as find(offset, offset).
     */
    public int find(int offset);
    
    /**
     * clears the finder position
     */
    public void reset();
    
    /**
     * resets the finder
     * @param idx the idx to reset the finder to
     */
    public void reset(int idx);
 
    /**
     * Returns null when the finder points at no entry.
     */
    public ScopeType getScopeType();
 
    // can only be used after a find
    public int nextSentenceWithinSection();
    /**
     * Returns -1 and leaves the position as it was when no entry in the same section precedes.
     */
    public int priorSentenceWithinSection();
    public int firstSentenceWithinSection();
 
    // can only be used after a find	
    public int title();

    /**
     * Gets the Range of the scope the finder is currently pointing at.
     * @return the Range of the scope the finder is currently pointing at.
     */
    public Range range();

    /**
     * Appends the current scope and its enclosing scopes to ranges, each weighted by scope type.
     */
    public void getOverlappingScopes(IndexParameters params, int matchStart, int matchEnd, WeightedRanges ranges);

    /**
     * Gets the Ranges for the parent elements of the passed in offsets or scopes.
     * @return an array of Ranges for each break type.
     */
    public ScoredRange[] getBreakRanges();
}

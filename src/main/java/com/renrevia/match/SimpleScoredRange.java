package com.renrevia.match;

import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.util.HashUtil;

/**
 * Basic implementation of a scored range that keeps track of raw scores and a reference back to a search component
 */
public class SimpleScoredRange extends SimpleRange implements ScoredRange {
	private static final long serialVersionUID = 8100L;
	private int score;
	private SearchComponent sc;
	private boolean isContributor = false;
	
	public SimpleScoredRange() {
		super();
	}
	
	public SimpleScoredRange(int start, int end) {
		super(start, end);
	}
	
	public SimpleScoredRange(int start, int end, SearchComponent sc) {
		super(start, end);
		this.sc = sc;
	}
	
	public SimpleScoredRange(int start, int end, int score) {
		super(start, end);
		this.score = score;
	}
	
	public SimpleScoredRange(int start, int end, int score, SearchComponent sc) {
		super(start, end);
		this.score = score;
		this.sc = sc;
	}
		
	public void setScore(int score) {
		this.score = score;
		// Score is part of hashCode, so the cached value has to be recomputed.
		calculateHash = true;
	}
	
	public int getRawScore() {
		return score;
	}
	

	/**
	 * set the raw score value
	 */
	public void setRawScore(int score) {
		this.score = score;
		calculateHash = true;
	}

	/**
	 * returns true if this range was recognized as a scoring contributor
	 * @return
	 */
	public boolean isScoringContributor() {
		return isContributor;
	}
	/**
	 * sets the scoring contributor property
	 * @param value
	 */
	public void setIsScoringContributor(boolean value) {
		// The contributor flag is not used by hashCode or equals, so the cache is left alone.
		this.isContributor = value;
	}
	/**
	 * (non-Javadoc)
	 * @see com.renrevia.match.ScoredRange#getSearchComponent()
	 */
	public SearchComponent getSearchComponent() {
		return sc;
	}
	
	/**
	 * (non-Javadoc)
	 * @see com.renrevia.match.ScoredRange#setSearchComponent(com.renrevia.dictionary.rules.userdata.SearchComponent)
	 */
	public void setSearchComponent(SearchComponent sc) {
		this.sc = sc;
		calculateHash = true;
	}
	
	/**
	 * (non-Javadoc)
	 *  	@see com.renrevia.match.SimpleRange#hashCode()
	 */
	public int hashCode() {
		// Combines the range hash with score and component; every setter that changes one of these
		// resets calculateHash.
		if ( calculateHash ) {
			hashCode = super.hashCode();
			hashCode = HashUtil.hash(hashCode, score);
			hashCode = HashUtil.hash(hashCode, sc);
			calculateHash = false;
		}
		return hashCode;
	}
	/**
	 * (non-Javadoc)
	 *  	@see com.renrevia.match.SimpleRange#equals(java.lang.Object)
	 */
	public boolean equals(Object o) {
		if ( this == o ) return true;
		if ( !(o instanceof SimpleScoredRange) ) return false;
		SimpleScoredRange ssr = (SimpleScoredRange)o;
		// Two objects whose components are both null are treated as having matching components.
		boolean scCheck = (sc == null) ? ssr.sc == null : sc.equals(ssr.sc);
		return ( (start == ssr.start) && (end == ssr.end) && (score == ssr.score) && scCheck  ); 
	}

	public String toString() {
		// Calls hashCode, which fills the hash cache as a side effect.
		return "[" + start + "," + end + ", " + score + "," + hashCode() + " (sc) ]";
	}
}

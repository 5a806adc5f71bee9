package com.renrevia.request;

import java.util.Map;

/**
 * Holds a result's section name and an integer relevance score. Subclasses decide how attribute
 * values are stored and looked up.
 */
public abstract class AbstractResponseResult {

	String section;

	int score;

	static
	{
		new String ( "$Id: AbstractResponseResult.java 42649 2012-06-18 16:26:55Z author1@corp.example $" ) ;
	}


	/** Returns an abstract map container.
	 * @return Map Container that stores values
	 */
	public abstract Map getValueMap() ;

    public abstract Object getResultValue(String pAttName);

    /** Returns the section name for this result
	 * @return String Section name
	 */
	public String getSectionName() {
		return section;
	}

	/** Set the section name.
	 * @param pSection section name.
	 */
	public void setSection(String pSection) {
		section = pSection ;
	}



	/** Sets the relevance score for this result item.
	 * @param pScore score
	 */
	public void setScore (int pScore ) {
		score = pScore  ;
	}

	/** Increments the score.
	 * @param pIncScore value to be incremented.
	 * @return score
	 */
	public int incScore(int pIncScore ) {
		// No overflow check: adding to a score near Integer.MAX_VALUE wraps to a negative value.
		// Returns the new total, e.g. score 5 plus 3 returns 8.
		score += pIncScore ;
		return score ;
	}


	/**
	 * Gets the relevance score of this result
	 */
	public int getScore()  {
		return score ;
	}


}

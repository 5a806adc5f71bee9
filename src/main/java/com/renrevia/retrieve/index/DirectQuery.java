/*
 * Extends ScoringQuery with an int raw score, a double score and results.
 */
package com.renrevia.retrieve.index;

import java.util.List;

public interface DirectQuery extends ScoringQuery {

	public void setRawScore(int in);

	public int getRawScore();

	public void setScore(double in);

	public double getScore();

    public List getResults();
	

}

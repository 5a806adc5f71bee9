/*
 * Range that also carries a raw score, the search component it belongs to, and whether it
 * contributes to scoring, each with a getter and setter.
 */
package com.renrevia.match;

import com.renrevia.dictionary.rules.userdata.SearchComponent;

public interface ScoredRange extends Range {

    public int getRawScore();

    public void setRawScore(int score);

    public SearchComponent getSearchComponent();

    public void setSearchComponent(SearchComponent searchComponent);

    public boolean isScoringContributor();

    public void setIsScoringContributor(boolean isScoringContributor);

}

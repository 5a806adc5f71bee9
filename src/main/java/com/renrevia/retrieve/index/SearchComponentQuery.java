package com.renrevia.retrieve.index;

/**
 * This class is an extension of ScoringQuery that exposes its RelativeWeights and WeightedTFIDFContributorSet. It is
 * created by the method
 * {@link ScoringEvaluator#createQuery(com.renrevia.retrieve.index.ScoringInput) ScoringEvaluator.createQuery()}.
 */
public interface SearchComponentQuery extends ScoringQuery
{
    public RelativeWeights getRelativeWeights();

    public WeightedTFIDFContributorSet getTFIDFContributors();

}

package com.renrevia.evaluator;

import com.renrevia.nlp.Sentence;
import com.renrevia.request.RequestContext;
import com.renrevia.retrieve.index.RelativeWeights;

import java.util.List;

/**
 * Replaces the request's relative weights with fixed values.
 */
public class SetRelativeWeightsAction extends Action implements AffectsResultsHandler
{
    RelativeWeights _weights;

    /**
     * Create an action that will set the weights for this call.
     * <p>The weight will only be set if the condition passed in
     * evaluates to true. This condition is also optional.
     *
     * @param recency The recency of the answer
     * @param relevancy The relevance of the answer
     * @param searchcomp The relevance of the search of the answer
     * @param condition The condition statement
     */
    public SetRelativeWeightsAction(double recency, double relevancy, double searchcomp, Condition condition)
    {
        super(condition);
        
        // The constructor takes recency first, but RelativeWeights receives relevancy, searchcomp,
        // recency in that order; keep this order if either signature changes.
        _weights = new RelativeWeights(relevancy, searchcomp, recency);
    }

    /**
     * @see #SetRelativeWeightsAction(double, double, double, Condition)
     * 
     * @param recency The recency of the answer
     * @param relevancy The relevance of the answer
     * @param searchcomp The relevance of the search of the answer
     */
    public SetRelativeWeightsAction(double recency, double relevancy, double searchcomp)
    {
        this(recency, relevancy, searchcomp, null);
    }

    /**
     * Returns null because affects other purposes
     */
    public String getPurpose()
    {
        return null;
    }

    /**
     * Not used
     */
    public void logAnalyticsInfo() {}

    /**
     * Sets the weights on the request context.
     * 
     * @param results The result list
     * @param context The request context
     */
    public boolean performOperation(List results, RequestContext context, Sentence sentence)
    {
        // The same weights object is handed to every request that runs this action.
        context.setRelativeWeights(_weights);
        
        return true;
    }
    
    /**
     * @see Object#toString()
     */
    public String toString()
    {
        return "SetRelativeWeightsAction{"
            + "weights = " + _weights + "}";
    }
}

package com.renrevia.evaluator;

import com.renrevia.nlp.Sentence;
import com.renrevia.request.RequestContext;
import com.renrevia.retrieve.index.ScopeWeights;

import java.util.List;

/**
 * Replaces the request's scope weights with a fixed set.
 */
public class SetScopeWeightsAction extends Action implements AffectsResultsHandler
{
    /** The scope weights to be applied when using this action. */
    ScopeWeights _weights;
    
    /**
     * Create an action that will set the weights for this call.
     * <p>The weights will only be set if the condition passed in
     * evaluates to true. This condition is also optional.
     *
     * @param w The set of weights to apply. 
     * @param condition The condition statement
     */
    public SetScopeWeightsAction(ScopeWeights w, Condition condition)
    {
        super(condition);

        _weights = w;
    }

    /**
     * Returns null because affects other purposes
     */
    public String getPurpose()
    {
        return null;
    }
    
    /**
     * Not Used
     */
    public void logAnalyticsInfo()
    {
    }
    
    /**
     * Sets the weights in the request context.
     * 
     * @param results The result list
     * @param context The request context
     */
    public boolean performOperation(List results, RequestContext context, Sentence sentence)
    {
        // A null set passed to the constructor clears any scope weights already on the context.
        context.setScopeWeights(_weights);
        return true;
    }

    /**
     * @see Object#toString()
     */
    public String toString()
    {
        return "SetScopeWeightsAction{"
            + "weights = " + _weights + "}";
    }

}

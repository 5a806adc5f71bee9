package com.renrevia.evaluator;

import com.renrevia.nlp.Sentence;
import com.renrevia.request.RequestContext;

import java.util.List;

/**
 *  A Action is performed by the evaluator in response to a successfully
 *  matched rule.
 *
 */
public abstract class Action {
    /**
     * The condition which must be satisfied for this action to be taken.
     */
    protected Condition _condition;

    /**
     * deferred indicates if the action should be deferred.  An action is
     * deferred whenever it has a condition.
     */
    protected boolean _deferred;
    /**
     * Only read through isImmediate(); no code in this class sets it, so it stays false unless a
     * subclass assigns it.
     */
    protected boolean _immediate;

    public Action() {}

    public Action(Condition c) {
        _condition = c;
        _deferred = (_condition != null);
    }


    public abstract void logAnalyticsInfo();
    public boolean isDeferred() { return _deferred; }
    public boolean isImmediate() { return _immediate; }
    public Condition getCondition() { return _condition; }

    public void setCondition(Condition c) { 
        _condition = c; 
        _deferred = (_condition != null);
    }

    public abstract boolean performOperation(
            List results,
            RequestContext rc,
            Sentence s);
    public abstract String getPurpose();

    /**
     * With no condition the action always runs; otherwise the condition decides, given this
     * action's purpose name.
     */
    public boolean evaluate(
            List results,
            Sentence s) {
        if (_condition == null) {
            return true;
        }

        return _condition.isTrue(getPurpose());
    }

    public void execute(
            List results,
            RequestContext rc,
            Sentence s,
            List todo) {
        if (!evaluate(results, s)) {
            return;
        }

        performOperation(results, rc, s);

        /**
         * A deferred action that affects the results means the more results
         * handler has to be run again.
         */
        if (rc.isDeferredEvaluation() &&
            this instanceof AffectsResultsHandler) {
            // Only actions marked AffectsResultsHandler raise this flag, and only during the
            // deferred pass.
            rc.setMustRedoMoreResultsHandler(true);
        }
    }

}

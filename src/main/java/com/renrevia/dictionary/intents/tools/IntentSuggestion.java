/*
 * Holds the outcome of evaluating one cluster: either a flag that no existing intent matched, or
 * the matched intent's name with the parameter values found for it and whether the cluster looks
 * like a sub-intent. IntentSuggester fills it through the setters.
 */
package com.renrevia.dictionary.intents.tools;

import com.renrevia.nlp.cluster.Cluster;

import java.util.Map;

/**
 * The IntentSuggestion class represents a suggested intent
 * that should be associated with a corpus cluster.
 */
public class IntentSuggestion
{
    private static final String __ident = "$Revision: 1.2 $";
    private Cluster _cluster;
    private String _intent;
    private boolean _newIntent;
    private boolean _subIntent;
    /**
     * Maps parameter IDs to sets of concept names; this stays null for new-intent suggestions.
     */
    private Map _parameters;

    public IntentSuggestion(Cluster argCluster)
    {
        _cluster = argCluster;
    }

    public final Cluster getCluster()
    {
        return _cluster;
    }

    public final void setCluster(Cluster argCluster)
    {
        _cluster = argCluster;
    }

    public final String getIntent()
    {
        return _intent;
    }

    public final void setIntent(String argIntent)
    {
        _intent = argIntent;
    }

    public final boolean isNewIntent()
    {
        return _newIntent;
    }

    public final void setNewIntent(boolean argNewIntent)
    {
        _newIntent = argNewIntent;
    }

    public final boolean isSubIntent()
    {
        return _subIntent;
    }

    public final void setSubIntent(boolean argSubIntent)
    {
        _subIntent = argSubIntent;
    }

    public final Map getParameters()
    {
        return _parameters;
    }

    public final void setParameters(Map argParameters)
    {
        _parameters = argParameters;
    }

    /**
     * Multi-line text with the cluster label first; it needs a non-null cluster.
     */
    public String toString()
    {
        return _cluster.getLabel() +
            "\n  Intent    : " +
            _intent +
            "\n  New Intent: " +
            _newIntent +
            "\n  Sub Intent: " +
            _subIntent +
            "\n  Parameters: " +
            _parameters;
    }
}

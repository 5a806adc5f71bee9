// Stand-in for com.stachoodev.carrot.filter.lingo.common.AbstractClusteringContext of the Carrot2
// Lingo clustering filter (old library, not served by any registry): the snippets, parameters,
// query, features and the two strategies of one clustering run.
package com.stachoodev.carrot.filter.lingo.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractClusteringContext
{
    protected List<Snippet> snippets = new ArrayList<Snippet>();
    protected Map parameters = new HashMap();
    protected String query;
    protected Feature[] features;
    protected FeatureExtractionStrategy featureExtractionStrategy;
    protected ClusteringStrategy clusteringStrategy;

    public void setParameters(Map parameters)
    {
        this.parameters = parameters == null ? new HashMap() : parameters;
    }

    /** A numeric parameter, or the default when it is missing or not a number. */
    public double getParameter(String name, double defaultValue)
    {
        Object v = parameters.get(name);
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v != null) {
            try {
                return Double.parseDouble(v.toString().trim());
            }
            catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public void setQuery(String query)
    {
        this.query = query;
    }

    public String getQuery()
    {
        return query;
    }

    public void addSnippet(Snippet snippet)
    {
        snippets.add(snippet);
    }

    public List<Snippet> getSnippets()
    {
        return snippets;
    }

    public Feature[] getFeatures()
    {
        return features;
    }
}

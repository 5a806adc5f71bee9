// Stand-in for com.stachoodev.carrot.filter.lingo.common.Cluster of the Carrot2 Lingo clustering
// filter (old library, not served by any registry): labels, member snippets and a score.
package com.stachoodev.carrot.filter.lingo.common;

import java.util.ArrayList;
import java.util.List;

public class Cluster
{
    private final List<String> labels = new ArrayList<String>();
    private final List<Snippet> snippets = new ArrayList<Snippet>();
    private double score;

    public void addLabel(String label)
    {
        labels.add(label);
    }

    public void addSnippet(Snippet snippet)
    {
        if (!snippets.contains(snippet)) {
            snippets.add(snippet);
        }
    }

    public List getLabelsAsList()
    {
        return labels;
    }

    public Snippet[] getSnippets()
    {
        return snippets.toArray(new Snippet[snippets.size()]);
    }

    public double getScore()
    {
        return score;
    }

    public void setScore(double score)
    {
        this.score = score;
    }

    public String toString()
    {
        return labels + "(" + snippets.size() + ", " + score + ")";
    }
}

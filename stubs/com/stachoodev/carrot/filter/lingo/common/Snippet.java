// Stand-in for com.stachoodev.carrot.filter.lingo.common.Snippet of the Carrot2 Lingo clustering
// filter (old library, not served by any registry): one document to cluster.
package com.stachoodev.carrot.filter.lingo.common;

public class Snippet
{
    private final String snippetId;
    private final String title;
    private final String body;

    public Snippet(String snippetId, String title, String body)
    {
        this.snippetId = snippetId;
        this.title = title;
        this.body = body;
    }

    public String getSnippetId()
    {
        return snippetId;
    }

    public String getTitle()
    {
        return title;
    }

    public String getBody()
    {
        return body;
    }

    public String toString()
    {
        return snippetId + ":" + (title == null ? "" : title + " ") + (body == null ? "" : body);
    }
}

package com.renrevia.content.db;

/**
 * A data type handler which doesn't actually do much handling.
 */
public class TextHandler implements DataTypeHandler
{

    static
    {
        new String("$Id: TextHandler.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
    }

    /**
     * Returns the object converted to a string.
     *
     * @param data the data to handle
     * @return the data as a string
     */
    public String handle(Object data) throws DBCrawlerException
    {
        return data.toString();
    }
}

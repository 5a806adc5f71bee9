package com.renrevia.content.db;

/**
 * DataTypeHandler is an interface to map an Object returned
 * from JDBC to its value in the repository.
 *
 */
public interface DataTypeHandler
{
    /**
     * Convert the given object (which came from JDBC) to
     * a String (which is put in the repository).
     *
     * @param obj the JDBC returned object.
     * @return the string representation for the object.
     * @throws DBCrawlerException on error.
     */
    public String handle( Object obj )
        throws DBCrawlerException;
}

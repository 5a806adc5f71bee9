package com.renrevia.content.db;

/**
 * This interface allows crawlers to implement a method which says if they
 * have already generated IQXML from their data.
 */
public interface IQXMLCrawler
{

    /**
     * If a crawler generates IQXML, then the crawler must return true for this
     * method.
     *
     * @return true for a crawler or translator that generates IQXML, false otherwise
     */
    boolean generatesIQXML();
}

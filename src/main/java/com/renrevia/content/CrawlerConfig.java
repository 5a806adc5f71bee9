/*
 * Abstract base for crawler settings; it adds nothing to CollectionConfig.
 */
package com.renrevia.content;

public abstract class CrawlerConfig extends CollectionConfig
{
    static { new String("$Id: CrawlerConfig.java 42649 2012-06-18 16:26:55Z dev.user@corp.example $"); }

    protected CrawlerConfig()
    {
    }
}

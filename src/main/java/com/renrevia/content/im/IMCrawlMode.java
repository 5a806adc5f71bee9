/*
 * Declares the three crawl modes as IMCrawlMode constants registered through the IQEnum base, and
 * wraps its add and decode lookups so callers get IMCrawlMode values without casting.
 */
package com.renrevia.content.im;

import com.renrevia.util.IQEnum;

public class IMCrawlMode extends IQEnum {

    static {
        String strDummy = new String("$Id: IMCrawlMode.java 42649 2012-06-18 16:26:55Z dev.one@corp.example $");
    }
    private static final long serialVersionUID = 8100L;
    public static transient IMCrawlMode PUBLISHED;
    public static transient IMCrawlMode ALL;
    public static transient IMCrawlMode IN_PROCESS;

    static {
        PUBLISHED = add("PUBLISHED");
        ALL = add("ALL");
        IN_PROCESS = add("IN_PROCESS");
    }

    /**
     * Each wrapper passes IMCrawlMode.class, so registrations and lookups stay within this type's
     * values.
     */
    public static IMCrawlMode add(String name) {
        return (IMCrawlMode) add(IMCrawlMode.class, name);
    }

    public static IMCrawlMode decode(int id) {
        return (IMCrawlMode) IQEnum.decode(IMCrawlMode.class, id);
    }

    public static IMCrawlMode decode(String id) {
        return (IMCrawlMode) IQEnum.decode(IMCrawlMode.class, id);
    }
}

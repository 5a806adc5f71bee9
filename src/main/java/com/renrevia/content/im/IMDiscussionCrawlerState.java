package com.renrevia.content.im;

import com.renrevia.infra.Execution;
import com.renrevia.util.i18n.Language;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Content source state for discussion boards.<BR>
 * 
 * Keeps, for each discussion forum and language, the time of the last
 * crawl.
 * 
 * 
 */

public class IMDiscussionCrawlerState extends IMCrawlerState implements
        Serializable, IIMLogConstants {
    static {
        new String(
                "$Id: IMDiscussionCrawlerState.java 42649 2012-06-18 16:26:55Z dev@vendor.example $");
    }

    private static final long serialVersionUID = 8100;

    protected Map lastCrawlTimes = null;

    public IMDiscussionCrawlerState() {

        // -1 is passed on to the superclass.
        super(-1L);
       
        lastCrawlTimes = new HashMap();
    }

    /**
     * Method to store the last crawl time for a forum and language.
     */
    public void setLastCrawlTime(IMDiscussionForumDefinition forumDefinition,
            long timestamp, Language language) {

        Long l = new Long(timestamp);
        // The key is the forum refKey directly concatenated with the language's resource bundle
        // prefix, with no separator. For example, refKey "F1" and prefix "en" give "F1en". Both
        // the forum and the language must be non-null.
        lastCrawlTimes.put(forumDefinition.getRefKey()
                + language.getResourceBundlePrefix(), l);
    }

    /**
     * Method to retrieve the last crawl time for a forum and language.
     */
    public long getLastCrawlTime(IMDiscussionForumDefinition forumDefinition,
            Language language) {

        // -1 means no crawl time is recorded for this forum and language.
        long rc = -1;
        Long l = (Long) lastCrawlTimes.get(forumDefinition.getRefKey()
                + language.getResourceBundlePrefix());

        if (l != null)
            rc = l.longValue();
        return rc;
    }

    /**
     * Clear crawl times information.
     */
    public void clearLastCrawlTimes() {
        // This replaces the map rather than clearing it. Any reference taken to the old map keeps
        // its entries.
        lastCrawlTimes = new HashMap();
    }

    /**
     * Clear the last crawl time information for a forum and language.
     */
    public void clearLastCrawlTimeForForum(
            IMDiscussionForumDefinition forumDefinition, Language language) {

        // This must build the key exactly as setLastCrawlTime does, or the entry is not removed.
        lastCrawlTimes.remove(forumDefinition.getRefKey()
                + language.getResourceBundlePrefix());

    }

    /**
     * Logging method.
     */
    public void log(int severity) {
        Execution
                .context()
                .log()
                .event(
                        severity,
                        "IM_DISCUSSION_CRAWLER_STATE",
                        new Object[] {
                                lastCrawlTimes.toString(),
                                new Integer(getUnitTestCounter()) });

        // The repository definition is logged too, but only at severity 4 or higher, and only when
        // it is set.
        if (severity >= 4 && repositoryDefinition != null)
            repositoryDefinition.log(severity);
    }

    /**
     * Method to dump the contents of this object.
     */
    public void dump() {

        System.out.println("IMCrawlerState dump:");
        System.out.println("    crawlTimestamps: " + lastCrawlTimes);
        System.out.println("    unitTestCounter: " + getUnitTestCounter());
    }
}

/*
 * Holds the mutable state of one crawl: crawl time, crawl mode, language or languages, repository
 * definition and per-language replacement tokens, plus a counter. The crawl time is kept as epoch
 * milliseconds with -1 meaning unset, and the timestamp accessors convert to and from that form.
 * log writes a summary event and, at higher severities, passes on to the repository definition.
 */
package com.renrevia.content.im;

import com.renrevia.infra.Execution;
import com.renrevia.log.Log;
import com.renrevia.util.i18n.Language;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Container for state variables associated with a given crawler
 */
public class IMCrawlerState implements Serializable, IIMLogConstants {

    static {
        String strDummy = new String("$Id: IMCrawlerState.java 42649 2012-06-18 16:26:55Z dev.one@corp.example $");
    }
    static private final long serialVersionUID = 8100L;
    /**
     * Any negative value counts as unset, since getCrawlTimestamp tests >= 0; zero therefore
     * yields a Timestamp at the epoch.
     */
    protected long crawlTimeMillis = -1; // negative value implies not set
    protected IMCrawlMode crawlMode = null; // null implies not set
    /**
     * Contains the state information about the fully qualified definition of the channel
     */
    protected IMRepositoryDefinition repositoryDefinition;
    protected Language language;
    protected List languages; // list of languages
    protected Map Languag2ReplacementTokens;
    protected int unitTestCounter = 1;

    /**
     * The time is stored as given, so a negative argument leaves the crawl time unset; crawlMode
     * still starts null.
     */
    public IMCrawlerState(long timeMillis) {
        this.crawlTimeMillis = timeMillis;
    }

    public long getCrawlTimeMillis() {
        return this.crawlTimeMillis;
    }

    public Timestamp getCrawlTimestamp() {
        Timestamp rc = null;
        if (this.crawlTimeMillis >= 0) {
            rc = new Timestamp(this.crawlTimeMillis);
        }
        return rc;
    }

    public void setCrawlTimeMillis(long timeMillis) {
        this.crawlTimeMillis = timeMillis;
    }

    /**
     * A null timestamp resets the time to -1, so setCrawlTimestamp(getCrawlTimestamp())
     * round-trips both the set and unset states.
     */
    public void setCrawlTimestamp(Timestamp crawlTimestamp) {
        if (crawlTimestamp != null) {
            this.crawlTimeMillis = crawlTimestamp.getTime();
        } else {
            this.crawlTimeMillis = -1;
        }
    }

    public void setCrawlMode(IMCrawlMode crawlMode) {
        this.crawlMode = crawlMode;
    }

    public IMCrawlMode getCrawlMode() {
        return ( this.crawlMode);
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public Language getLanguage() {
        return ( this.language);
    }

    public void setRepositoryDefinition(IMRepositoryDefinition repositoryDefinition) {
        this.repositoryDefinition = repositoryDefinition;
    }

    public IMRepositoryDefinition getRepositoryDefinition() {
        return ( this.repositoryDefinition);
    }

    public int getUnitTestCounter() {
        return ( this.unitTestCounter);
    }

    public void incUnitTestCounter() {
        this.unitTestCounter++;
    }

    /**
     * Always logs an IM_CRAWLER_STATE event with the timestamp (null when unset), the mode name or
     * "N/A", and the counter; the repository definition is also logged only at severity 4 or above
     * and only when one is set.
     */
    public void log(int severity) {
        Log log = Execution.context().log();
        log.event(severity, "IM_CRAWLER_STATE",
                new Object[]{this.getCrawlTimestamp(),
                    (this.getCrawlMode() != null ? this.getCrawlMode().getName() : "N/A"),
                    new Integer(this.getUnitTestCounter())});
        if ((severity >= 4) && (this.repositoryDefinition != null)) {
            repositoryDefinition.log(severity);
        }
    }

    public void dump() {
        System.out.println("IMCrawlerState dump:");
        System.out.println("    crawlTimestamp: " + this.getCrawlTimestamp());
        System.out.println("    crawlMode: " + this.getCrawlMode());
        System.out.println("    langauge: " + this.getLanguage());
        System.out.println("    unitTestCounter: " + this.getUnitTestCounter());
    }

    /**
     * Set the languages
     */
    public void setLanguages(List languages) {
        this.languages = languages;
    }

    /**
     * Get replacement tokens for each language.
     *
     * @return map, a new empty map if none was set
     */
    public Map getLanguag2ReplacementTokens() {
        // When nothing was set, a fresh empty map is returned on each call, so entries put into it
        // are not kept in this state; use the setter to store tokens.
        if (this.Languag2ReplacementTokens == null) {
            return ( new HashMap());
        }
        return ( this.Languag2ReplacementTokens);
    }

    public void setLanguag2ReplacementTokens(Map language2Token) {
        this.Languag2ReplacementTokens = language2Token;
    }

    /**
     * Get languages
     *
     * @return Value of languages.
     */
    public List getLanguages() {
        return languages;
    }
}

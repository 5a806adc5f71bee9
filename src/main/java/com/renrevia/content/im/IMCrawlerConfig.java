package com.renrevia.content.im;

import com.renrevia.content.ModificationDateConfig;
import com.renrevia.util.i18n.Language;

import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Represents the current resource crawler configuration.
 */
public abstract class IMCrawlerConfig extends ModificationDateConfig implements IIMLogConstants {

    /**
     * Default constant value for the GetCrawlerContent method
     */
    protected static final String GET_CONTENT_METHOD =
            "getRecords";
    protected static final String GET_REPOSITORY_INFO_METHOD =
            "getRepositoryInfo";
    protected static final String GET_REPLACEMENT_TOKENS_METHOD =
            "getTokens";
    protected static final String GET_LOCALES_FORCHANNEL_METHOD =
            "getLocalesForChannel";
    // the following constants are in milliseconds
    /**
     * Default constant for the connection established time intervals
     */
    protected static final int SOCKET_CONNECTION_TIMEOUT = 20000;
    /**
     * Default constant for the operation time-out intervals
     */
    protected static final int SOCKET_OPERATION_TIMEOUT = 20000;
    /**
     * grant all nulltag
     */
    protected static final String GRANT_ALL_NULLTAG = "NULLTAG";
    /**
     * Default grant all user groups: "EVERYONE" and the nulltag
     */
    protected static final Set DEFAULT_GRANT_ALL;

    static {
        String strDummy = new String("$Id: IMCrawlerConfig.java 47599 2013-01-25 23:52:08Z dev.two@corp.example $");
        // NULLTAG is always in the default set; the set is unmodifiable, so setters replace it
        // rather than change it.
        Set tmp = new HashSet(5);

        tmp.add("EVERYONE");
        tmp.add(GRANT_ALL_NULLTAG);

        DEFAULT_GRANT_ALL = Collections.unmodifiableSet(tmp);
    }
    /**
     * connect URL of the resource
     */
    protected URL connectURL;
    /**
     * resource repository name
     */
    protected String repository;
    /**
     * Resource language
     */
    protected Language language;
    /**
     * whether the crawler generates IQXML
     */
    protected boolean generatesIQXML;
    /**
     * Thread priority delta
     */
    protected int threadPriorityDelta;
    /**
     * The number of active threads working on the crawl.
     */
    protected int consumerSize;
    /**
     * URL checks
     */
    protected List urlChecks;
    /**
     * Socket connection time out interval
     * ie. Timeout time when attempting to establish a connection
     * to a server process
     */
    protected int socketConnectionTimeout =
            SOCKET_CONNECTION_TIMEOUT;
    /**
     * Socket operation time out interval
     * ie. timeout time for receiving a response once the connection
     * has been established.
     */
    protected int socketOperationTimeout =
            SOCKET_OPERATION_TIMEOUT;
    // List of Groups that will be granted visibility to every document
    /**
     * List of user groups
     */
    protected Set grantAllUserGroupRefKeys =
            DEFAULT_GRANT_ALL;
    /**
     * generate legacy grants
     */
    protected boolean generateLegacyGrants =
            true;
    /**
     * list of languages
     */
    protected List languages;

    /**
     * This constructor sets only the language list; getLanguage returns null.
     */
    public IMCrawlerConfig(URL connectURL,
            String repository,
            List languages,
            int consumerSize,
            int threadPriorityDelta) {
        this.connectURL = connectURL;
        this.repository = repository;
        this.languages = languages;
        this.threadPriorityDelta = threadPriorityDelta;
        this.consumerSize = consumerSize;
        this.forcedPublic = false;
    }

    /**
     * This constructor sets only the single language; getLanguages returns null.
     */
    public IMCrawlerConfig(URL connectURL,
            String repository,
            Language languages,
            int consumerSize,
            int threadPriorityDelta) {
        this.connectURL = connectURL;
        this.repository = repository;
        this.language = languages;
        this.threadPriorityDelta = threadPriorityDelta;
        this.consumerSize = consumerSize;
        this.forcedPublic = false;
    }

    /**
     * Get connect URL for this resource
     *
     * @return rc connect <CODE>URL</CODE> for this resource.
     */
    public URL getConnectURL() {
        return this.connectURL;
    }

    /**
     * Get the resource repository name
     *
     * @return rc repository name for this resource.
     */
    public String getRepository() {
        return this.repository;
    }

    /**
     * Get the resource language
     * @return rc language for this resource.
     */
    public Language getLanguage() {
        return this.language;
    }

    /**
     * Get the thread priority delta.
     */
    public int getThreadPriorityDelta() {
        return ( this.threadPriorityDelta);
    }

    /**
     * Get the number of active threads working on the crawl.
     *
     * @return rc Size of consumer thread pool
     */
    public int getConsumerSize() {
        return ( this.consumerSize);
    }

    public abstract String getURN();

    public String getContentMethod() {
        return GET_CONTENT_METHOD;
    }

    public String getLocalesForChannelMethod() {
        return GET_LOCALES_FORCHANNEL_METHOD;
    }

    public String getRepositoryInfoMethod() {
        return GET_REPOSITORY_INFO_METHOD;
    }

    public String getReplacementTokensMethod() {
        return GET_REPLACEMENT_TOKENS_METHOD;
    }

    public void generatesIQXML(boolean flag) {
        this.generatesIQXML = flag;
    }

    public boolean generatesIQXML() {
        return generatesIQXML;
    }

    /**
     * Returns the socket connection time out in milli seconds
     */
    public int getSocketConnectionTimeout() {
        return ( this.socketConnectionTimeout);
    }

    /**
     * Returns the socket operation time-out interval in milli seconds.
     */
    public int getSocketOperationTimeout() {
        return ( this.socketOperationTimeout);
    }

    /**
     * Sets the list of all user group reference keys that grant public
     * visibility.  The "NULLTAG" is always added to the set.
     *
     * @param grantAllRefKeys Set of reference keys for user groups that are
     *   to be granted visibility for every fetched document.
     */
    public void setGrantAllUserGroupRefKeys(Set grantAllRefKeys) {
        // A null argument keeps the current set. Otherwise the caller's set is copied and NULLTAG
        // added, so NULLTAG always stays public.
        if (grantAllRefKeys != null) {
            this.grantAllUserGroupRefKeys = new HashSet(grantAllRefKeys.size() + 1);
            this.grantAllUserGroupRefKeys.addAll(grantAllRefKeys);
            if (!this.grantAllUserGroupRefKeys.contains(GRANT_ALL_NULLTAG)) {
                this.grantAllUserGroupRefKeys.add(GRANT_ALL_NULLTAG);
            }
        }
    }

    /**
     * Checks to see if the userGroupInfo provided contains a reference key
     * that is grant all, ie. made public to every document fetched by the crawler.
     *
     * @param userGroupInfo User group information
     */
    public boolean isPublicUserGroup(String[] userGroupInfo) {
        boolean rc = false;
        if (userGroupInfo != null) {
            // reference key is at index 2
            String refKey = userGroupInfo[2];
            if ((refKey != null) &&
                    (this.grantAllUserGroupRefKeys.contains(refKey))) {
                rc = true;
            }
        }
        return ( rc || this.isForcedPublic());
    }

    /**
     * get set of reference keys for user groups that are
     * to be granted visibility for every fetched document.
     */
    public Set getGrantAllUserGroupRefKeys() {
        // A read-only view; changes made through the setter still show through it.
        return ( Collections.unmodifiableSet(this.grantAllUserGroupRefKeys));
    }

    /**
     * Checks to see if the userGroupInfo provided contains a reference key
     * that is "NULLTAG".
     *
     * @param userGroupInfo User group information
     */
    public boolean isNullTag(String[] userGroupInfo) {
        boolean rc = false;
        if (userGroupInfo != null) {
            // reference key is at index 2
            String refKey = userGroupInfo[2];
            if ((refKey != null) &&
                    (refKey.equals(GRANT_ALL_NULLTAG))) {
                rc = true;
            }
        }
        return ( rc);
    }

    /**
     * Set if legacy grants are in effect for the crawler
     */
    public void setGenerateLegacyGrants(boolean flag) {
        this.generateLegacyGrants = flag;
    }
    
    public boolean generateLegacyGrants() {
        return ( this.generateLegacyGrants);
    }

    /**
     * Get Languages.
     *
     * @return Value of languages.
     */
    public List getLanguages() {
        return languages;
    }
}

package com.renrevia.content.im;

import com.renrevia.content.ContentSourceType;
import com.renrevia.content.Crawler;
import com.renrevia.content.CrawlerException;
import com.renrevia.content.MagicDocumentTypeDetector;
import com.renrevia.util.xml.Node;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.List;

/**
 * Content source configuration class for retrieving documents from a
 * discussion board.
 * 
 * 
 */

public class IMDiscussionCrawlerConfig extends IMCrawlerConfig implements
        IIMLogConstants {
    static {
        new String(
                "$Id: IMDiscussionCrawlerConfig.java 42649 2012-06-18 16:26:55Z dev@vendor.example $");
    }

    /**
     * URN for initial matching against controller rows.
     */
    protected static final String URN = "ContentCrawler";

    /** Discussion board reference key. */
    protected String board;

    /** Flag indicating whether or not HTML is allowed in the posts */
    protected boolean allowHTML = true;

    /* Flag for connecting to the discussion board over HTTP */
    protected boolean forceHTTPAccess = false;

    protected MagicDocumentTypeDetector documentDetector;

    /** The instruction for document customization. */
    protected IMCustomizePostInvocation customizePost;

    /**
     * Constructor for a discussion board configuration.
     * 
     * @param connectURL
     *            connection URL
     * @param repository
     *            discussion board repository reference key.
     * @param board
     *            discussion board reference key.
     * @param languages
     *            List of languages that should be crawled
     * @param consumerSize
     *            Max number of threads that process this work unit
     * @param threadPriorityDelta
     *            Offset to the thread priority.
     */
    public IMDiscussionCrawlerConfig(URL connectURL, String repository,
            String board, List languages, int consumerSize,
            int threadPriorityDelta) {
        super(connectURL, repository, languages, consumerSize,
                threadPriorityDelta);
        this.board = board;
    }

    /**
     * Returns the reference key of the discussion board.
     * 
     * return Discussion board reference key.
     */
    public String getBoard() {
        return board;
    }

    /**
     * Create a new crawler for this configuration.
     * 
     * @return A discussion board crawler.
     */
    public Crawler getCrawler() {
        return new IMDiscussionCrawler(this);
    }

    /**
     * Builds the display URL for a discussion board post.
     *
     * Default behavior is also to return the fetch URL if everything else is
     * null.
     *
     * @param post Post to be processed
     * @return A URL string suitable for display in a browser.
     * @throws CrawlerException In case of an error.
     */
    public String buildDisplayURL(IMPost post)
        throws CrawlerException {

        // This initial value only survives when neither branch below reassigns it.
        String rc = post.getDisplayURL();

        if (rc == null && urlBuilder != null) {
            // A null from the builder is replaced by the fetch URL further down.
            rc = urlBuilder.buildURL(post);

        } else if (rc == null) {

            final StringBuffer sb = new StringBuffer(100);

            sb.append("http://localhost/samples/index?page=forum&topic=");
            sb.append(post.getTopicId());
            if (!post.isTopic()) {
                sb.append("&message=");
                sb.append(post.getMessageId());
                sb.append("#answer");
            }

            rc = sb.toString();
        }


        // Only the builder branch can leave rc null here, because the else branch always produces
        // a string.
        if (rc == null) {
            rc = post.getFetchURL();
        }

        return rc;
    }

    public String getURN() {
        return URN;
    }

    /**
     * Set the property that indicates whether HTML posts are allowed.
     *
     * @param flag Flag indicating whether or not HTML posts are allowed.
     */
    public void setAllowHTML(boolean flag) {
        allowHTML = flag;
    }

    public boolean allowHTML() {
        return allowHTML;
    }

    public IMCustomizePostInvocation getCustomizePost() {
        return customizePost;
    }

    public void setIMCustomizePostInvocation(IMCustomizePostInvocation customizePost) {
        this.customizePost = customizePost;
    }

    /**
     * Invoke the user defined method associated with this posting.
     * 
     * @param post
     *            The post to customize
     * @param rootNode
     *            The document node of the post, may be null
     */
    public void customizePost(IMPost post, Node rootNode)
            throws CrawlerException {

        // With no invocation configured, the post is left unchanged.
        if (customizePost != null) {
            try {
                // rootNode is passed through as given, including null. The invocation adds its
                // configured Properties as the last argument.
                customizePost.invoke(post, rootNode, this);
            } catch (InvocationTargetException ex) {
                // Only errors thrown inside the invoked method are wrapped here. Any other
                // exception propagates as it is.
                throw new CrawlerException("CUSTOMIZE_DOCUMENT_ERROR", ex);
            }
        }
    }

    public ContentSourceType getCSType() {
        return ContentSourceType.IM_DISCUSSION;
    }

    public boolean isForceHTTPAccess() {
        return forceHTTPAccess;
    }

    public void setForceHTTPAccess(boolean forceHTTPAccess) {
        this.forceHTTPAccess = forceHTTPAccess;
    }

    public MagicDocumentTypeDetector getDocumentDetector() {
        return documentDetector;
    }

    public void setDocumentDetector(
            MagicDocumentTypeDetector documentDetector) {
        this.documentDetector = documentDetector;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("board : ").append(board).append("\n");
        sb.append("allowHTML : ").append(allowHTML).append("\n");
        sb.append("forcedPublic : ").append(forcedPublic).append("\n");
        sb.append("forceHTTPAccess : ").append(forceHTTPAccess).append("\n");
        sb.append("generateLegacyGrants : ").append(generateLegacyGrants)
                .append("\n");
        sb.append("hasUnstructuredAttribute : ").append(
                hasUnstructuredAttribute).append("\n");
        sb.append("preprocessAtCrawltime : ").append(preprocessAtCrawltime)
                .append("\n");
        return sb.toString();
    }
}

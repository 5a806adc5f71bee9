package com.renrevia.content.im;

import com.renrevia.content.ContentSourceType;
import com.renrevia.content.Document;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.prep.cms.ICMSXMLConstants;
import com.renrevia.util.xml.Node;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Timestamp;

/**
 * An IM discussion forum post.  It holds the message ID, the IM forum
 * definition and the post's metadata.
 */
public class IMPost extends Document implements ICMSXMLConstants {

    static {
        new String("$Id: IMPost.java 42649 2012-06-18 16:26:55Z user.one@vcs.example $");
    }
    /**
     * Serialization ID
     */
    private static final long serialVersionUID = 8100L;
    /**
     * The message ID of this forum posting.
     */
    protected String messageId;
    /**
     * The topic ID of the posting if it's not a topic posting
     */
    protected String topicId;
    /**
     * The parent ID for this posting if it's not a topic
     */
    protected String parentId;
    /**
     * The structure ID for this post if it's not a topic
     */
    protected String structureId;
    /**
     * The forum definition for the forum that possesses this object.
     */
    protected IMDiscussionForumDefinition forumDefinition;
    /**
     * The author of this post/topic
     */
    protected String author;
    /**
     * The IP address of the author
     */
    protected String ipAddress;
    /**
     * The actual rating of this post/topic
     */
    protected float actualRating;
    /**
     * The weighted rating of this post/topic
     */
    protected float weightedRating;
    /**
     * The post status
     */
    protected int postStatus;
    /**
     * The post type
     */
    protected int postType;
    /**
     * If closed
     */
    protected boolean closed;
    /**
     * The evaluated subject; if not set, the raw subject is used instead.
     */
    protected String subject;
    /**
     * The message body
     */
    protected String body;
    /**
     * The raw (unevaluated GuruTags) subject
     */
    protected String rawSubject;
    /**
     * The raw (unevaluated GuruTags) body
     */
    protected String rawBody;
    /**
     * If true, the raw message body contains GuruTags that require
     * processing on the module server
     */
    protected boolean requiresPreprocessing;

    /**
     * Create a new IM post object.
     *
     * @param crawlerConfig The crawler configuration that possesses this object.
     * @param forumDefinition The forum definition of the forum holding this post.
     * @param messageId The message ID of this post.
     * @param fetchURL The fetch URL of this post.
     */
    public IMPost(IMCrawlerConfig crawlerConfig,
            IMDiscussionForumDefinition forumDefinition,
            String messageId, String fetchURL) {
        // crawlerConfig must not be null because the collection is read from it immediately.
        this.cc = crawlerConfig;
        this.collection = crawlerConfig.getCollection();

        setFetchURL(fetchURL);
        setCSType(ContentSourceType.IM_DISCUSSION);
        this.messageId = messageId;
        this.forumDefinition = forumDefinition;
    }

    /**
     * URL encode the specified string using UTF-8, with spaces encoded as %20.
     *
     * @param url The URL to encode
     * @return  The encoded URL.
     */
    public static String encodeURL(String url) {
        String rc = url;
        try {
            rc = URLEncoder.encode(url, "UTF-8");
            // URLEncoder changes a space character to +, so change the "+"
            // to the encoded form of a space.
            rc = rc.replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 is always supported by the JVM, so this branch is not expected to run.
            throw new RenreviaRuntimeException("UNEXPECTED_ERROR", ex);
        }
        return rc;
    }

    /**
     * Inverse of encodeURL: "%20" and "+" both decode to a space.
     */
    protected String decodeURL(String url) {
        String rc = url;
        try {
            rc = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new RenreviaRuntimeException("UNEXPECTED_ERROR", ex);
        }
        return rc;
    }

    /**
     * Get the message ID for this post.
     *
     * @return  The message ID.
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * Set the topic ID of this post
     * @param id The topic ID
     */
    public void setTopicId(String id) {
        this.topicId = id;
    }

    /**
     * Return true if this object is a topic
     * @return True if it's a topic
     */
    public boolean isTopic() {
        // A post counts as a topic only while neither a topic ID nor a structure ID has been set;
        // either setter turns it into a reply.
        return (topicId == null && structureId == null);
    }

    /**
     * Get the topic ID for the thread with which this post is associated.  If no topic ID
     * has been set, return the message ID.  Otherwise, return the topic ID.
     *
     * @return  The topic ID.
     */
    public String getTopicId() {
        if (topicId == null) {
            return messageId;
        } else {
            return topicId;
        }
    }

    /**
     * Set the structure ID of this post
     * @param id The structure ID
     */
    public void setStructureId(String id) {
        this.structureId = id;
    }

    /**
     * Get the structure ID for the structure with which this post is associated
     * @return the structure ID
     */
    public String getStructureId() {
        return structureId;
    }

    /**
     * Set the parent ID of this post
     * @param id The parent ID
     */
    public void setParentId(String id) {
        parentId = id;
    }

    /**
     * Get the parent ID for the thread with which this post is associated
     * @return  The parent ID
     */
    public String getParentId() {
        return parentId;
    }

    /**
     * Set the post status
     * @param status The post status
     */
    public void setPostStatus(int status) {
        postStatus = status;
    }

    /**
     * Get the post status
     * @return the post status
     */
    public int getPostStatus() {
        return postStatus;
    }

    /**
     * Set the post type
     * @param type The post type
     */
    public void setPostType(int type) {
        postType = type;
    }

    /**
     * Get the post type
     * @return the post type
     */
    public int getPostType() {
        return postType;
    }

    /**
     * Set/unset closed
     * @param closed True if closed
     */
    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    /**
     * Returns true if closed
     * @return true if closed
     */
    public boolean isClosed() {
        return closed;
    }

    /**
     * Return a string representation of this IM object.
     *
     * @return A string version of this object.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer(super.toString());
        buf.append("(");
        buf.append("messageId: ").append(messageId);
        if (topicId != null) {
            buf.append(" topicId: ").append(topicId);
        }
        if (structureId != null) {
            buf.append(" structureId: ").append(structureId);
        }
        buf.append(" fetchURL: ").append(getFetchURL());
        buf.append(" timestamp: ").append(getLastModificationTime());
        // Throws if no language has been set on the document.
        buf.append(" language: ").append(getLanguage().getName());
        buf.append(")");
        return buf.toString();
    }

    /**
     * Get forum definition for the forum associated with this post.
     *
     * @return  The forum definition for the forum associated with this post.
     */
    public IMDiscussionForumDefinition getForumDefinition() {
        return forumDefinition;
    }

    /**
     * Set the Author field
     * @param author The author
     */
    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * Get the author of the thread/post
     * @return The author, or "ANONYMOUS" if none is set
     */
    public String getAuthor() {
        if (author != null) {
            return author;
        }
        return "ANONYMOUS";
    }
    /**
     * Get the reference key of this post's forum.
     *
     * @return  The reference key of the forum.
     */
    public String getForumRefKey() {
        return getForumDefinition().getRefKey();
    }

    /**
     * Get the reference key of the documentation repository associated with this post.
     *
     * @return  The reference key of the documentation repository associated with this post.
     */
    public String getRepositoryRefKey() {
        // Throws if the forum has no repository definition.
        return getForumDefinition().getRepositoryDefinition().getRefKey();
    }

    /**
     * Set the subject portion of this post
     * @param subject The subject
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Get the subject portion of this post
     * @return The subject
     */
    public String getSubject() {
        if (subject != null) {
            return subject;
        }
        return rawSubject;
    }

    /**
     * Set the body portion of this post
     * @param body The entire body
     */
    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Get the body portion of this post
     * @return The body
     */
    public String getBody() {
        if (body != null) {
            return body;
        }
        return rawBody;
    }

    /**
     * Set the raw subject of this post
     * @param rawSubject The subject
     */
    public void setRawSubject(String rawSubject) {
        this.rawSubject = rawSubject;
    }

    /**
     * Get the raw subject of this post
     * @return The raw subject
     */
    public String getRawSubject() {
        return rawSubject;
    }

    /**
     * Set the raw body portion of this post
     * @param rawBody The raw body
     */
    public void setRawBody(String rawBody) {
        this.rawBody = rawBody;
    }

    /**
     * Get the body that has required preprocessing
     * @return The raw body
     */
    public String getRawBody() {
        return rawBody;
    }

    /**
     * Mark this post as requiring preprocessing on the module server.
     */
    public void setRequiresPreprocessing() {
        requiresPreprocessing = true;
    }

    /**
     * Return true if this post requires module server preprocessing
     * @return True if preprocessing is required
     */
    public boolean requiresPreprocessing() {
        return requiresPreprocessing;
    }

    /**
     * Set the ipAddress field.  Only set if it hasn't been set yet,
     * so the first value is kept.
     * @param ipAddress The IP address
     */
    public void setIPAddress(String ipAddress) {
        // First non-null value wins; later calls are ignored, and passing null leaves the field
        // open for a later value.
        if (this.ipAddress == null) {
            this.ipAddress = ipAddress;
        }
    }

    /**
     * Get the ipAddress field.
     * @return  The IP address.
     */
    public String getIPAddress() {
        return ipAddress;
    }

    /**
     * Set the actual rating of this message.
     *
     * @param rating  The actual rating of this message.
     */
    public void setActualRating(String rating) {
        // A null or non-numeric input leaves the previous rating unchanged.
        Float tmp = processFloat(rating);
        if (tmp != null) {
            actualRating = tmp.floatValue();
        }
    }

    /**
     * Get the actual rating of this message.
     *
     * @return  The actual rating of this message.
     */
    public float getActualRating() {
        return actualRating;
    }

    /**
     * Set the weighted rating of this message.
     *
     * @param rating  The weighted rating of this message.
     */
    public void setWeightedRating(String rating) {
        Float tmp = processFloat(rating);
        if (tmp != null) {
            weightedRating = tmp.floatValue();
        }
    }

    /**
     * Get the weighted rating of this message.  If the weighted rating
     * is 0, then return the actual rating.
     *
     * @return  The weighted rating of this message.
     */
    public float getWeightedRating() {
        // 0 means unset, so a real weighted rating of exactly 0 falls back to the actual rating.
        // For example, weighted 0 with actual 3.5 returns 3.5.
        if (weightedRating != 0) {
            return weightedRating;
        }
        return actualRating;
    }

    /**
     * Process a text string that should contain a single float value.  Return
     * a Float object on success.  Return null on failure.
     *
     * @param input The text string to process.
     * @return  The numeric value on success, null on failure.
     */
    protected Float processFloat(String input) {
        Float rc = null;
        try {
            if (input != null) {
                rc = Float.valueOf(input);
            }
        } catch (NumberFormatException ex) {
        }
        return rc;
    }

    /**
     * Set the last mod time of the message from a String.  If the timestamp
     * could be parsed, the value of the last mod time is replaced with a
     * Timestamp object.  Otherwise, no action is taken.
     *
     * @param input The last mod time as a string.
     */
    public void setTimeMillis(String input) {
        try {
            long tmp = Long.parseLong(input);
            // Zero, negative or non-numeric input leaves the previous time in place, so an epoch
            // value of 0 cannot be stored. Null input also does nothing, since parseLong throws
            // NumberFormatException for null.
            if (tmp > 0) {
                Timestamp ts = new Timestamp(tmp);
                setLastModificationTime(ts);
            }
        } catch (NumberFormatException ex) {
        }
    }

    /**
     * Set the post status for this post
     * @param input The post status
     */
    public void setPostStatus(String input) {
        try {
            int tmp = Integer.parseInt(input);
            // Negative or unparsable values are ignored and keep the old status.
            if (tmp >= 0) {
                postStatus = tmp;
            }
        } catch (NumberFormatException ex) {
        }
    }

    /**
     * Set the post type for this post
     * @param input The post type
     */
    public void setPostType(String input) {
        try {
            int tmp = Integer.parseInt(input);
            if (tmp >= 0) {
                postType = tmp;
            }
        } catch (NumberFormatException ex) {
        }
    }

    /**
     * Set this post's closed value
     * @param input The closed value
     */
    public void setClosed(String input) {
        try {
            int tmp = Integer.parseInt(input);
            // Any positive integer closes the post; 0 or bad input never reopens it, because
            // closed is only ever set to true here.
            if (tmp > 0) {
                closed = true;
            }
        } catch (NumberFormatException ex) {

        }
    }

    /**
     * Add the supplied facets to the node.
     *
     * @param node  The node to which the facets are added.
     */
    public void addFacets(Node node) {
        // Emits the facets source type, GUID (message ID), forum structure path and, for replies
        // only, topic ID.
        Node n = new Node("facet");
        n.setText("CMS-SOURCE-TYPE." + getCSType().getName());
        node.addChild(n);

        // Facet for the GUID
        n = new Node("facet");
        n.setText("CMS-GUID." + getMessageId());
        node.addChild(n);

        // Structure path
        // The structure path is as follows:
        // CMS-FORUM_STRUCTURE.<repository key>.<board key>.<forum key>.<topic id>[.<structure id>]

        IMDiscussionBoardDefinition boardDefinition = forumDefinition.getDiscussionBoardDefinition();
        IMRepositoryDefinition repositoryDefinition = boardDefinition.getRepositoryDefinition();

        n = new Node("facet");
        StringBuffer sb = new StringBuffer("CMS-FORUM_STRUCTURE");
        sb.append(".").append(repositoryDefinition.getRefKey());
        sb.append(".").append(boardDefinition.getRefKey());
        sb.append(".").append(forumDefinition.getRefKey());
        // A topic uses its own message ID as the topic segment. A reply uses topicId, which may
        // print "null" when only a structure ID was set, and appends the structure ID when it is
        // non-empty.
        if (isTopic()) {
            sb.append(".").append(messageId);
        } else {
            sb.append(".").append(topicId);
            if (structureId != null && structureId.length() > 0) {
                sb.append(".").append(structureId);
            }
        }
        n.setText(sb.toString());
        node.addChild(n);

        if (!isTopic()) {
            // Facet for the topic ID
            n = new Node("facet");
            n.setText("CMS-TOPIC_ID." + getTopicId());
            node.addChild(n);
        }
    }
}

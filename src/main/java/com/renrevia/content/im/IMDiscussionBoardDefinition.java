package com.renrevia.content.im;

import com.renrevia.infra.Execution;
import com.renrevia.log.Log;
import com.renrevia.util.i18n.Language;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * The managed state of a discussion board.
 *
 * The discussion board definition holds the state (refKey and displayValue)
 * of the discussion board itself and also the list of discussion forums.
 *
 *
 * @see IMDiscussionForumDefinition
 *
 */

public class IMDiscussionBoardDefinition implements Serializable {

    private static final long serialVersionUID = 8100;
    
    static {
        new String(
                "$Id: IMDiscussionBoardDefinition.java 42649 2012-06-18 16:26:55Z dev@vendor.example $");
    }

    /**
     * Index of the forum's reference key.
     */
    static final public int REFERENCE_KEY_INDEX = 0;

    /**
     * Index of the forum's display value.
     */
    static final public int DISPLAY_VALUE_INDEX = 1;

    /**
     * Index of the forum's full reference key.
     */
    static final public int FULL_REFERENCE_KEY_INDEX = 2;

    /**
     * Index of the forum's full display value.
     */
    static final public int FULL_DISPLAY_VALUE_INDEX = 3;

    /**
     * Index of the forum's object type.
     */
    static final public int OBJECT_TYPE_INDEX = 4;

    protected String refKey;
    protected String displayValue;
    protected Language language;
    protected IMRepositoryDefinition repositoryDefinition;
    /**
     * Because this is a TreeMap, forums are kept and iterated in ascending refKey order. A null
     * refKey cannot be stored in it.
     */
    protected TreeMap refKey2ForumMap;

    /**
     * Duplicate view IDs collapse into a single entry.
     */
    protected HashSet viewIds;

    public IMDiscussionBoardDefinition(IMRepositoryDefinition repositoryDefinition, String refKey, String displayValue) {
        this.refKey = refKey;
        this.displayValue = displayValue;
        this.repositoryDefinition = repositoryDefinition;

        refKey2ForumMap = new TreeMap();

        this.viewIds = new HashSet();
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public String getRefKey() {
        return refKey;
    }

    public IMRepositoryDefinition getRepositoryDefinition() {
        return repositoryDefinition;
    }

    /**
     * Returns the list of forums
     */
    public synchronized Collection getForums() {
        return refKey2ForumMap.values();
    }

    /**
     * A second definition with the same refKey replaces the first.
     */
    public void addDiscussionForumDefinition(String refKey, IMDiscussionForumDefinition forumDefinition) {
        refKey2ForumMap.put(refKey, forumDefinition);
    }

    public IMDiscussionForumDefinition getDiscussionForumDefinition(String refKey) {
        return (IMDiscussionForumDefinition) refKey2ForumMap.get(refKey);
    }


    /**
     * Unlike addDiscussionForumDefinition, this accepts any object and returns the value it
     * replaced, or null. Code that reads back through getDiscussionForumDefinition casts the
     * stored value and fails on other types.
     */
    public Object addForum(String refKey, Object forum) {
        return refKey2ForumMap.put(refKey, forum);
    }


    public String toString() {
        StringBuffer buf = new StringBuffer(super.toString());
        buf.append("(").append(refKey).append(" -> ").append(displayValue);
        buf.append(")");
        return buf.toString();
    }

    /**
     * Output the board and its forums on System.out.
     */
    protected void dump() {

        System.out.println(this.toString());
        // Output follows refKey order, because the map is a TreeMap.
        Iterator it = refKey2ForumMap.keySet().iterator();
        while (it.hasNext()) {
            String tmp = (String) it.next();
            System.out.println(refKey2ForumMap.get(tmp));
        }
    }

    /**
     * Log the contents of this board and its forums.
     */
    public void log(int severity) {

        Log log = Execution.context().log();
        log.event(severity,
                "IM_DISCUSSION_BOARD_DEFINITION",
                refKey,
                displayValue);

        // One event is logged per forum, after the board event, in refKey order.
        Iterator it = refKey2ForumMap.keySet().iterator();
        while (it.hasNext()) {
            String tmp = (String) it.next();
            Object forum = refKey2ForumMap.get(tmp);
            log.event(severity, "IM_FORUM", new Object[]{tmp, forum});
        }
    }

    /**
     * Get the top level objects of the repository definition.
     */
    public List getTopLevelObjects() {
        return repositoryDefinition.getTopLevelObjects();
    }

    public List getTopLevelObjects(String type) {
        return repositoryDefinition.getTopLevelObjects(type);
    }


    /**
     * Add view ID to set of view IDs of this IM board.
     *
     * @param viewId A view ID.
     */
    public void addViewId(String viewId) {
        viewIds.add(viewId);
    }

    /**
     * Returns the set of view IDs.
     *
     * @return The set of view IDs.
     */
    public Set getViewIds() {
        // This is a read-only view, not a copy. IDs added later through addViewId still appear in
        // it.
        return Collections.unmodifiableSet(viewIds);
    }
}

/*
 * Models one discussion forum inside a board and repository and turns it into facet and grant
 * nodes for crawled content. It holds the forum's reference key and display value, an id that is
 * kept once set, a time window, and sets of category and user group ids filled by package-level
 * adders. toString and log resolve those ids through the repository definition's getObjectInfo
 * into full reference keys and display values. addFacets builds the node array once under the
 * object's lock, caches it, and passes the cached nodes to addChild on every node it is given. Ids
 * added after that first build never reach the cache.
 */
package com.renrevia.content.im;

import com.renrevia.content.CrawlerException;
import com.renrevia.infra.Execution;
import com.renrevia.log.Log;
import com.renrevia.prep.cms.ICMSXMLConstants;
import com.renrevia.util.xml.Node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class IMDiscussionForumDefinition implements Serializable, ICMSXMLConstants {
  static { new String("$Id: IMDiscussionForumDefinition.java 42649 2012-06-18 16:26:55Z builder@vcs.example $"); }
  
  private static final long serialVersionUID = 8100L;

  /**
   * Positions inside the String[] info arrays returned by getObjectInfo, also used to read
   * document category arrays; this class reads mostly the FULL_ entries.
   */
  public static final int REFERENCE_KEY_INDEX = 0;
  public static final int DISPLAY_VALUE_INDEX = 1;
  public static final int FULL_REFERENCE_KEY_INDEX = 2;
  public static final int FULL_DISPLAY_VALUE_INDEX = 3;
  public static final int OBJECT_TYPE_INDEX = 4;
  
  protected String refKey;
  protected String displayValue;
  protected String id;
  protected IMRepositoryDefinition repositoryDefinition;
  protected IMDiscussionBoardDefinition boardDefinition;
  protected TreeMap refKey2ForumMap;
  protected long startTimeMillis;
  protected long endTimeMillis;
  protected HashSet categoryIds, userGroupIds;
  /**
   * Null until the first addFacets call, then holds the facet and grant nodes shared by every
   * later call.
   */
  protected Node[] facetNodes;

  /**
   * The id starts null and the time fields start at zero until the package-level setters run.
   */
  public IMDiscussionForumDefinition(IMRepositoryDefinition repositoryDefinition, IMDiscussionBoardDefinition boardDefinition,
                                     String refKey, String displayValue) {
    this.repositoryDefinition = repositoryDefinition;
    this.boardDefinition      = boardDefinition;
    this.refKey               = refKey;
    this.displayValue         = displayValue;
    this.boardDefinition      = boardDefinition;
    this.refKey2ForumMap      = new TreeMap();
    this.categoryIds          = new HashSet();
    this.userGroupIds         = new HashSet();
  }

  public String getDisplayValue() { return displayValue; }
  
  public String getRefKey() { return refKey; }
  
  /* package private */ void setId(String id) { if (this.id == null) this.id = id; }

  /**
   * The package-level setter keeps only the first non-null id it receives and ignores later ones.
   */
  public String getId() { return id; }

  public IMRepositoryDefinition getRepositoryDefinition() { return repositoryDefinition; }

  public IMDiscussionBoardDefinition getDiscussionBoardDefinition() { return boardDefinition; } 
  
  /* package private */ void setStartTimeMillis(long startTimeMillis) { this.startTimeMillis = startTimeMillis; }

  public long getStartTimeMillis() { return startTimeMillis; }

  /* package private */ void setEndTimeMillis(long endTimeMillis) { this.endTimeMillis = endTimeMillis; }

  public long getEndTimeMillis() { return endTimeMillis; }

  /* package private */ void addCategoryId(String categoryId) { categoryIds.add(categoryId); }
  
  /**
   * A read-only view backed by the live set, so ids added later show through it.
   */
  public Set getCategoryIds() { return Collections.unmodifiableSet(categoryIds); }

  /* package private */ void addUserGroupId(String userGroupId) { userGroupIds.add(userGroupId); }

  public Set getUserGroupIds() { return Collections.unmodifiableSet(userGroupIds); }

  /**
   * View ids come from the board definition, so all forums of one board report the same views.
   */
  public Set getViewIds() { return boardDefinition.getViewIds(); }
  
  public String toString() {
    StringBuffer buf = new StringBuffer(super.toString());
    buf.append("(").append(refKey).append(" -> ").append(displayValue);

    // Categories and user groups are printed only when at least one category id exists; a forum
    // with user groups but no categories prints neither.
    if (categoryIds.size() > 0) {
      String[] categoryInfo, userGroupInfo;
      Iterator it;
      buf.append(" {");
      for (it = categoryIds.iterator(); it.hasNext(); ) {
        String categoryId = (String)it.next(); 
        categoryInfo = repositoryDefinition.getObjectInfo(categoryId, "CATEGORY");
        // An id with no info, or with a null full reference key, is printed with its raw id
        // instead of its name.
        if (categoryInfo != null && categoryInfo[FULL_REFERENCE_KEY_INDEX] != null)
          buf.append(" Category: ").append(categoryInfo[FULL_REFERENCE_KEY_INDEX]).append(" -> ").append(categoryInfo[FULL_DISPLAY_VALUE_INDEX]);
        else
          buf.append(" UNKNWON CATEGORY ID: ").append(categoryId);
      }
      
      for (it = userGroupIds.iterator(); it.hasNext(); ) {
        String userGroupId = (String)it.next(); 
        userGroupInfo = repositoryDefinition.getObjectInfo(userGroupId, "USER_GROUP");
        if (userGroupInfo != null && userGroupInfo[FULL_REFERENCE_KEY_INDEX] != null)
          buf.append(" UserGroup: ").append(userGroupInfo[FULL_REFERENCE_KEY_INDEX]).append(" -> ").append(userGroupInfo[FULL_DISPLAY_VALUE_INDEX]);
        else
          buf.append(" UNKNWON USERGROUP ID: ").append(userGroupId);
      }
      buf.append(" }");
    }

    buf.append(")");
    return buf.toString();
  }

  protected void dump() {
    System.out.println(toString());
  }

  /**
   * Logs the forum and one event per category id; user groups are not logged here.
   */
  public void log(int severity) {
    Log log = Execution.context().log();
    log.event(severity, "IM_DISCUSSION_FORUM_DEFINITION", refKey, displayValue);

    String[] categoryInfo;
    for (Iterator it = categoryIds.iterator(); it.hasNext(); ) {
      String categoryId = (String)it.next(); 
      categoryInfo = repositoryDefinition.getObjectInfo(categoryId, "CATEGORY");
      if (categoryInfo != null && categoryInfo[FULL_REFERENCE_KEY_INDEX] != null)
        log.event(severity, "IM_DISCUSSION_FORUM_CATEGORY", categoryInfo[FULL_REFERENCE_KEY_INDEX], categoryInfo[FULL_DISPLAY_VALUE_INDEX]);
      else
        log.event(severity, "IM_DISCUSSION_FORUM_UNKNOWN_CATEGORY", categoryId);
    }
  }
  
  public List getTopLevelObjects() { return repositoryDefinition.getTopLevelObjects(); }  
  
  public List getTopLevelObjects(String type) { return repositoryDefinition.getTopLevelObjects(type); }  
  
  public void addFacets(IMCrawler crawler, IMCrawlerConfig conf, Node node) {
    // Check and build run under this object's lock so concurrent callers build the array once; the
    // append loop below runs after the lock is released and only reads the finished array.
    synchronized (this) {
      if (facetNodes == null) {
        ArrayList list = new ArrayList(10);
        
        String boardRefKey   = getDiscussionBoardDefinition().getRefKey();
        String boardDisplayValue    = IMCrawler.escapeFacetName(getDiscussionBoardDefinition().getDisplayValue());
        String forumDisplayValue    = IMCrawler.escapeFacetName(getDisplayValue());
        String repositoryRefKey     = repositoryDefinition.getRefKey();
        String repositoryDisplayValue = IMCrawler.escapeFacetName(repositoryDefinition.getDisplayValue());

        // forum facets
        list.add(buildFacetNode((IMCrawler.getTaxonomyName(repositoryRefKey, "FORUM", (String)null)).append(".").append(boardDisplayValue).append(".").append(forumDisplayValue)));
        // Example: repository key R, board key B and forum key F give the facet text
        // CMS-FORUM_REF.R.B.F.
        list.add(buildFacetNode(new StringBuffer("CMS-FORUM_REF").append(".").append(repositoryRefKey).append(".").append(boardRefKey).append(".").append(refKey)));

        // view facets
        Set views = getViewIds();
        // With no view ids the repository itself stands in as the only view, so the reference
        // facet becomes CMS-VIEW_REF.R.R for repository key R.
        if (views.size() == 0) {
          // assume all view
          list.add(buildFacetNode((IMCrawler.getTaxonomyName(repositoryRefKey, "VIEW", (String)null)).append(".").append(repositoryDisplayValue)));
          list.add(buildFacetNode(new StringBuffer("CMS-VIEW_REF").append(".").append(repositoryRefKey).append(".").append(repositoryRefKey)));
        }
        else {
          for (Iterator itViews = views.iterator(); itViews.hasNext(); ) {
            String viewId = (String)itViews.next(); 
            String[] viewInfo = repositoryDefinition.getObjectInfo(viewId, "VIEW");
            // A view whose info is missing or lacks a full display value gets no facets at all.
            if (viewInfo != null && viewInfo[FULL_DISPLAY_VALUE_INDEX] != null) {
              list.add(buildFacetNode((IMCrawler.getTaxonomyName(repositoryRefKey, "VIEW", (String)null)).append(".").append(viewInfo[FULL_DISPLAY_VALUE_INDEX])));
              list.add(buildFacetNode(new StringBuffer("CMS-VIEW_REF").append(".").append(repositoryRefKey).append(".").append(viewInfo[FULL_REFERENCE_KEY_INDEX])));
            }
          }
        }
        
        // category facets
        IMRepositoryDefinition defaultRep = this.repositoryDefinition;
        // Category names are looked up in the repository definition for the default locale; if
        // fetching it throws CrawlerException, the forum's own repository definition is used
        // instead.
        try {
          defaultRep = crawler.getRepositoryDefinition(conf, this.repositoryDefinition.getDefaultLocale());
        }
        catch (CrawlerException e) {}
        for (Iterator it = categoryIds.iterator(); it.hasNext(); ) {
          String categoryId = (String)it.next(); 
          String[] categoryInfo = defaultRep.getObjectInfo(categoryId, "CATEGORY");
          if (categoryInfo != null && categoryInfo[FULL_DISPLAY_VALUE_INDEX] != null) {
            // Unlike the forum and view facets, the category taxonomy name is built from the whole
            // info array rather than from appended names.
            list.add(buildFacetNode(IMCrawler.getTaxonomyName(repositoryRefKey, "CATEGORY", categoryInfo)));
            list.add(buildFacetNode(new StringBuffer("CMS-CATEGORY_REF").append(".").append(repositoryRefKey).append(".").append(categoryInfo[FULL_REFERENCE_KEY_INDEX])));
          }
        }

        // grant facets
        boolean addedGrant = false;
        // Only groups that resolve to info with a full reference key can produce grants; unknown
        // ids are skipped.
        if (userGroupIds.size() > 0) {
          boolean addedPublicGrant = false;
          for (Iterator it = userGroupIds.iterator(); it.hasNext(); ) {
            String userGroupId = (String)it.next(); 
            String[] userGroupInfo = repositoryDefinition.getObjectInfo(userGroupId, "USER_GROUP");
            if (userGroupInfo != null && userGroupInfo[FULL_REFERENCE_KEY_INDEX] != null) {
              // The PUBLIC grant is added at most once, for the first group the config recognises
              // as public.
              if (!addedPublicGrant && conf.isPublicUserGroup(userGroupInfo)) {
                list.add(buildGrantNode(conf, "PUBLIC", "PUBLIC"));
                addedPublicGrant = true;
                addedGrant = true;
              }
              // A group flagged by isNullTag gets no grant or reference facet of its own, but it
              // may still have produced the PUBLIC grant above.
              if (!conf.isNullTag(userGroupInfo)) {
                list.add(buildGrantNode(conf, userGroupInfo[FULL_REFERENCE_KEY_INDEX], userGroupInfo[FULL_DISPLAY_VALUE_INDEX]));
                list.add(buildFacetNode(new StringBuffer("CMS-USERGROUP_REF.").append(repositoryRefKey).append(".").append(userGroupInfo[FULL_REFERENCE_KEY_INDEX])));
                addedGrant = true;
              }
            }
          }
        }

        // default grant if none has been added from the user groups
        if (!addedGrant)
          list.add(buildGrantNode(conf, "PUBLIC", "PUBLIC"));
        
        // Once assigned, the cached array is reused as is; ids added later do not change it.
        facetNodes = (Node[])list.toArray(new Node[0]);
      }
    }
    
    // add the facet and grants to the node
    for (int i=0, max=facetNodes.length; i<max; i++)
      node.addChild(facetNodes[i]);
  }

  protected Node buildFacetNode(StringBuffer sb) {
    Node rc = new Node("facet");
    rc.setText(sb.toString());
    return rc;
  }

  /**
   * Legacy mode writes the display value as the grant text, otherwise the id; a null choice leaves
   * the node without text. For the PUBLIC grant both are the same.
   */
  protected Node buildGrantNode(IMCrawlerConfig conf, String id, String value) {
    Node rc = new Node("grant");
    if (conf.generateLegacyGrants()) {
      if (value != null) rc.setText(value);
    }
    else {
      if (id != null) rc.setText(id);
    }
    return rc;
  }
  
}

/*
 * Represents a crawled IM content item, or an attachment that belongs to one. The first
 * constructor takes the item's URLs directly; the second derives an attachment's fetch, access and
 * display URLs from its parent, picking the meta base URLs for keys under META/. For an
 * attachment, most getters hand off to the parent (config, collection, base URLs, channel,
 * attachment list, views, categories, people, times, version), so attachments share the parent's
 * metadata. Grants and editor groups go to the parent only when the attachment's own list is null
 * or empty. The list fields stay null until something non-empty is added.
 */
package com.renrevia.content.im;

import com.renrevia.content.CollectionInfo;
import com.renrevia.content.ContentSourceType;
import com.renrevia.content.ContentStoreException;
import com.renrevia.content.CrawlerException;
import com.renrevia.content.Document;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaRuntimeException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class IMDocument extends Document {
  static { new String("$Id: IMDocument.java 42649 2012-06-18 16:26:55Z builder@vcs.example $"); }

  private static final long serialVersionUID = 8100L;
  
  protected String contentId;
  protected String contentTextId;
  protected String httpBaseURL;
  protected String accessBaseURL;
  protected String accessURL;
  protected String metaAccessBaseURL;
  protected String metaHttpBaseURL;
  protected boolean isLive, isPublished;
  protected int errorCount;
  protected IMChannelDefinition channelDefinition;
  protected ArrayList
     attachments, views, categories, grants, editorGroups;
  protected String
     author, owner, modifier;
  protected IMDocument parentDocument;
  protected String
     attachmentRefKey, attachmentName;
  protected String externalDocId;
  protected Timestamp publishingTime;
  protected String majorVersion;
  protected boolean isSecureAttachment;

  public IMDocument(IMCrawlerConfig crawlerConfig, String contentId, boolean isLive, boolean isPublished,
                    String fetchURL, String accessBaseURL, String accessURL, String httpBaseURL) {
    this.cc          = crawlerConfig;
    this.collection  = crawlerConfig.getCollection();
    setFetchURL(fetchURL);
    setCSType(ContentSourceType.IM);
    this.contentId   = contentId;
    this.isLive      = isLive;
    this.isPublished = isPublished;
    this.accessURL   = accessURL;
    this.accessBaseURL = accessBaseURL;
    this.httpBaseURL = httpBaseURL;
  }

  /**
   * Neither the config nor the collection is stored here; the attachment reaches both through its
   * parent, which must be non-null because its fetch URL is read straight away.
   */
  public IMDocument(IMCrawlerConfig crawlerConfig, IMDocument parentDocument, String name, String fullRefKey, boolean securedAttachment)
           throws CrawlerException {
    this.parentDocument = parentDocument;
    this.contentId      = fullRefKey;
    this.attachmentRefKey = fullRefKey;
    this.attachmentName = name;
    // The fetch URL is the parent's fetch URL plus a fragment with the raw name, e.g. the parent
    // URL followed by #report.pdf.
    setFetchURL(parentDocument.getFetchURL() + "#" + name);
    setCSType(ContentSourceType.IM);

    // Example: the name my file.pdf is encoded to my%20file.pdf before being appended to a base
    // URL.
    String encodedName = encodeURL(name);
    this.isSecureAttachment = securedAttachment;
    
    // compute access URL of attachment
    StringBuffer sb;
    // Reference keys starting with META/ use the parent's meta base URLs, which setMetaURLs must
    // have set on the parent; other keys use the regular base URLs.
    if (!fullRefKey.startsWith("META/"))
      sb = new StringBuffer(parentDocument.getAccessBaseURL());
    else
      sb = new StringBuffer(parentDocument.getMetaAccessBaseURL());
    // A secured attachment gets an extra ~secure/ path segment between the base URL and the
    // encoded name.
    if (securedAttachment)
      sb.append("~secure").append("/");
    sb.append(encodedName);
    this.accessURL = sb.toString();

    // compute display URL for attachment
    if (!fullRefKey.startsWith("META/"))
      sb = new StringBuffer(parentDocument.getHttpBaseURL());
    else
      sb = new StringBuffer(parentDocument.getMetaHttpBaseURL());
    if (securedAttachment)
      sb.append("~secure").append("/");
    sb.append(encodedName);
    setDisplayURL(sb.toString());
    
    if(parentDocument != null) {
      // The attachment takes the parent's language and logs it at severity 4.
      this.language = parentDocument.getLanguage(); 
      Execution.context().log().event(4, "IM ATTACHMENT LANGUAGE is set to the parent's document language", this.language);       
    }
    else {
      this.language = crawlerConfig.getLanguage();
      Execution.context().log().event(4, "IM ATTACHMENT does not have a parent, The IM attachment language is set to the collection config language", this.language);
    }
  }

  /**
   * Replaces the display URL computed in the constructor; the crawler config must be an
   * IMChannelCrawlerConfig or the cast throws ClassCastException.
   */
  public void buildAttachmentDisplayURL() throws CrawlerException {
    setDisplayURL(((IMChannelCrawlerConfig)getCrawlerConfig()).buildAttachmentDisplayURL(this));
    Execution.context().log().event(4, "IM_CRAWLER_DISPLAY_URL", getFetchURL(), getDisplayURL());
  }
  
  /**
   * URLEncoder form-encodes a space as a plus sign, so pluses are rewritten to %20; a literal plus
   * in the input is already %2B at that point and stays that way.
   */
  public static String encodeURL(String url) {
    String rc = url;
    try {
      rc = URLEncoder.encode(url, "UTF-8");
      rc = rc.replaceAll("\\+", "%20");
    }
    catch (UnsupportedEncodingException ex) {
      // UTF-8 is a charset every Java platform must support, so this wrap into a runtime exception
      // is not expected to run.
      throw new RenreviaRuntimeException("UNEXPECTED_ERROR", ex);
    }
    return rc;
  }

  /**
   * Form decoding also turns any plus sign in the input into a space.
   */
  protected String decodeURL(String url) {
    String rc = url;
    try {
      rc = URLDecoder.decode(url, "UTF-8");
    }
    catch (UnsupportedEncodingException ex) {
      throw new RenreviaRuntimeException("UNEXPECTED_ERROR", ex);
    }
    return rc;
  }
  
  /**
   * For attachments the config stored on the top-level document is used, because the attachment
   * constructor never sets its own.
   */
  public IMCrawlerConfig getCrawlerConfig() {
    if (parentDocument != null)
      return parentDocument.getCrawlerConfig();
    return (IMCrawlerConfig)cc;
  }
  
  public CollectionInfo getCollection() {
    if (parentDocument != null)
      return parentDocument.getCollection();
    return super.getCollection();
  }
  
  public String getContentId() { return contentId; }

  public void setContentTextId(String contentTextId) { this.contentTextId = contentTextId; }
  public String getContentTextId() { return contentTextId; }

  public String getHttpBaseURL() {
    String rc;
    if (parentDocument != null)
      rc = parentDocument.getHttpBaseURL();
    else
      rc = httpBaseURL;
    return rc;
  }
  
  public String getAccessBaseURL() {
    String rc;
    if (parentDocument != null)
      rc = parentDocument.getAccessBaseURL();
    else
      rc = accessBaseURL;
    return rc;
  }
  
  public String getAccessURL() { return accessURL; }
  
  /**
   * For attachments only, the last path segment is URL-decoded, e.g. a URL ending in
   * /my%20file.pdf becomes one ending in /my file.pdf. If the only slash is at index 0, or there
   * is no slash, the URL is returned unchanged.
   */
  public String getFileAccessURL() {
    StringBuffer buf = new StringBuffer(getAccessURL());
    if (parentDocument != null) {
      int idx = buf.lastIndexOf("/");
      if (idx > 0) {
        // StringBuffer.delete clamps the end index to the length, so this cuts everything after
        // the last slash.
        buf.delete(idx + 1, Integer.MAX_VALUE);
        String fileName = getAccessURL().substring(idx + 1);
        buf.append(decodeURL(fileName));
      }
    }
    return buf.toString();
  }
  
  public void setMetaURLs(String metaAccessBaseURL, String metaHttpBaseURL) {
    this.metaAccessBaseURL = metaAccessBaseURL;
    this.metaHttpBaseURL = metaHttpBaseURL;
  }

  public String getMetaAccessBaseURL() {
    String rc;
    if (parentDocument != null)
      rc = parentDocument.getMetaAccessBaseURL();
    else
      rc = metaAccessBaseURL;
    return rc;
  }
  
  public String getMetaHttpBaseURL() {
    String rc;
    if (parentDocument != null)
      rc = parentDocument.getMetaHttpBaseURL();
    else
      rc = metaHttpBaseURL;
    return rc;
  }
  
  public synchronized int getErrorCount() { return errorCount; }
  
  /**
   * Records the status code along with the count, under the same lock as getErrorCount, and
   * returns the new count.
   */
  public synchronized int incErrorCount(int status) {
    errorCount++;
    setStatusCode(status);
    return errorCount;
  }

  public String toString() {
    StringBuffer buf = new StringBuffer(super.toString());
    buf.append("(");
    if (contentId != null)
      buf.append("contentId: ").append(contentId);
    buf
      .append(" fetchURL: ").append(getFetchURL())
      .append(" accessURL: ").append(getAccessURL())
      .append(" timestamp: ").append(getLastModificationTime())
      .append(" language: ").append(getLanguage().getName());
    buf.append(")");
    return buf.toString();
  }

  public void setChannelDefinition(IMChannelDefinition channelDefinition) { this.channelDefinition = channelDefinition; }
  
  public IMChannelDefinition getChannelDefinition() {
    if (parentDocument != null)
      return parentDocument.getChannelDefinition();
    return channelDefinition;
  }
  
  /**
   * Null attachments are ignored. Attachments added to an attachment are never returned, because
   * getAttachments on an attachment reads the parent's list.
   */
  public void addAttachment(IMDocument newAttachment) {
    if (newAttachment != null) {
      if (attachments == null)
        attachments = new ArrayList();
      attachments.add(newAttachment);
    }
  }
  
  public List getAttachments() {
    if (parentDocument != null)
      return parentDocument.getAttachments();
    return attachments;
  }

  /**
   * Null or empty input leaves the list null, so getViews can still return null. The categories,
   * grants and editor groups adders follow the same rule.
   */
  public void addViews(List newViews) {
    if (newViews != null && newViews.size() > 0) {
      if (views == null)
        views = new ArrayList();
      views.addAll(newViews);
    }
  }
  
  public List getViews() {
    if (parentDocument != null)
      return parentDocument.getViews();
    return views;
  }
  
  public void addCategories(List newCategories) {
    if (newCategories != null && newCategories.size() > 0) {
      if (categories == null)
        categories = new ArrayList();
      categories.addAll(newCategories);
    }
  }
  
  public List getCategories() {
    if (parentDocument != null)
      return parentDocument.getCategories();
    return categories;
  }
  
  public void addGrants(List newGrants) {
    if (newGrants != null && newGrants.size() > 0) {
      if (grants == null)
        grants = new ArrayList();
      grants.addAll(newGrants);
    }
  }
  
  public List getGrants() {
    // Unlike views and categories, an attachment with its own grants uses them, and falls back to
    // the parent's only when it has none.
    if ((grants == null || grants.size() == 0) && parentDocument != null)
      return parentDocument.getGrants();
    return grants;
  }
  
  public void addEditorGroups(List newEditorGroups) {
    if (newEditorGroups != null && newEditorGroups.size() > 0) {
      if (editorGroups == null)
        editorGroups = new ArrayList();
      editorGroups.addAll(newEditorGroups);
    }
  }
  
  public List getEditorGroups() {
    if ((editorGroups == null || editorGroups.size() == 0) && parentDocument != null)
      return parentDocument.getEditorGroups();
    return editorGroups;
  }
  
  public void setAuthor(String author) { this.author = author; }
  
  public String getAuthor() {
    if (parentDocument != null)
      return parentDocument.getAuthor();
    return author;
  }
  
  public void setOwner(String owner) { this.owner = owner; }
  
  public String getOwner() {
    if (parentDocument != null)
      return parentDocument.getOwner();
    return owner;
  }
  
  public void setModifier(String modifier) { this.modifier = modifier; }
  
  public String getModifier() {
    if (parentDocument != null)
      return parentDocument.getModifier();
    return modifier;
  }
  
  /**
   * An attachment reports its parent's docId as its parent id.
   */
  public int getParentDocId() throws ContentStoreException {
    if (parentDocument != null)
      return parentDocument.getDocId();
    return super.getParentDocId();
  }
  
  public boolean isLive() {
    if (parentDocument != null)
      return parentDocument.isLive();
    return isLive;
  }
  
  public IMDocument getParentDocument() {
    return parentDocument;
  }
  
  /**
   * Prefers the text id over the content id; attachments always report the parent's display id.
   */
  public String getDisplayId() {
    String rc;
    if (parentDocument != null)
      rc = parentDocument.getDisplayId();
    else {
      if (contentTextId != null)
        rc = contentTextId;
      else
        rc = contentId;
    }
    return rc;
  }
  
  public String getAttachmentName() { return attachmentName; }

  public String getAttachmentRefKey() { return attachmentRefKey; }
  
  public void setExternalDocId(String externalDocId) { this.externalDocId = externalDocId; }

  public String getExternalDocId() { return externalDocId; }

  public boolean isPublished() {
    if (parentDocument != null)
      return parentDocument.isPublished();
    return isPublished;
  }
  
  public void setPublishingTime(Timestamp publishingTime) { this.publishingTime = publishingTime; }
  
  public Timestamp getPublishingTime() {
    if (parentDocument != null)
      return parentDocument.getPublishingTime();
    return publishingTime;
  }
  
  public Timestamp getLastModificationTime() {
    if (parentDocument != null)
      return parentDocument.getLastModificationTime();
    return super.getLastModificationTime();
  }

  public Timestamp getValidStartTime() {
    if (parentDocument != null)
      return parentDocument.getValidStartTime();
    return super.getValidStartTime();
  }

  public Timestamp getValidEndTime() {
    if (parentDocument != null)
      return parentDocument.getValidEndTime();
    return super.getValidEndTime();
  }
  
  public void setMajorVersion(String majorVersion) { this.majorVersion = majorVersion; }

  public String getMajorVersion() {
    if (parentDocument != null)
      return parentDocument.getMajorVersion();
    return majorVersion;
  }
  
  /**
   * Needs a channel definition set on the top-level document, otherwise this throws
   * NullPointerException.
   */
  public String getChannelRefKey() { return getChannelDefinition().getRefKey(); }
  
  public String getRepositoryRefKey() { return getChannelDefinition().getRepositoryDefinition().getRefKey(); }
}

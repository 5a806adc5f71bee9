package com.renrevia.revision;

import java.io.Serializable;
import java.util.Date;

/**
 * This object represents the properties that are associated
 * with a given data file being uploaded for a given service in a revision.
 **/
public class RevisionMetaData
        implements Serializable, Cloneable {
  static {
    new String("$Id: RevisionMetaData.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
  }

  private static final long serialVersionUID = 8100L;

  /**
   * Name of the service associated with the metadata.
   */
  protected String serviceName;

  /**
   * Actor who created the file
   */
  protected String actor;

  /**
   * Time that the file was created.
   */
  protected Date time;

  /**
   * Revision ID associated with the release of the file
   */
  protected int revision;

  /**
   * Whether the file is a full update.
   */
  protected boolean isFull;

  /**
   * first document identifier
   */
  protected int firstDoc;

  /**
   * last document identifier
   */
  protected int lastDoc;

  /**
   * deleted document count.
   */
  protected int deletedDocs;

  /**
   * to indicate if any deletion occured
   */
  protected boolean newDeletedDocs;

  /**
   * Indicates the FULL build is to be forced.
   */
  protected boolean forceFull;

  /**
   * Public constructor for a file revision. Pass -1 for firstDoc, lastDoc or deletedDocs to mean
   * "not recorded"; toString omits those fields. forceFull and newDeletedDocs stay false.
   */
  public RevisionMetaData(String serviceName,
                          String actor,
                          Date time,
                          int revision,
                          boolean isFull,
                          int firstDoc,
                          int lastDoc,
                          int deletedDocs) {
    this(serviceName, actor, time);
    this.revision = revision;
    this.isFull = isFull;
    this.firstDoc = firstDoc;
    this.lastDoc = lastDoc;
    this.deletedDocs = deletedDocs;
  }

  /**
   * The value stored as the service name is taken from the fileName parameter. The revision and
   * document fields stay 0 unless set afterward.
   */
  protected RevisionMetaData(String fileName, String actor, Date time) {
    this.serviceName = fileName;
    this.actor = actor;
    this.time = time;
  }

  public String getServiceName() {
    return serviceName;
  }

  public String getActor() {
    return actor;
  }

  public Date getTime() {
    return time;
  }

  public int getRevision() {
    return revision;
  }

  public boolean isFull() {
    return isFull;
  }

  public void setIsFull(boolean full) {
    isFull = full;
  }

  public int getFirstDocument() {
    return firstDoc;
  }

  public void setFirstDocument(int firstDoc) {
    this.firstDoc = firstDoc;
  }

  public int getLastDocument() {
    return lastDoc;
  }

  public void setLastDocument(int lastDoc) {
    this.lastDoc = lastDoc;
  }

  public int getDeletedDocumentCount() {
    return deletedDocs;
  }

  public void setDeletedDocumentCount(int deletedDocs) {
    this.deletedDocs = deletedDocs;
  }

  public boolean hasNewDeletedDocuments() {
    return newDeletedDocs;
  }

  public void setHasNewDeletedDocuments(boolean newDeletedDocs) {
    this.newDeletedDocs = newDeletedDocs;
  }

  public boolean hasNewDocuments() {
    // A negative lastDoc means no documents. Otherwise the range is inclusive, so firstDoc 5 and
    // lastDoc 5 count as one new document.
    return lastDoc >= 0 && lastDoc >= firstDoc;
  }

  /**
   * Returns true if a full build is forced.
   */
  public boolean forceFull() {
    return this.forceFull;
  }

  /**
   * Clone this revision metadata. This is a shallow copy.
   *
   * @return a copy of the RevisionMetaData, or null if cloning is not supported
   */
  public Object clone() {
    // Shallow copy: the Date instance is shared between the original and the clone.
    try {
      return super.clone();
    }
    catch (CloneNotSupportedException ex) {
      return null;
    }
  }

  /**
   * Simple implementation of toString.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer(super.toString());
    buf.append("(");
    // When forceFull is set, the revision and document fields are not shown.
    if (!forceFull) {
      buf.append("revision: ").append(revision);
      buf.append(" isFull: ").append(isFull);
      if (firstDoc != -1) {
        buf.append(" firstDoc: ").append(firstDoc);
      }
      if (lastDoc != -1) {
        buf.append(" lastDoc: ").append(lastDoc);
      }
      if (deletedDocs != -1) {
        buf.append(" deletedDocs: ").append(deletedDocs);
      }
      buf.append(" hasNewDeletedDocs: ").append(hasNewDeletedDocuments());
      buf.append(" hasNewDocuments: ").append(hasNewDocuments());
    }
    else {
      buf.append("forceFull: true");
    }
    buf.append(" service: ").append(serviceName);
    buf.append(" actor: ").append(actor);
    buf.append(" time: ").append(time);
    buf.append(")");

    return buf.toString();
  }

}

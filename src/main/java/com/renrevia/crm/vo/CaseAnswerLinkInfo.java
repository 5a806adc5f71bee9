/*
 * Carries one answer linked to a CRM case, all as strings. CRMODGateway.getLinkedAnswers fills
 * each field from the LinkedAnswer child element of the matching tag, and an absent tag gives an
 * empty string. linkBody writes the same fields back for insert and delete, so an object read by a
 * query can be passed straight to unlinking.
 */
package com.renrevia.crm.vo;

import java.io.Serializable;

/**
 * One answer linked to a CRM case (service request): the link key, the answer's title, URL,
 * excerpt and IM document data, and who linked it when.
 */
public class CaseAnswerLinkInfo implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Not read from the query reply: getLinkedAnswers copies in the case number it queried, and
   * linkBody sends it as SRNumber.
   */
  private String caseNumber;
  /**
   * A failed rollback names each answer it could not undo by this key, as key:status.
   */
  private String key;
  private String title;
  private String url;
  /**
   * Sent and read as the DocumentId element.
   */
  private String IMDocId;
  private String excerpt;
  /**
   * Sent and read as the VersionNumber element.
   */
  private String docVersion;
  /**
   * Sent and read as the DocumentType element.
   */
  private String docType;
  private String status;
  private String docGUID;
  private String userName;
  private String linkedDate;

  public String getCaseNumber() {
    return caseNumber;
  }

  public void setCaseNumber(String caseNumber) {
    this.caseNumber = caseNumber;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getIMDocId() {
    return IMDocId;
  }

  public void setIMDocId(String IMDocId) {
    this.IMDocId = IMDocId;
  }

  public String getExcerpt() {
    return excerpt;
  }

  public void setExcerpt(String excerpt) {
    this.excerpt = excerpt;
  }

  public String getDocVersion() {
    return docVersion;
  }

  public void setDocVersion(String docVersion) {
    this.docVersion = docVersion;
  }

  public String getDocType() {
    return docType;
  }

  public void setDocType(String docType) {
    this.docType = docType;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getDocGUID() {
    return docGUID;
  }

  public void setDocGUID(String docGUID) {
    this.docGUID = docGUID;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getLinkedDate() {
    return linkedDate;
  }

  public void setLinkedDate(String linkedDate) {
    this.linkedDate = linkedDate;
  }

  /**
   * Leaves out the version, type, status, GUID, user and date fields.
   */
  public String toString() {
    return "CaseAnswerLinkInfo[case=" + caseNumber + ", key=" + key + ", title=" + title + ", url=" + url
        + ", docId=" + IMDocId + "]";
  }
}

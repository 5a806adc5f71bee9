/*
 * Carries one activity to add to a CRM case as plain strings. CRMODGateway.createActivity writes
 * each field into an Activity element of a single ActivityInsert request, and a null field becomes
 * an empty element.
 */
package com.renrevia.crm.vo;

import java.io.Serializable;

/**
 * An activity (e.g. an e-mail sent to the contact) to add to a CRM case.
 */
public class CaseActivity implements Serializable {
  private static final long serialVersionUID = 1L;

  private String caseNumber;
  private String contactId;
  private String subject;
  /**
   * Kept and sent as the given text; nothing here parses or checks its format.
   */
  private String dueDate;
  private String description;
  private String status;

  public String getCaseNumber() {
    return caseNumber;
  }

  public void setCaseNumber(String caseNumber) {
    this.caseNumber = caseNumber;
  }

  public String getContactId() {
    return contactId;
  }

  public void setContactId(String contactId) {
    this.contactId = contactId;
  }

  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public String getDueDate() {
    return dueDate;
  }

  public void setDueDate(String dueDate) {
    this.dueDate = dueDate;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  /**
   * Shows only the case, subject and status, so two activities can print alike.
   */
  public String toString() {
    return "CaseActivity[case=" + caseNumber + ", subject=" + subject + ", status=" + status + "]";
  }
}

/*
 * Mutable bean describing a document linked to a case: its title, URL, excerpt, type, version,
 * link status, user, service-request number, summary and guid. Every String field starts as null
 * and has a plain getter and setter. The fields have package access, so classes in this package
 * can also read and write them directly.
 */
package com.renrevia.request.cca;

public class CaseDocument {

	String key = null;
	String docURL = null;
	String docTitle = null;
	String docExcerpt = null;
	String linkStatus= null;
	String userName = null;
	String documentID = null;
	String docType = null;
	String docVersion = null;
	String status = null;
	String linkedDate = null;
	String srNumber = null;
	String summary = null;
	String guid = null;
	/**
	 * Unlike the String fields this starts at 0, so an unset value cannot be told apart from a
	 * stored zero.
	 */
	int iValue;
	
	
	public String getDocExcerpt() {
		return docExcerpt;
	}
	public void setDocExcerpt(String docExcerpt) {
		this.docExcerpt = docExcerpt;
	}
	public String getDocTitle() {
		return docTitle;
	}
	public void setDocTitle(String docTitle) {
		this.docTitle = docTitle;
	}
	
	public String getDocType() {
		return docType;
	}
	public void setDocType(String docType) {
		this.docType = docType;
	}
	public String getDocumentID() {
		return documentID;
	}
	public void setDocumentID(String documentID) {
		this.documentID = documentID;
	}

	public String getDocURL() {
		return docURL;
	}
	public void setDocURL(String docURL) {
		this.docURL = docURL;
	}
	public String getDocVersion() {
		return docVersion;
	}
	public void setDocVersion(String docVersion) {
		this.docVersion = docVersion;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getLinkStatus() {
		return linkStatus;
	}
	public void setLinkStatus(String linkStatus) {
		this.linkStatus = linkStatus;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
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
	public String getSrNumber() {
		return srNumber;
	}
	public void setSrNumber(String srNumber) {
		this.srNumber = srNumber;
	}
	public String getSummary() {
		return summary;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public int getIValue() {
		return iValue;
	}
	public void setIValue(int value) {
		iValue = value;
	}
	public String getGuid() {
		return guid;
	}
	public void setGuid(String guid) {
		this.guid = guid;
	}
}

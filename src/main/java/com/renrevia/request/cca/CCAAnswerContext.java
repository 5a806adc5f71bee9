package com.renrevia.request.cca;

/**
 * One answer (solution) of a CCA request, as the handlers link it to a CRM case: its URL, title,
 * excerpt, document type and ids. An internal solution is a document of the application itself
 * (its URL carries cca_type and cca_obj_id or id); any other is external.
 */
public class CCAAnswerContext
{
	private String url;
	/**
	 * -1 until a document id is set.
	 */
	private int docId = -1;
	private String excerpt;
	private String title;
	private String doctype;
	private String imDocumentId;
	private boolean managedAnswer = false;
	/**
	 * Answers are external until setInternal is called; setInternal and setExternal take no
	 * argument.
	 */
	private boolean internal = false;
	private String key;
	private String ccaType;
	private String internalSolutionId;
	private String docGUID;

	public CCAAnswerContext()
	{
	}

	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public int getDocId() { return docId; }
	public void setDocId(int docId) { this.docId = docId; }
	public String getExcerpt() { return excerpt; }
	public void setExcerpt(String excerpt) { this.excerpt = excerpt; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getDoctype() { return doctype; }
	public void setDoctype(String doctype) { this.doctype = doctype; }
	/** The id of the IM (content management) document the answer comes from, or null. */
	public String getIMDocumentId() { return imDocumentId; }
	public void setIMDocumentId(String imDocumentId) { this.imDocumentId = imDocumentId; }
	public boolean isManagedAnswer() { return managedAnswer; }
	public void setManagedAnswer(boolean managedAnswer) { this.managedAnswer = managedAnswer; }
	public boolean isInternal() { return internal; }
	public void setInternal() { this.internal = true; }
	public void setExternal() { this.internal = false; }
	/** The CRM object id of an internal solution (cca_obj_id), or the external key. */
	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	/** The CRM object type of an internal solution (cca_type). */
	public String getCCAType() { return ccaType; }
	public void setCCAType(String ccaType) { this.ccaType = ccaType; }
	public String getInternalSolutionId() { return internalSolutionId; }
	public void setInternalSolutionId(String internalSolutionId) { this.internalSolutionId = internalSolutionId; }
	/** The key of the case link made for this answer, once known. */
	public String getDocGUID() { return docGUID; }
	public void setDocGUID(String docGUID) { this.docGUID = docGUID; }

	public String toString()
	{
		// Internal answers print type and key, e.g. ccaType "T" and key "42" give "internal T:42";
		// external ones print only "external".
		return "CCAAnswerContext[" + (internal ? "internal " + ccaType + ":" + key : "external") + " url=" + url
			+ " title=" + title + " docId=" + docId + " imDocId=" + imDocumentId + "]";
	}
}

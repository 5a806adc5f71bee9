/*
 * Holds one answer's question and answer ids, grade, hash, GIML text and note, all set once by the
 * constructor with no setters. Only the HTML form is filled in later, through setHTML, and getHTML
 * returns null until that call.
 */
package com.renrevia.workbench.wizard;

class AnswerInfo {

	private int mQuestionId;
	private int mAnswerId;	
	private int mGrade;
	private String mHash;
	private String mGIML;
	private String mHTML;
	private String mNote;
	
	public AnswerInfo(int pQuestionId, int pAnswerId, String pHash, String pGIML, int pGrade, String pNote) {
		mQuestionId = pQuestionId;
		mAnswerId = pAnswerId;
		mHash = pHash;
		mGIML = pGIML;
		mGrade = pGrade;
		mNote = pNote;
	} // end constructor
	
	
	// GETTERS

	public int getQuestionId() { return mQuestionId; }

	public int getAnswerId() { return mAnswerId; }
	
	public String getHash() { return mHash; }

	public String getGIML() { return mGIML; }

	public String getHTML() { return mHTML; }

	public int getGrade() { return mGrade; }
	
	public String getNote() { return mNote; }

	
	// SETTERS

	public void setHTML(String pHTML) { mHTML = pHTML; }


}

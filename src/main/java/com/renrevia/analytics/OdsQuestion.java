/*
 * Holds one question's session id, raw and corrected text and numeric id; the protected fields
 * have no setters, so only subclasses or same-package code can fill them.
 */
package com.renrevia.analytics;

public class OdsQuestion {

	static {
		new String("$Id: OdsQuestion.java 42649 2012-06-18 16:26:55Z dev.user@mail.example $");
	}
	
	protected String int_session_id;
	
	//The base question columns
	protected String question;
	protected String corrected_question;
	protected int question_id;
		
	/* Public accessors */
	
	public String getCorrectedQuestion() {
		return corrected_question;
	}
	public String getSessionID() {
		return int_session_id;
	}
	public String getQuestionString() {
		return question;
	}
	public int getId() {
		return question_id;
	}

}

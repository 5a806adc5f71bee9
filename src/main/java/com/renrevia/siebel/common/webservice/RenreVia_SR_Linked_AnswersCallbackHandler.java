package com.renrevia.siebel.common.webservice;

/**
 * RenreVia_SR_Linked_AnswersCallbackHandler.java
 *
 * Callback handler for the RenreViaSRLinkedAnswers web service operation.
 */
public abstract class RenreVia_SR_Linked_AnswersCallbackHandler {

	/**
	 * Set once at construction; null when the no-argument constructor is used, so overriding
	 * callback methods reading it must handle null.
	 */
	protected Object clientData;

	/**
	 * User can pass in any object that needs to be accessed once the NonBlocking
	 * Web service call is finished and appropriate method of this CallBack is called.
	 * @param clientData Object mechanism by which the user can pass in user data
	 * that will be avilable at the time this callback is called.
	 */
	public RenreVia_SR_Linked_AnswersCallbackHandler(Object clientData) {
		this.clientData = clientData;
	}

	/**
	 * Please use this constructor if you don't want to set any clientData
	 */
	public RenreVia_SR_Linked_AnswersCallbackHandler() {
		// Explicit null keeps getClientData defined for callers that pass nothing.
		this.clientData = null;
	}

	/**
	 * Get the client data
	 */
	public Object getClientData() {
		return clientData;
	}

	/**
	 * call back method for RenreViaSRLinkedAnswers method
	 * override this method for handling normal response from RenreViaSRLinkedAnswers operation
	 */
	public void receiveResultRenreViaSRLinkedAnswers(
			com.renrevia.siebel.common.webservice.RenreVia_SR_Linked_AnswersStub.RenreVia_spcGet_spcSR_spcLinked_spcAnswers_RenreViaSRLinkedAnswers_Output result) {
	}

	/**
	 * Error handler
	 * override this method for handling error response from RenreViaSRLinkedAnswers operation
	 */
	public void receiveErrorRenreViaSRLinkedAnswers(java.lang.Exception e) {
	}

}

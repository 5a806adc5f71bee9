package com.renrevia.siebel.common.webservice;

/**
 * RenreVia_SR_LinkUnlinkCallbackHandler.java
 *
 * Callback handler for the LinkUnlink web service operation.
 */
public abstract class RenreVia_SR_LinkUnlinkCallbackHandler {

	/**
	 * Set once at construction and never changed here; null when the no-argument constructor is
	 * used, so subclasses must allow for a null value.
	 */
	protected Object clientData;

	/**
	 * User can pass in any object that needs to be accessed once the NonBlocking
	 * Web service call is finished and appropriate method of this CallBack is called.
	 * @param clientData Object mechanism by which the user can pass in user data
	 * that will be avilable at the time this callback is called.
	 */
	public RenreVia_SR_LinkUnlinkCallbackHandler(Object clientData) {
		this.clientData = clientData;
	}

	/**
	 * Please use this constructor if you don't want to set any clientData
	 */
	public RenreVia_SR_LinkUnlinkCallbackHandler() {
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
	 * call back method for LinkUnlink method
	 * override this method for handling normal response from LinkUnlink operation
	 */
	public void receiveResultLinkUnlink(
			com.renrevia.siebel.common.webservice.RenreVia_SR_LinkUnlinkStub.RenreVia_spcLink_spcUnlink_spcAdapter_LinkUnlink_Output result) {
	}

	/**
	 * Error handler
	 * override this method for handling error response from LinkUnlink operation
	 */
	public void receiveErrorLinkUnlink(java.lang.Exception e) {
	}

}

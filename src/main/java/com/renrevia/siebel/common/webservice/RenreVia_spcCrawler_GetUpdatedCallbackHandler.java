package com.renrevia.siebel.common.webservice;

/**
 * RenreVia_spcCrawler_GetUpdatedCallbackHandler.java
 *
 * Callback handler for the Partial_spcGet web service operation.
 */
public abstract class RenreVia_spcCrawler_GetUpdatedCallbackHandler{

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
	public RenreVia_spcCrawler_GetUpdatedCallbackHandler(Object clientData){
		this.clientData = clientData;
	}

	/**
	 * Please use this constructor if you don't want to set any clientData
	 */
	public RenreVia_spcCrawler_GetUpdatedCallbackHandler(){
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
	 * call back method for Partial_spcGet method
	 * override this method for handling normal response from Partial_spcGet operation
	 */
	public void receiveResultPartial_spcGet(
			com.renrevia.siebel.common.webservice.RenreVia_spcCrawler_GetUpdatedStub.RenreVia_spcCrawler_spcPartial_spcGet_Partial_spcGet_Output result){}

	/**
	 * Error handler
	 * override this method for handling error response from Partial_spcGet operation
	 */
	public void receiveErrorPartial_spcGet(java.lang.Exception e){}

}

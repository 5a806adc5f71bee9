package com.renrevia.siebel.common.webservice;

/**
 * RenreVia_spcCrawler_GetDetailsCallbackHandler.java
 *
 * Callback handler for the Get_spcSR_spcDetails web service operation.
 */
public abstract class RenreVia_spcCrawler_GetDetailsCallbackHandler{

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
	public RenreVia_spcCrawler_GetDetailsCallbackHandler(Object clientData){
		this.clientData = clientData;
	}

	/**
	 * Please use this constructor if you don't want to set any clientData
	 */
	public RenreVia_spcCrawler_GetDetailsCallbackHandler(){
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
	 * call back method for Get_spcSR_spcDetails method
	 * override this method for handling normal response from Get_spcSR_spcDetails operation
	 */
	public void receiveResultGet_spcSR_spcDetails(
			com.renrevia.siebel.common.webservice.RenreVia_spcCrawler_GetDetailsStub.RenreVia_spcCrawler_spcGet_spcSR_spcDetails_Get_spcSR_spcDetails_Output result){}

	/**
	 * Error handler
	 * override this method for handling error response from Get_spcSR_spcDetails operation
	 */
	public void receiveErrorGet_spcSR_spcDetails(java.lang.Exception e){}

}

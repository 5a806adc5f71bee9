package com.renrevia.siebel.common.webservice;

/**
 * RenreVia_spcCrawler_GetFullCallbackHandler.java
 *
 * Callback handler for the RenreViaCrawlerFullGet web service operation.
 */
public abstract class RenreVia_spcCrawler_GetFullCallbackHandler{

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
	public RenreVia_spcCrawler_GetFullCallbackHandler(Object clientData){
		this.clientData = clientData;
	}

	/**
	 * Please use this constructor if you don't want to set any clientData
	 */
	public RenreVia_spcCrawler_GetFullCallbackHandler(){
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
	 * call back method for RenreViaCrawlerFullGet method
	 * override this method for handling normal response from RenreViaCrawlerFullGet operation
	 */
	public void receiveResultRenreViaCrawlerFullGet(
			com.renrevia.siebel.common.webservice.RenreVia_spcCrawler_GetFullStub.RenreVia_spcCrawler_spcFull_spcGet_RenreViaCrawlerFullGet_Output result){}

	/**
	 * Error handler
	 * override this method for handling error response from RenreViaCrawlerFullGet operation
	 */
	public void receiveErrorRenreViaCrawlerFullGet(java.lang.Exception e){}

}

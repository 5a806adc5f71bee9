package com.renrevia.infra.client;

import com.renrevia.request.Request;
import com.renrevia.request.Response;

/**
 * A IJavaClient processes requests (which provide everything needed to
 * process a unit of application level work).
 */
public interface IJavaClient extends IClient{
	
	/**
	 * Process a client request.
	 * 
	 * @param request the request to process
	 * @return the response to the request
	 * @throws ClientException
	 */
	Response process(Request request) throws ClientException;
}

package com.renrevia.request.cca;

import com.renrevia.request.Handler;

import java.util.Map;

/**
 * Implementation of the CCA configuration
 *
 * This is the object that is retreived by Controller.get(key)
 * It is built from a map with the
 * following keys:

 * <pre>

 * key                      Object                    Signifies

 * handlerImpl              Map                       This map contains objects with content ID as an attribute
 *
 * responseHandlerImplMap   Map                       Response handler implementations
 *
 * definedHandler           Map                       This map contains objects with content ID as an attribute
 *                                                    or details of Handler classes along with init properties.
 *
 * defaultHandler           CCASolutionHandlerConfig  The default handler configuration
 *
 * requestHandler           Handler                   The SolutionRequest handler.
 *
 * responseHandler          Handler                   The SolutionResponse handler.
 *
 * cca-url                  String                    CCA server URL
 *
 * username                 String                    This is the user name for CCA Notification.
 *
 * password                 String                    Password for CCA User
 * </pre>
 */
public class CCAConfig implements com.renrevia.log.ILogConstants {

	static {
		new String("$Id: CCAConfig.java 3153 2007-07-26 00:36:01Z devuser $");
	}

	/**
	 * Every field is stored exactly as passed and may be null if its key was absent from the
	 * configuration map; no getter checks for this.
	 */
	private Map handlerImplMap = null;
	private Map responseHandlerImplMap = null;
	private Map definedHandlerMap = null;
	private CCASolutionHandlerConfig handlerConfig = null;
	private String ccaUrl;
	private Handler ccaRequestHandler = null;
	private Handler ccaResponseHandler = null;
	private String user;
	/**
	 * The password is kept in plain text and handed to the legacy handler's init together with the
	 * user and URL.
	 */
	private String password;


	/**
	 * Constructor
	 */
	public CCAConfig(Map _handlerImplMap, Map _responseHandlerImplMap,
	        Map _definedHandlerMap, CCASolutionHandlerConfig _handlerConfig,
	        String _ccaUrl, Handler _ccaRequestHandler,
	        Handler _ccaResponseHandler, String _user, String _password) {
		handlerImplMap = _handlerImplMap;
		responseHandlerImplMap = _responseHandlerImplMap;
		definedHandlerMap = _definedHandlerMap;
		handlerConfig = _handlerConfig;
		ccaUrl = _ccaUrl;
		ccaRequestHandler = _ccaRequestHandler;
		ccaResponseHandler = _ccaResponseHandler;
		user = _user;
		password = _password;
	}
	/**
	 * Returns the Handler Map;
	 */
	public Map getHandlerImplMap() {
		return handlerImplMap;
	}

	/**
	 * Returns the definedHandlerMap map.
	 */
	public Map getDefinedHandlerMap() {
		return definedHandlerMap;
	}

	/**
	 * Returns the Default handler configuration.
	 */
	public CCASolutionHandlerConfig getDefaultHandlerConfig() {
		return handlerConfig;
	}

	/**
	 * Returns CCA URL
	 */
	public String getCCAUrl() {
		return ccaUrl;
	}

	/**
	 * Returns CCA Request Handler
	 */
	public Handler getCcaRequestHandler() {
		return ccaRequestHandler;
	}

	/**
	 * Returns CCA Response Handler
	 */
	public Handler getCcaResponseHandler() {
		return ccaResponseHandler;
	}

	/**
	 * Returns the user name
	 */
	public String getUser() {
		return user;
	}
	/**
	 * Returns the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Returns the responseHandlerImplMap map.
	 */
	public Map getResponseHandlerImplMap() {
		return responseHandlerImplMap;
	}
}

package com.renrevia.infra.gateway;

/**
 * The request an agent (the HTML/JSP front ends) builds from an HTTP request and hands to the
 * processor: named arguments plus the user agent's parameters, headers and attributes.
 * request.Request implements it.
 */
public interface AgentRequest
{
	/**
	 * Arguments are for the processor; the user agent items below carry the HTTP request's own
	 * parameters, headers and attributes.
	 */
	public void addArgument(String name, String value);

	public void addUserAgentRequestParameter(String name, String value);

	public void addUserAgentRequestHeader(String name, String value);

	public void addUserAgentRequestAttribute(String name, String value);
}

package com.renrevia.infra.client;

import com.renrevia.infra.gateway.FormattedResponse;

import java.util.Properties;

/**
 * A client of the gateway over one transport (com.renrevia.infra.client.&lt;type&gt;.Client):
 * set the connection properties, connect, then send XML requests.
 */
public interface IClient
{
	/**
	 * Takes effect on the next connect; Client passes the properties here before its first
	 * connect.
	 */
	public void setConnectionProperties(Properties props);

	/**
	 * Client calls this once in its constructor, so a transport is connected before its first
	 * request.
	 */
	public void connect() throws ClientException;

	public void disconnect() throws ClientException;

	/**
	 * Sends an XML request and returns the XML response.
	 */
	public String process(String xmlRequest) throws ClientException;

	/**
	 * Sends an XML request and returns the response formatted as HTML.
	 */
	public FormattedResponse processToHTML(String xmlRequest) throws ClientException;

	/**
	 * A description of where requests go (for diagnostics), or null when not known.
	 */
	public String getProcessorAddress();
}

package com.renrevia.infra.client;

import com.renrevia.infra.gateway.FormattedResponse;

import java.util.Properties;

/**
 * A client for a transport chosen by name: type "transport" uses
 * com.renrevia.infra.client.transport.Client (the in-process gateway), "soap" uses
 * com.renrevia.infra.client.soap.Client, and so on. The constructor sets the connection
 * properties and connects.
 */
public class Client implements IClient
{
	protected final String type;
	protected final IClient client;

	public Client(String type, Properties props) throws ClientException
	{
		this.type = type;
		// The type is used as a package segment, so "soap" loads
		// com.renrevia.infra.client.soap.Client; that class needs a no-argument constructor.
		String className = Client.class.getPackage().getName() + "." + type + ".Client";
		try
		{
			client = (IClient) Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch (ClassNotFoundException ex)
		{
			throw new ClientGatewayNotFoundException(type);
		}
		catch (java.lang.reflect.InvocationTargetException ex)
		{
			// A ClientException thrown by the transport's constructor reaches the caller
			// unchanged; any other failure is reported as a gateway type not found.
			if (ex.getCause() instanceof ClientException)
				throw (ClientException) ex.getCause();
			throw new ClientGatewayNotFoundException("CLIENT_GATEWAY_TYPE_NOT_FOUND", ex.getCause());
		}
		catch (Exception ex)
		{
			throw new ClientGatewayNotFoundException("CLIENT_GATEWAY_TYPE_NOT_FOUND", ex);
		}
		// Null props leave the transport's properties unset; connect runs either way, so a
		// constructed Client is already connected.
		if (props != null)
			client.setConnectionProperties(props);
		client.connect();
	}

	public String getType()
	{
		return type;
	}

	public void setConnectionProperties(Properties props)
	{
		client.setConnectionProperties(props);
	}

	public void connect() throws ClientException
	{
		client.connect();
	}

	public void disconnect() throws ClientException
	{
		client.disconnect();
	}

	public String process(String xmlRequest) throws ClientException
	{
		return client.process(xmlRequest);
	}

	public FormattedResponse processToHTML(String xmlRequest) throws ClientException
	{
		return client.processToHTML(xmlRequest);
	}

	public String getProcessorAddress()
	{
		return client.getProcessorAddress();
	}

	/**
	 * Disconnects; callers that are done with the client call it directly.
	 */
	public void finalize()
	{
		try
		{
			client.disconnect();
		}
		catch (ClientException ex)
		{
			// nothing to do: the client is dropped anyway
		}
	}
}

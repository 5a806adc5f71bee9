/*
 * Creates Clients by transport type against the example installation. An unknown type must throw
 * ClientGatewayNotFoundException whose message names the type. The "transport" type must connect
 * and report a processor address starting "transport: ", and is then disconnected.
 */
package com.renrevia.infra.client;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renrevia.infra.ExampleInstallation;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class ClientTest
{
	/** exceptions boot the instance */
	@BeforeClass
	public static void useExampleInstallation() throws Exception
	{
		ExampleInstallation.use();
	}

	@Test
	public void unknownTransportTypeIsRefused() throws Exception
	{
		try
		{
			new Client("nosuchtransport", new Properties());
			fail("client for an unknown transport");
		}
		catch (ClientGatewayNotFoundException ex)
		{
			// The message is passed as the assertion text, so a failure shows what was reported.
			assertTrue(ex.getMessage(), ex.getMessage().contains("nosuchtransport"));
		}
	}

	@Test
	public void transportClientConnectsToTheInstanceGateway() throws Exception
	{
		Client client = new Client("transport", null);
		assertTrue(client.getProcessorAddress(), client.getProcessorAddress().startsWith("transport: "));
		client.disconnect();
	}
}

package com.renrevia.workbench.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Messages that wait for a token value, as the dictionary import writes them before it knows the
 * object's name.
 */
public class BufferedMessagesTest
{
	@Test
	public void tokenValueIsPutInAsItIs()
	{
		BufferedMessages messages = new BufferedMessages();
		messages.addMessageLine("Rule '" + BufferedMessages.REPLACE_TOKEN + "' IML -- unknown concept");
		messages.setTokenValue("C:\\Rules\\$5 off");
		assertEquals("Rule 'C:\\Rules\\$5 off' IML -- unknown concept\n", messages.readMessages());
	}
}

/*
 * Converts an AuthenticationTokenITO to and from the XML shown below, using the Node tree classes.
 * toXml adds one child element for each field that is not null and writes the time stamp as
 * milliseconds. fromXml parses with NodeBuilder, reads the trimmed text of each child, and returns
 * null when parsing fails or the root element is not authenticationToken. When the time stamp is
 * missing or not a number, fromXml sets it to Date(0), so a parsed token never has a null time
 * stamp.
 */
package com.renrevia.util.ito;

import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodeBuilderException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Date;

/**
 * Writes and reads an AuthenticationTokenITO as
 * <pre>
 * &lt;authenticationToken&gt;
 *   &lt;userID&gt;jsmith&lt;/userID&gt;
 *   &lt;repositoryReferenceKey&gt;KB&lt;/repositoryReferenceKey&gt;
 *   &lt;localeCode&gt;en_US&lt;/localeCode&gt;
 *   &lt;timeStamp&gt;1300000000000&lt;/timeStamp&gt;  (milliseconds since 1970)
 * &lt;/authenticationToken&gt;
 * </pre>
 */
public class AuthenticationTokenITOSerializer
{

	private static final String ROOT = "authenticationToken";

	private AuthenticationTokenITOSerializer()
	{
	}

	public static String toXml(AuthenticationTokenITO token)
	{
		Node root = new Node(ROOT);
		addText(root, "userID", token.getUserID());
		addText(root, "repositoryReferenceKey", token.getRepositoryReferenceKey());
		addText(root, "localeCode", token.getLocaleCode());
		// A null time stamp writes no element, so the round trip through fromXml gives Date(0),
		// not null.
		if (token.getTimeStamp() != null)
		{
			addText(root, "timeStamp", Long.toString(token.getTimeStamp().getTime()));
		}
		return root.toString(true);
	}

	private static void addText(Node root, String tag, String text)
	{
		if (text != null)
		{
			root.addChild(new Node(tag, text));
		}
	}

	private static String text(Node root, String tag)
	{
		Node n = root.child(tag);
		String rc = (n == null) ? null : n.getText();
		// Surrounding white space is dropped, so " 123 " reads as "123"; an element that is
		// present but empty gives "" rather than null.
		return (rc == null) ? null : rc.trim();
	}

	/**
	 * @return the token, or null if the text is not a token.
	 */
	public static AuthenticationTokenITO fromXml(String xml)
	{
		Node root;
		try
		{
			root = (Node)new NodeBuilder().process(new StringReader(xml));
		}
		catch (NodeBuilderException ex)
		{
			return null;
		}
		catch (IOException ex)
		{
			return null;
		}
		// A well-formed document with another root element is rejected in the same way as text
		// that does not parse.
		if (root == null || !root.is(ROOT))
		{
			return null;
		}
		AuthenticationTokenITO token = new AuthenticationTokenITO();
		token.setUserID(text(root, "userID"));
		token.setRepositoryReferenceKey(text(root, "repositoryReferenceKey"));
		token.setLocaleCode(text(root, "localeCode"));
		String time = text(root, "timeStamp");
		if (time != null)
		{
			try
			{
				token.setTimeStamp(new Date(Long.parseLong(time)));
			}
			catch (NumberFormatException ex)
			{
				// no time stamp: the token is treated as expired by its reader
				token.setTimeStamp(new Date(0));
			}
		}
		else
		{
			// This is the same value as the unparsable case, so both a missing and a bad time
			// stamp read back as Date(0).
			token.setTimeStamp(new Date(0));
		}
		return token;
	}
}

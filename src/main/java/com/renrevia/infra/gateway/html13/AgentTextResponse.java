/*
 * Holds the text that createResponse takes from an HttpPassThrough or Redirect element, with flags
 * saying which of the two it is.
 */
package com.renrevia.infra.gateway.html13;

import org.w3c.dom.Document;

/**
 * A text response the agent writes out as it is (pass-through content), or the location of a
 * redirect.
 */
public class AgentTextResponse extends AgentResponse13
{
	public static final String DEFAULT_CONTENT_TYPE = "text/html";

	protected final String content;
	protected final String contentType;
	protected final boolean passThrough;
	protected final boolean redirect;

	public AgentTextResponse(Document document, String content, String contentType, boolean passThrough,
		boolean redirect)
	{
		super(document);
		this.content = content;
		// A null or empty type becomes text/html, so a redirect without a type attribute also
		// reports text/html.
		this.contentType = (contentType == null || contentType.length() == 0) ? DEFAULT_CONTENT_TYPE : contentType;
		this.passThrough = passThrough;
		this.redirect = redirect;
	}

	public String getContent()
	{
		return content;
	}

	public String getContentType()
	{
		return contentType;
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}

	public boolean isRedirect()
	{
		// Only a Redirect element sets this, with the trimmed location as content.
		return redirect;
	}
}

package com.renrevia.infra.gateway.html13;

import org.w3c.dom.Document;

/**
 * Binary pass-through content (a document such as a PDF), written to the browser as it is.
 */
public class AgentBinaryResponse extends AgentResponse13
{
	public static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

	protected final byte[] content;
	protected final String contentType;

	public AgentBinaryResponse(Document document, byte[] content, String contentType)
	{
		super(document);
		this.content = content;
		// A null or empty content type falls back to application/octet-stream, so getContentType
		// never returns null or empty.
		this.contentType = (contentType == null || contentType.length() == 0) ? DEFAULT_CONTENT_TYPE : contentType;
	}

	public byte[] getContent()
	{
		return content;
	}

	public String getContentType()
	{
		return contentType;
	}

	/**
	 * Binary content is always written out as it is; it is never a redirect.
	 */
	public boolean isPassThrough()
	{
		return true;
	}
}

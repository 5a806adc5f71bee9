package com.renrevia.infra.gateway;

/**
 * A response already formatted for display (HTML, or pass-through content with its own content
 * type), together with the XML of the session and cookies that the caller keeps for its next
 * request. It travels over SOAP as a string array (toStringArray / FormattedResponse(String[])).
 */
public class FormattedResponse implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String DEFAULT_CONTENT_TYPE = "text/html";

	protected String content;
	protected String contentType;
	protected String xmlSession;
	protected String xmlCookies;

	public FormattedResponse(String content)
	{
		this(content, DEFAULT_CONTENT_TYPE);
	}

	public FormattedResponse(String content, String contentType)
	{
		this.content = content;
		// A null or empty content type falls back to text/html, so the constructors never leave it
		// null.
		this.contentType = (contentType == null || contentType.length() == 0) ? DEFAULT_CONTENT_TYPE : contentType;
	}

	/**
	 * Rebuilds a response from toStringArray(): content, content type, session XML, cookies XML.
	 * Missing trailing entries stay null (the content type defaults).
	 */
	public FormattedResponse(String[] values)
	{
		// Each index is checked, so a short array works: { "x" } gives content "x", type
		// text/html, session and cookies null.
		this(values.length > 0 ? values[0] : null, values.length > 1 ? values[1] : null);
		if (values.length > 2)
			xmlSession = values[2];
		if (values.length > 3)
			xmlCookies = values[3];
	}

	public String[] toStringArray()
	{
		// The order must match the String[] constructor: content, type, session, cookies.
		return new String[] { content, contentType, xmlSession, xmlCookies };
	}

	public String getContent()
	{
		return content;
	}

	public String getContentType()
	{
		return contentType;
	}

	public String getXMLSession()
	{
		return xmlSession;
	}

	public void setXMLSession(String xmlSession)
	{
		this.xmlSession = xmlSession;
	}

	public String getXMLCookies()
	{
		return xmlCookies;
	}

	public void setXMLCookies(String xmlCookies)
	{
		this.xmlCookies = xmlCookies;
	}

	public String toString()
	{
		// Only the content; the session and cookies are not part of the text.
		return content;
	}
}

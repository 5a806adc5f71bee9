package com.renrevia.search.util;

/**
 * The answer of a search service call: the response XML (GIML) without its session node, and the
 * session text and id taken out of it, which the caller sends back with the next call.
 */
public class GIML implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	public final int transactionId;
	public final String value;
	public final String session;
	public final String sessionId;

	public GIML(int transactionId, String value, String session, String sessionId)
	{
		this.transactionId = transactionId;
		this.value = value;
		this.session = session;
		this.sessionId = sessionId;
	}

	/**
	 * Only the response XML, so printing or logging this never shows the session text or session
	 * id.
	 */
	public String toString()
	{
		return value;
	}
}

package com.renrevia.search;

/**
 * Everything a search service call needs to know about the request it serves: who asks (user),
 * from where (client), what (search) and in which mode (CCA), plus the transaction, session and
 * authentication token. It is registered in the execution context
 * (ArchExecution.setRequestInfo) before the service is called.
 */
public interface RequestInfo
{
	public SearchInfo getSearchInfo();

	public void setSearchInfo(SearchInfo searchInfo);

	public ClientInfo getClientInfo();

	public void setClientInfo(ClientInfo clientInfo);

	public UserInfo getUserInfo();

	public void setUserInfo(UserInfo userInfo);

	public CCAInfo getCCAInfo();

	public void setCCAInfo(CCAInfo ccaInfo);

	/**
	 * RequestInfoImpl starts this at -1 until it is set, and the serializer always writes it, so
	 * -1 also survives a round trip through the XML.
	 */
	public int getTransactionId();

	public void setTransactionId(int transactionId);

	/**
	 * This is separate from SearchInfo.getSession, which holds the session text of the previous
	 * call.
	 */
	public String getSessionId();

	public void setSessionId(String sessionId);

	/**
	 * The encrypted authentication token (see infra.security.OKResourceEncryption), or null.
	 */
	public String getToken();

	public void setToken(String token);

	/**
	 * The XML text carries the token with every other non-null value.
	 */
	public String toXml();
}

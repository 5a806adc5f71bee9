/*
 * Bundles the search, client, user and CCA parts of a request with its transaction number, session
 * id and token in a mutable, serializable bean. Parts are held by reference and may be null; toXml
 * and toString pass the whole object to RequestInfoSerializer.
 */
package com.renrevia.search.impl;

import com.renrevia.search.CCAInfo;
import com.renrevia.search.ClientInfo;
import com.renrevia.search.RequestInfo;
import com.renrevia.search.SearchInfo;
import com.renrevia.search.UserInfo;
import com.renrevia.search.impl.serialize.RequestInfoSerializer;

public class RequestInfoImpl implements RequestInfo, java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	protected SearchInfo searchInfo;
	protected ClientInfo clientInfo;
	protected UserInfo userInfo;
	protected CCAInfo ccaInfo;
	/**
	 * Starts at -1, so an instance whose setTransactionId was never called reports -1 rather than
	 * 0.
	 */
	protected int transactionId = -1;
	protected String sessionId;
	protected String token;

	public SearchInfo getSearchInfo() { return searchInfo; }
	public void setSearchInfo(SearchInfo searchInfo) { this.searchInfo = searchInfo; }
	public ClientInfo getClientInfo() { return clientInfo; }
	public void setClientInfo(ClientInfo clientInfo) { this.clientInfo = clientInfo; }
	public UserInfo getUserInfo() { return userInfo; }
	public void setUserInfo(UserInfo userInfo) { this.userInfo = userInfo; }
	public CCAInfo getCCAInfo() { return ccaInfo; }
	public void setCCAInfo(CCAInfo ccaInfo) { this.ccaInfo = ccaInfo; }
	public int getTransactionId() { return transactionId; }
	public void setTransactionId(int transactionId) { this.transactionId = transactionId; }
	public String getSessionId() { return sessionId; }
	public void setSessionId(String sessionId) { this.sessionId = sessionId; }
	public String getToken() { return token; }
	/**
	 * The token is stored exactly as given; this class neither encrypts nor decrypts it.
	 */
	public void setToken(String token) { this.token = token; }

	public String toXml()
	{
		return RequestInfoSerializer.toXml(this);
	}

	public String toString()
	{
		return toXml();
	}
}

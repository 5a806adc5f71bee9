/*
 * Groups the search, client, user and mode information of one search request; the constructor
 * stores the four references as given, and each getter returns the matching public final field.
 */
package com.renrevia.search;

public class SearchRequestContext {
	public final SearchInfo searchInfo;
	public final ClientInfo clientInfo;
	public final UserInfo userInfo;
	public final ModeInfo modeInfo;
	
	public SearchRequestContext(
			SearchInfo searchInfo, ClientInfo clientInfo, UserInfo userInfo,
			ModeInfo modeInfo) {
		this.searchInfo = searchInfo;
		this.clientInfo = clientInfo;
		this.userInfo = userInfo;
		this.modeInfo = modeInfo;
	}

	public SearchInfo getSearchInfo() {
		return searchInfo;
	}

	public ClientInfo getClientInfo() {
		return clientInfo;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public ModeInfo getModeInfo() {
		return modeInfo;
	}
}

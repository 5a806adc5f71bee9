/*
 * Holds a request's search settings in a mutable, serializable bean of eleven String fields with
 * plain getters and setters and no validation. No field has a default, so each starts as null;
 * toXml and toString both return RequestInfoSerializer's form of the object.
 */
package com.renrevia.search.impl;

import com.renrevia.search.SearchInfo;
import com.renrevia.search.impl.serialize.RequestInfoSerializer;

public class SearchInfoImpl implements SearchInfo, java.io.Serializable
{
	/**
	 * Fixed at 1 for Java serialization, independent of the field set.
	 */
	private static final long serialVersionUID = 1L;

	protected String baseURL;
	/**
	 * language and resultLanguages are two independent Strings; resultLanguages is kept unparsed,
	 * so its list format is settled by whoever sets and reads it.
	 */
	protected String language;
	protected String resultLanguages;
	protected String domainGroup;
	protected String subject;
	protected String navigationApplicationId;
	protected String segment;
	protected String querySource;
	protected String uiMode;
	protected String requestSource;
	/**
	 * Nothing in this class fills session in; the caller copies it from one call's result into the
	 * next request.
	 */
	protected String session;

	public String getBaseURL() { return baseURL; }
	public void setBaseURL(String baseURL) { this.baseURL = baseURL; }
	public String getLanguage() { return language; }
	public void setLanguage(String language) { this.language = language; }
	public String getResultLanguages() { return resultLanguages; }
	public void setResultLanguages(String resultLanguages) { this.resultLanguages = resultLanguages; }
	public String getDomainGroup() { return domainGroup; }
	public void setDomainGroup(String domainGroup) { this.domainGroup = domainGroup; }
	public String getSubject() { return subject; }
	public void setSubject(String subject) { this.subject = subject; }
	public String getNavigationApplicationId() { return navigationApplicationId; }
	public void setNavigationApplicationId(String navigationApplicationId) { this.navigationApplicationId = navigationApplicationId; }
	public String getSegment() { return segment; }
	public void setSegment(String segment) { this.segment = segment; }
	public String getQuerySource() { return querySource; }
	public void setQuerySource(String querySource) { this.querySource = querySource; }
	public String getUiMode() { return uiMode; }
	public void setUiMode(String uiMode) { this.uiMode = uiMode; }
	public String getRequestSource() { return requestSource; }
	public void setRequestSource(String requestSource) { this.requestSource = requestSource; }
	public String getSession() { return session; }
	public void setSession(String session) { this.session = session; }

	public String toXml()
	{
		return RequestInfoSerializer.toXml(this);
	}

	public String toString()
	{
		return toXml();
	}
}

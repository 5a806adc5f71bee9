package com.renrevia.search;

/**
 * What is searched and how: the values copied onto the request and its constraint node by
 * SearchRequestBuilder. Every value may be null or empty, meaning "not given".
 */
public interface SearchInfo
{
	/**
	 * Null and empty both mean "not given" here, but the serializer keeps them apart: null is left
	 * out, and empty is written as an empty element that reads back empty.
	 */
	public String getBaseURL();

	public void setBaseURL(String baseURL);

	public String getLanguage();

	public void setLanguage(String language);

	public String getResultLanguages();

	public void setResultLanguages(String resultLanguages);

	public String getDomainGroup();

	public void setDomainGroup(String domainGroup);

	public String getSubject();

	public void setSubject(String subject);

	public String getNavigationApplicationId();

	public void setNavigationApplicationId(String navigationApplicationId);

	public String getSegment();

	public void setSegment(String segment);

	public String getQuerySource();

	public void setQuerySource(String querySource);

	public String getUiMode();

	public void setUiMode(String uiMode);

	public String getRequestSource();

	public void setRequestSource(String requestSource);

	/**
	 * The session text returned by the previous call (GIML.session), or null before the first.
	 */
	public String getSession();

	/**
	 * Set this from each response so that the next call sends it back. Leave it null before the
	 * first call.
	 */
	public void setSession(String session);

	public String toXml();
}

package com.renrevia.search;

import java.util.Map;

/**
 * The client (user agent) a request comes from: its HTTP headers, parameters and attributes and
 * the addresses of the agent and the request processor.
 */
public interface ClientInfo
{
	/**
	 * A null map and an empty map differ in RequestInfoSerializer XML: a null map is left out and
	 * reads back as null, while an empty map reads back as an empty map.
	 */
	public Map<String, String> getRequestHeaderMap();

	public void setRequestHeaderMap(Map<String, String> requestHeaderMap);

	public Map<String, String> getRequestParameterMap();

	public void setRequestParameterMap(Map<String, String> requestParameterMap);

	public Map<String, String> getRequestAttributeMap();

	public void setRequestAttributeMap(Map<String, String> requestAttributeMap);

	/**
	 * Each address is plain text, written and read without change apart from XML escaping.
	 */
	public String getAgentAddress();

	public void setAgentAddress(String agentAddress);

	public String getProcessorAddress();

	public void setProcessorAddress(String processorAddress);

	public String getExtSessionId();

	public void setExtSessionId(String extSessionId);

	public String getReferrer();

	public void setReferrer(String referrer);

	public String getCookies();

	public void setCookies(String cookies);

	public String getAddress();

	public void setAddress(String address);

	public String getHost();

	public void setHost(String host);

	public String toXml();
}

/*
 * Carries the client details of a request in a mutable, serializable bean with no logic beyond
 * delegating toXml to RequestInfoSerializer. Setters store the given references, so a caller that
 * later changes a passed map also changes what this object returns and serializes.
 */
package com.renrevia.search.impl;

import com.renrevia.search.ClientInfo;
import com.renrevia.search.impl.serialize.RequestInfoSerializer;

import java.util.Map;

public class ClientInfoImpl implements ClientInfo, java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Headers, parameters and attributes are three independent String-to-String maps; each stays
	 * null until its setter is called.
	 */
	protected Map<String, String> requestHeaderMap;
	protected Map<String, String> requestParameterMap;
	protected Map<String, String> requestAttributeMap;
	/**
	 * agentAddress, processorAddress and address are separate fields; nothing here derives one
	 * from another or checks their format.
	 */
	protected String agentAddress;
	protected String processorAddress;
	protected String extSessionId;
	protected String referrer;
	protected String cookies;
	protected String address;
	protected String host;

	public Map<String, String> getRequestHeaderMap() { return requestHeaderMap; }
	public void setRequestHeaderMap(Map<String, String> requestHeaderMap) { this.requestHeaderMap = requestHeaderMap; }
	public Map<String, String> getRequestParameterMap() { return requestParameterMap; }
	public void setRequestParameterMap(Map<String, String> requestParameterMap) { this.requestParameterMap = requestParameterMap; }
	public Map<String, String> getRequestAttributeMap() { return requestAttributeMap; }
	public void setRequestAttributeMap(Map<String, String> requestAttributeMap) { this.requestAttributeMap = requestAttributeMap; }
	public String getAgentAddress() { return agentAddress; }
	public void setAgentAddress(String agentAddress) { this.agentAddress = agentAddress; }
	public String getProcessorAddress() { return processorAddress; }
	public void setProcessorAddress(String processorAddress) { this.processorAddress = processorAddress; }
	public String getExtSessionId() { return extSessionId; }
	public void setExtSessionId(String extSessionId) { this.extSessionId = extSessionId; }
	public String getReferrer() { return referrer; }
	public void setReferrer(String referrer) { this.referrer = referrer; }
	public String getCookies() { return cookies; }
	public void setCookies(String cookies) { this.cookies = cookies; }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
	public String getHost() { return host; }
	public void setHost(String host) { this.host = host; }

	public String toXml()
	{
		return RequestInfoSerializer.toXml(this);
	}

	/**
	 * Returns the XML form, so string concatenation or logging of this object yields the
	 * serializer's output rather than a short summary.
	 */
	public String toString()
	{
		return toXml();
	}
}

/*
 * Holds the user part of a request in plain mutable fields whose getters and setters store and
 * return the given objects, both maps included, without copying them. It serializes through
 * RequestInfoSerializer, so toXml and toString give the same userInfo element, and any null field
 * is simply left out of it.
 */
package com.renrevia.search.impl;

import com.renrevia.search.UserInfo;
import com.renrevia.search.impl.serialize.RequestInfoSerializer;

import java.util.Map;

public class UserInfoImpl implements UserInfo, java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	protected Map<String, String> ssoFieldMap;
	protected String id;
	protected String domain;
	protected String displayName;
	protected String email;
	protected Map<String, String> attributeMap;
	protected String principal;

	public Map<String, String> getSSOFieldMap() { return ssoFieldMap; }
	public void setSSOFieldMap(Map<String, String> ssoFieldMap) { this.ssoFieldMap = ssoFieldMap; }
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getDomain() { return domain; }
	public void setDomain(String domain) { this.domain = domain; }
	public String getDisplayName() { return displayName; }
	public void setDisplayName(String displayName) { this.displayName = displayName; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public Map<String, String> getAttributeMap() { return attributeMap; }
	public void setAttributeMap(Map<String, String> attributeMap) { this.attributeMap = attributeMap; }
	public String getPrincipal() { return principal; }
	public void setPrincipal(String principal) { this.principal = principal; }

	public String toXml()
	{
		return RequestInfoSerializer.toXml(this);
	}

	/**
	 * The XML is rebuilt on every call, so a logged instance shows every non-null field, the sso
	 * fields and attributes among them.
	 */
	public String toString()
	{
		return toXml();
	}
}

package com.renrevia.search;

import java.util.Map;

/**
 * The user of a request: either single sign-on login fields (sent as field:/sfield: items) or an
 * already authenticated user given by id, domain and attributes.
 */
public interface UserInfo
{
	/**
	 * A null map is left out of the XML and reads back as null. An entry whose value is null reads
	 * back with an empty string as its value.
	 */
	public Map<String, String> getSSOFieldMap();

	public void setSSOFieldMap(Map<String, String> ssoFieldMap);

	public String getId();

	public void setId(String id);

	public String getDomain();

	public void setDomain(String domain);

	public String getDisplayName();

	public void setDisplayName(String displayName);

	public String getEmail();

	public void setEmail(String email);

	/**
	 * Attribute values keyed by UserAttribute names.
	 */
	public Map<String, String> getAttributeMap();

	public void setAttributeMap(Map<String, String> attributeMap);

	/**
	 * The user's principal as the text of a util.xml.BinaryNode, or null.
	 */
	public String getPrincipal();

	public void setPrincipal(String principal);

	public String toXml();
}

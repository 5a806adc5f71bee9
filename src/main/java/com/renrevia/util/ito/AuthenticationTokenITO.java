package com.renrevia.util.ito;

import java.io.Serializable;
import java.util.Date;

/**
 * The authentication token a client sends (encrypted) with its service requests: who the
 * user is, for which repository and locale, and when the token was made (it expires).
 */
public class AuthenticationTokenITO implements Serializable
{

	// Support unique object serialization across version
	private static final long serialVersionUID = 8100L;

	/**
	 * Any of these fields may be null; the serializer then leaves its element out.
	 */
	private String userID;

	private String repositoryReferenceKey;

	private String localeCode;

	/**
	 * Creation time of the token; the getter and setter hand over this same Date object, so
	 * changing it afterwards changes the token.
	 */
	private Date timeStamp;

	public String getUserID()
	{
		return userID;
	}

	public void setUserID(String userID)
	{
		this.userID = userID;
	}

	public String getRepositoryReferenceKey()
	{
		return repositoryReferenceKey;
	}

	public void setRepositoryReferenceKey(String repositoryReferenceKey)
	{
		this.repositoryReferenceKey = repositoryReferenceKey;
	}

	public String getLocaleCode()
	{
		return localeCode;
	}

	public void setLocaleCode(String localeCode)
	{
		this.localeCode = localeCode;
	}

	public Date getTimeStamp()
	{
		return timeStamp;
	}

	public void setTimeStamp(Date timeStamp)
	{
		this.timeStamp = timeStamp;
	}
}

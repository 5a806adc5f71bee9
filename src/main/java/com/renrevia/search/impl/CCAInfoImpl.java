/*
 * Stores the CCA mode values in a mutable, serializable bean whose seven fields sit behind plain
 * getters and setters with no checks, so any String value may be null. toXml and toString both
 * hand the object to RequestInfoSerializer, so the text form follows the current field values.
 */
package com.renrevia.search.impl;

import com.renrevia.search.CCAInfo;
import com.renrevia.search.impl.serialize.RequestInfoSerializer;

/**
 * CCA mode values; the mode is active while the agent is connected, and CCAModeHelper copies the
 * values onto the request.
 */
public class CCAInfoImpl implements CCAInfo, java.io.Serializable
{
	/**
	 * Fixed at 1 for Java serialization; it does not change when fields are added or removed.
	 */
	private static final long serialVersionUID = 1L;

	protected boolean connected;
	protected String srKey;
	protected String system;
	protected String extSolutionList;
	protected String contentIds;
	protected String caseDescription;
	protected String answerSolutionList;

	/**
	 * Always the MODE_NAME constant, whatever the fields hold.
	 */
	public String getName() { return MODE_NAME; }
	/**
	 * Reads connected directly, so setConnected(false) also makes the mode inactive; there is no
	 * separate flag.
	 */
	public boolean isActive() { return connected; }
	public boolean getConnected() { return connected; }
	public void setConnected(boolean connected) { this.connected = connected; }
	public String getSRKey() { return srKey; }
	public void setSRKey(String srKey) { this.srKey = srKey; }
	public String getSystem() { return system; }
	public void setSystem(String system) { this.system = system; }
	public String getExtSolutionList() { return extSolutionList; }
	public void setExtSolutionList(String extSolutionList) { this.extSolutionList = extSolutionList; }
	public String getContentIds() { return contentIds; }
	public void setContentIds(String contentIds) { this.contentIds = contentIds; }
	public String getCaseDescription() { return caseDescription; }
	public void setCaseDescription(String caseDescription) { this.caseDescription = caseDescription; }
	public String getAnswerSolutionList() { return answerSolutionList; }
	public void setAnswerSolutionList(String answerSolutionList) { this.answerSolutionList = answerSolutionList; }

	public String toXml()
	{
		return RequestInfoSerializer.toXml(this);
	}

	public String toString()
	{
		return toXml();
	}
}

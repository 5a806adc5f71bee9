package com.renrevia.search;

/**
 * The contact center application mode: the service request the agent works on and the solutions
 * linked to it. The mode is active while connected.
 */
public interface CCAInfo extends ModeInfo
{
	public static final String MODE_NAME = "CCA";

	public boolean getConnected();

	public void setConnected(boolean connected);

	public String getSRKey();

	public void setSRKey(String srKey);

	public String getSystem();

	public void setSystem(String system);

	/**
	 * The solution and content lists are each held as one string, not as a collection.
	 */
	public String getExtSolutionList();

	public void setExtSolutionList(String extSolutionList);

	public String getContentIds();

	public void setContentIds(String contentIds);

	public String getCaseDescription();

	public void setCaseDescription(String caseDescription);

	public String getAnswerSolutionList();

	public void setAnswerSolutionList(String answerSolutionList);
}

package com.renrevia.util.ito;

import com.renrevia.util.ewr.ErrorWarningResponse;

/**
 * The response of a service request as sent back to the client (an interface transfer
 * object): the result and the errors and warnings, written as XML.
 */
public interface IQResponseITO
{

	public void setEWR(ErrorWarningResponse ewr);

	public ErrorWarningResponse getEWR();

	public void setResult(String resultXml);

	public String getResult();

	/**
	 * Returns the whole response as one XML string.
	 */
	public String toXml();
}

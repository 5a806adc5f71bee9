package com.renrevia.search.impl;

import com.renrevia.request.Request;
import com.renrevia.search.CCAInfo;
import com.renrevia.search.ModeInfo;

public class CCAModeHelper
{

	/**
	 * Looked up by name from SearchRequestBuilder.buildRequest as "<mode name>ModeHelper" in this
	 * package, so the class name and the public static (ModeInfo, Request) signature must stay as
	 * they are.
	 */
	public static void populate(ModeInfo modeInfo, Request request)
	{
		// A mode info that is not a CCAInfo fails here; the caller reports it as a mode population
		// failure.
		CCAInfo ccaInfo = (CCAInfo) modeInfo;
		boolean bValue = ccaInfo.getConnected();
		// Always written, as "true" or "false". The fields below are written only when non-empty.
		request.put("CCAConnected", "" + bValue);

		String value = ccaInfo.getSRKey();
		if ((value != null) && (value.length() > 0))
		{
			request.put("CCASRKey", value);
		}
		value = ccaInfo.getSystem();
		if ((value != null) && (value.length() > 0))
		{
			request.put("CCASystem", value);
		}
		value = ccaInfo.getExtSolutionList();
		if ((value != null) && (value.length() > 0))
		{
			request.put("CCAExtSolList", value);
		}
		value = ccaInfo.getContentIds();
		if ((value != null) && (value.length() > 0))
		{
			request.put("CCAContentId", value);
		}
		value = ccaInfo.getCaseDescription();
		if ((value != null) && (value.length() > 0))
		{
			request.put("CCACaseDesc", value);
		}

		value = ccaInfo.getAnswerSolutionList();
		if ((value != null) && (value.length() > 0))
		{
			request.put("CCAAnswerSolutionsList", value);
		}
	}
}

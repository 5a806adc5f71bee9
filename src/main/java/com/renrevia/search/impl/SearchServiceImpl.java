/*
 * Implements SearchService by forwarding every method, with its arguments untouched, to the static
 * method of the same name on SearchServiceHelper and returning whatever that gives back. The class
 * has no fields, so all instances behave alike and share no state here; anything that links one
 * call to the next travels in the arguments or lives in the helper. Exceptions from the helper
 * pass straight through to the caller.
 */
package com.renrevia.search.impl;

import com.renrevia.search.SearchService;
import com.renrevia.search.util.GIML;
import com.renrevia.search.util.PageDirectionEnum;

import java.util.Map;

/**
 * The in-process search service: each call is handed to SearchServiceHelper, which builds the
 * request from the context's RequestInfo and sends it through the gateway.
 */
public class SearchServiceImpl implements SearchService
{
	/**
	 * One of four calls, with askQuestion, login and echo, that take no prior transaction id.
	 */
	public GIML initialScreen() throws Exception
	{
		return SearchServiceHelper.initialScreen();
	}

	/**
	 * startOver goes to the helper as given; this layer does no checking of the question, so what
	 * null or empty text does is up to the helper.
	 */
	public GIML askQuestion(String question, boolean startOver) throws Exception
	{
		return SearchServiceHelper.askQuestion(question, startOver);
	}

	/**
	 * The three searchWithinDoc values are forwarded as given; nothing here checks that they
	 * describe the same document.
	 */
	public GIML askWithinDocument(int priorTransactionId, String question, int searchWithinDocId,
		String searchWithinDocEncoding, String searchWithinDocUrl) throws Exception
	{
		return SearchServiceHelper.askWithinDocument(priorTransactionId, question, searchWithinDocId,
			searchWithinDocEncoding, searchWithinDocUrl);
	}

	/**
	 * Both map references are handed over as they are; this layer makes no copy of them.
	 */
	public GIML askWizardQuestion(int priorTransactionId, String question, String wizardId, String stepId,
		String stepUUID, Map<String, String> stepFieldValueMap, Map<String, String> parameterValueMap)
		throws Exception
	{
		return SearchServiceHelper.askWizardQuestion(priorTransactionId, question, wizardId, stepId, stepUUID,
			stepFieldValueMap, parameterValueMap);
	}

	public GIML navigate(int priorTransactionId, String facet, boolean facetShowAll) throws Exception
	{
		return SearchServiceHelper.navigate(priorTransactionId, facet, facetShowAll);
	}

	/**
	 * pageDirection is forwarded as the enum object itself, and newPageSize and pageNumber go with
	 * it unchanged, so any range checks on them belong to the helper.
	 */
	public GIML pageResults(int priorTransactionId, String purposeName, PageDirectionEnum pageDirection,
		int newPageSize, int pageNumber) throws Exception
	{
		return SearchServiceHelper.pageResults(priorTransactionId, purposeName, pageDirection, newPageSize,
			pageNumber);
	}

	/**
	 * Unlike the search calls this yields a plain String from the helper rather than a GIML.
	 */
	public String highlightAnswer(int priorTransactionId, int answerId, String trackedURL, int searchWithinDocId,
		boolean isPDF, boolean trackClickThru, String highlightInfo) throws Exception
	{
		return SearchServiceHelper.highlightAnswer(priorTransactionId, answerId, trackedURL, searchWithinDocId,
			isPDF, trackClickThru, highlightInfo);
	}

	/**
	 * Returns nothing, so a failed click-through shows up only as an exception from the helper.
	 */
	public void clickThru(int priorTransactionId, int answerId, String trackedURL, int searchWithinDocId,
		boolean isUnstructured) throws Exception
	{
		SearchServiceHelper.clickThru(priorTransactionId, answerId, trackedURL, searchWithinDocId, isUnstructured);
	}

	public GIML showSimilarAnswers(int priorTransactionId, int answerId, String relatedIds, String trackedURL)
		throws Exception
	{
		return SearchServiceHelper.showSimilarAnswers(priorTransactionId, answerId, relatedIds, trackedURL);
	}

	/**
	 * The three wizard calls return nothing; step field values reach the helper only through the
	 * map arguments.
	 */
	public void startWizard(int priorTransactionId, int answerId, String trackedURL, String wizardId)
		throws Exception
	{
		SearchServiceHelper.startWizard(priorTransactionId, answerId, trackedURL, wizardId);
	}

	public void updateWizard(int priorTransactionId, String wizardId, String stepId, String stepUUID,
		String nextStepId, String nextStepUUID, Map<String, String> stepFieldValueMap, boolean back)
		throws Exception
	{
		SearchServiceHelper.updateWizard(priorTransactionId, wizardId, stepId, stepUUID, nextStepId, nextStepUUID,
			stepFieldValueMap, back);
	}

	public void finishWizard(int priorTransactionId, String wizardId, String stepId, String stepUUID,
		Map<String, String> fieldValueMap, boolean complete) throws Exception
	{
		SearchServiceHelper.finishWizard(priorTransactionId, wizardId, stepId, stepUUID, fieldValueMap, complete);
	}

	/**
	 * The three CCA calls take only the prior transaction id and return the helper's GIML.
	 */
	public GIML refreshCCA(int priorTransactionId) throws Exception
	{
		return SearchServiceHelper.refreshCCA(priorTransactionId);
	}

	public GIML addCCASolutions(int priorTransactionId) throws Exception
	{
		return SearchServiceHelper.addCCASolutions(priorTransactionId);
	}

	public GIML removeCCASolutions(int priorTransactionId) throws Exception
	{
		return SearchServiceHelper.removeCCASolutions(priorTransactionId);
	}

	public void recordFeedback(int priorTransactionId, String userFeedBack, int userRating) throws Exception
	{
		SearchServiceHelper.recordFeedback(priorTransactionId, userFeedBack, userRating);
	}

	public void contactDeflectionResponse(int priorTransactionId, boolean deflected) throws Exception
	{
		SearchServiceHelper.contactDeflectionResponse(priorTransactionId, deflected);
	}

	/**
	 * The session state comes back as the helper's string, not wrapped in a GIML.
	 */
	public String getSessionState(int priorTransactionId) throws Exception
	{
		return SearchServiceHelper.getSessionState(priorTransactionId);
	}

	/**
	 * The helper's boolean is returned as is; the login fields are passed by reference without a
	 * copy.
	 */
	public boolean login(Map<String, String> loginFieldMap) throws Exception
	{
		return SearchServiceHelper.login(loginFieldMap);
	}

	public GIML echo() throws Exception
	{
		return SearchServiceHelper.echo();
	}
}

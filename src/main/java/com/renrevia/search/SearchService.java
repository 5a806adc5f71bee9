/*
 * Declares the search operations as one stateless interface. Apart from initialScreen,
 * askQuestion, login and echo, every method takes an int priorTransactionId as its first argument,
 * so follow-up calls carry the number of an earlier exchange. Calls that produce results return a
 * GIML. highlightAnswer and getSessionState return a String, login returns a boolean, and the
 * click, wizard-step, feedback and deflection calls return nothing. Each method declares throws
 * Exception, so callers must catch or rethrow a checked Exception.
 */
package com.renrevia.search;

import com.renrevia.search.util.GIML;
import com.renrevia.search.util.PageDirectionEnum;

import java.util.Map;

/**
 * The search API. Every call reads its RequestInfo from the current execution context
 * (ArchExecution.context().getRequestInfo()), which must be set before the call.
 */
public interface SearchService
{
	public GIML initialScreen() throws Exception;

	public GIML askQuestion(String question, boolean startOver) throws Exception;

	public GIML askWithinDocument(int priorTransactionId, String question, int searchWithinDocId,
		String searchWithinDocEncoding, String searchWithinDocUrl) throws Exception;

	/**
	 * Step field values and extra parameter values arrive as two separate String-to-String maps,
	 * next to the wizard id, step id and step UUID that updateWizard and finishWizard also take.
	 */
	public GIML askWizardQuestion(int priorTransactionId, String question, String wizardId, String stepId,
		String stepUUID, Map<String, String> stepFieldValueMap, Map<String, String> parameterValueMap)
		throws Exception;

	public GIML navigate(int priorTransactionId, String facet, boolean facetShowAll) throws Exception;

	public GIML pageResults(int priorTransactionId, String purposeName, PageDirectionEnum pageDirection,
		int newPageSize, int pageNumber) throws Exception;

	public String highlightAnswer(int priorTransactionId, int answerId, String trackedURL, int searchWithinDocId,
		boolean isPDF, boolean trackClickThru, String highlightInfo) throws Exception;

	public void clickThru(int priorTransactionId, int answerId, String trackedURL, int searchWithinDocId,
		boolean isUnstructured) throws Exception;

	public GIML showSimilarAnswers(int priorTransactionId, int answerId, String relatedIds, String trackedURL)
		throws Exception;

	public void startWizard(int priorTransactionId, int answerId, String trackedURL, String wizardId)
		throws Exception;

	/**
	 * Carries both the current step and the next step, each as an id plus a UUID; back is passed
	 * alongside them rather than encoded in them.
	 */
	public void updateWizard(int priorTransactionId, String wizardId, String stepId, String stepUUID,
		String nextStepId, String nextStepUUID, Map<String, String> stepFieldValueMap, boolean back)
		throws Exception;

	public void finishWizard(int priorTransactionId, String wizardId, String stepId, String stepUUID,
		Map<String, String> fieldValueMap, boolean complete) throws Exception;

	public GIML refreshCCA(int priorTransactionId) throws Exception;

	public GIML addCCASolutions(int priorTransactionId) throws Exception;

	public GIML removeCCASolutions(int priorTransactionId) throws Exception;

	public void recordFeedback(int priorTransactionId, String userFeedBack, int userRating) throws Exception;

	public void contactDeflectionResponse(int priorTransactionId, boolean deflected) throws Exception;

	public String getSessionState(int priorTransactionId) throws Exception;

	public boolean login(Map<String, String> loginFieldMap) throws Exception;

	public GIML echo() throws Exception;
}

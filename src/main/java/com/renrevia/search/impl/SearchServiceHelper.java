package com.renrevia.search.impl;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.gateway.Gateway;
import com.renrevia.infra.session.Session;
import com.renrevia.request.ArchRequest;
import com.renrevia.request.Response;
import com.renrevia.request.SessionNode;
import com.renrevia.search.ClientInfo;
import com.renrevia.search.ModeInfo;
import com.renrevia.search.RequestInfo;
import com.renrevia.search.SearchInfo;
import com.renrevia.search.SearchServiceException;
import com.renrevia.search.UserInfo;
import com.renrevia.search.util.GIML;
import com.renrevia.search.util.PageDirectionEnum;

import java.util.Iterator;
import java.util.Map;

public class SearchServiceHelper extends AbstractSearchServiceHelper
{
	static
    {
        new String("$Id: SearchServiceHelper.java 59805 2014-04-09 15:55:39Z dev.user@vendor.example $");
    }
	
    /**
     * Builds a request of the given type from the current ArchExecution context's request info,
     * then stamps it with that context's transaction id. This must be called while a request
     * context is active.
     */
    protected static ArchRequest buildRequest(String requestType) throws SearchServiceException
    {
	    RequestInfo ri = ArchExecution.context().getRequestInfo();
	    ClientInfo clientInfo = ri.getClientInfo();
	    UserInfo userInfo = ri.getUserInfo();
	    SearchInfo searchInfo = ri.getSearchInfo();
	    ModeInfo modeInfo = ri.getCCAInfo();
	    SearchRequestBuilder srb = new SearchRequestBuilder(modeInfo, clientInfo, userInfo, searchInfo);
	    ArchRequest rc = srb.buildRequest(requestType);
	    rc.setTransactionId(ri.getTransactionId());
	    return rc;
    }

    /**
     * Returns the session text stored in the current request's search info. It may be null or
     * empty before a session exists.
     */
    protected static String getSession()
    {
	    return ArchExecution.context().getRequestInfo().getSearchInfo().getSession();
    }

    protected static GIML buildGIML(Response response)
    {
	    GIML rc = null;
	    // removeSession() takes the session node out of the response before toString() is called.
	    // This way the GIML text and the session text are carried separately. The node is used
	    // without a null check, so the response must carry a session node.
	    SessionNode sessionNode = response.removeSession();
	    rc = new GIML(response.getTransactionId(), response.toString(), sessionNode.getText(),
	        sessionNode.getSessionId());
	    return rc;
    }

    /**
     * Get data for building the initial screen.
     * 
     * @return An object representing the initial query results
     */
    public static GIML initialScreen() throws Exception
    {
        GIML rv;
        rv = null;
        // get the request
        ArchRequest request = buildRequest("EmptyRequest");
        String session = getSession();
        // A null or empty stored session is treated the same way. A fresh session node is built
        // from the request's session id, so the gateway always receives session text for the
        // initial screen.
        if (session == null || session.equals(""))
        {
            // no session yet: build one from the request's session id
            Session sessionObj = new Session(ArchExecution.context().getRequestInfo().getSessionId());
            SessionNode sessionNode = new SessionNode(sessionObj);
            session = sessionNode.getText();
        }
        // execute it
        Response response = ((Gateway) ArchExecution.context().gateway()).process(request, session);
        // build the return value
        rv = buildGIML(response);
        // return the new value
        return rv;
    }

    /**
     * Copies the shared wizard state onto the request. An empty or null stepId leaves the wizard
     * step unset. The step UUID is set even when it is null. A null field map adds no parameters.
     */
    protected static void setupWizardRequest(ArchRequest request, int priorTransactionId, String wizardId, String stepId,
        String stepUUID, Map<String, String> fieldValueMap)
    {
        request.setPriorTransactionId(priorTransactionId);
        request.setWizardId(wizardId);
        if (stepId != null && stepId.length() > 0)
        {
            request.setWizardStep(stepId);
        }
        request.setWizardStepUUID(stepUUID);
        if (fieldValueMap != null)
        {
            Iterator<String> it = fieldValueMap.keySet().iterator();
            while (it.hasNext())
            {
                String key = it.next();
                String value = fieldValueMap.get(key);
                // Field values are sent as user agent parameters carrying the "_fv_" prefix. The
                // prefix is added only when it is missing, so "color" and "_fv_color" both become
                // "_fv_color". If a map holds both forms, the last one iterated wins, and HashMap
                // order is not fixed.
                if (!key.startsWith("_fv_"))
                {
                    key = "_fv_" + key;
                }
                request.setUserAgentRequestParameter(key, value);
            }
        }
    }

    /**
     * Sends the wizard's final step. complete is set after the shared setup, and the response is
     * discarded.
     */
    public static void finishWizard(int priorTransactionId, String wizardId, String stepId, String stepUUID,
        Map<String, String> fieldValueMap, boolean complete) throws Exception
    {
        ArchRequest request = buildRequest("FinishWizard");
        setupWizardRequest(request, priorTransactionId, wizardId, stepId, stepUUID, fieldValueMap);
        request.setWizardComplete(complete);
        String session = getSession();
        ((Gateway) ArchExecution.context().gateway()).process(request, session);
    }

    /**
     * Starts a wizard as a CurrentResults request paged for "ANSWER" from page 0. trackedURL is
     * not sent.
     */
    public static void startWizard(int priorTransactionId, int answerId, String trackedURL, String wizardId)
        throws Exception
    {
        ArchRequest request = buildRequest("CurrentResults");
        request.setPagingPurpose("ANSWER");
        request.setFacetPriorTransactionId(priorTransactionId);
        request.setPageNumber(0);
        request.setPriorTransactionId(priorTransactionId);
        request.setWizardId(wizardId);
        // A negative answerId means no answer, so none is sent. The step and next step are set to
        // empty strings rather than left unset.
        if (answerId >= 0)
        {
            request.setAnswerId(answerId);
        }
        request.setWizardStep("");
        request.setWizardNextStep("");
        String session = getSession();
        ((Gateway) ArchExecution.context().gateway()).process(request, session);
    }

    /**
     * Moves a wizard between steps, using the same CurrentResults paging as startWizard. back
     * marks the move as a step back. nextStepId is set only when it is non-empty, but nextStepUUID
     * is always set.
     */
    public static void updateWizard(int priorTransactionId, String wizardId, String stepId, String stepUUID,
        String nextStepId, String nextStepUUID, Map<String, String> stepFieldValueMap, boolean back) throws Exception
    {
        ArchRequest request = buildRequest("CurrentResults");
        request.setPagingPurpose("ANSWER");
        request.setFacetPriorTransactionId(priorTransactionId);
        request.setPageNumber(0);
        setupWizardRequest(request, priorTransactionId, wizardId, stepId, stepUUID, stepFieldValueMap);
        if (nextStepId != null && nextStepId.length() > 0)
        {
            request.setWizardNextStep(nextStepId);
        }
        request.setWizardNextStepUUID(nextStepUUID);
        if (back)
        {
            request.setWizardStepBack();
        }
        String session = getSession();
        ((Gateway) ArchExecution.context().gateway()).process(request, session);
    }

    /**
     * Runs a wizard search. It goes out as an AnswerQuestion that carries the wizard state plus
     * extra parameters.
     */
    public static GIML askWizardQuestion(int priorTransactionId, String question, String wizardId, String stepId,
        String stepUUID, Map<String, String> stepFieldValueMap, Map<String, String> parameterValueMap) throws Exception
    {
        GIML rv = null;
        ArchRequest request = buildRequest("AnswerQuestion");
        request.setQuestion(question);
        setupWizardRequest(request, priorTransactionId, wizardId, stepId, stepUUID, stepFieldValueMap);
        request.setWizardSearch();
        if (parameterValueMap != null)
        {
            Iterator<String> it = parameterValueMap.keySet().iterator();
            while (it.hasNext())
            {
                String key = it.next();
                // Only add values not already set from other args
                if (request.get(key) == null)
                {
                    String value = parameterValueMap.get(key);
                    request.put(key, value);
                }
            }
        }
        String session = getSession();
        Response response = ((Gateway) ArchExecution.context().gateway()).process(request, session);
        // build the return value
        rv = buildGIML(response);
        return rv;
    }

    /**
     * Get data for building pages that show answer details.
     * 
     * @return A String representing the answer text
     */
    public static String highlightAnswer(int priorTransactionId, int answerId, String trackedURL, int searchWithinDocId,
        boolean isPDF, boolean trackClickThru, String highlightInfo) throws Exception
    {
        String rv = null;
        // get the request
        ArchRequest request = buildRequest("ProcessAnswer");
        request.setPriorTransactionId(priorTransactionId);
        request.setFacetPriorTransactionId(priorTransactionId);
        // Only positive document ids restrict the search; 0 and negative values are ignored.
        if (searchWithinDocId > 0)
        {
            request.setSearchWithinDocId(searchWithinDocId);
        }
        request.setAnswerId(answerId);
        request.setHighlightInfo(highlightInfo);
        request.setTrackedURL(trackedURL);
        if (isPDF)
        {
            // The action code is a bit set: 2 is used when the answer is a PDF and 1 otherwise,
            // and bit 4 is added only when click-through tracking is requested. A tracked PDF
            // sends 2 | 4 = 6; an untracked PDF sends 2.
            request.setActionCode(2 | (trackClickThru ? 4 : 0));
        }
        else
        {
            // A tracked non-PDF answer sends 1 | 4 = 5; an untracked one sends 1.
            request.setActionCode(1 | (trackClickThru ? 4 : 0));
        }
        String session = getSession();
        // execute it
        Response response = ((Gateway) ArchExecution.context().gateway()).process(request, session);
        // build the return value
        response.removeSession();
        rv = response.toString();
        // return the new value
        return rv;
    }

    /**
     * Prepare for clicking through to an answer
     * 
     * @param answerId The identifier for the answer being clicked
     * @param trackedURL The tracked URL associated with the answer being
     *            clicked
     * @param searchWithinDocId The ID of a doc to search within (optional)
     * @param isUnstructured True if the source is UnStructured
     */
    public static void clickThru(int priorTransactionId, int answerId, String trackedURL, int searchWithinDocId,
        boolean isUnstructured) throws Exception
    {
        ArchRequest request = buildRequest("ProcessAnswer");
        request.setPriorTransactionId(priorTransactionId);
        request.setAnswerId(answerId);
        request.setTrackedURL(trackedURL);
        // Both values carry bit 4, so click-throughs are always sent with the same bit that
        // highlightAnswer sets for tracking. 1028 is 1024 | 4, so structured sources also get bit
        // 1024.
        request.setActionCode(isUnstructured ? 4 : 1028);
        if (searchWithinDocId > 0)
        {
            request.setSearchWithinDocId(searchWithinDocId);
        }
        String session = getSession();
        // execute it
        ((Gateway) ArchExecution.context().gateway()).process(request, session);
    }

    /**
     * Ask the system to find similar answers
     * 
     * @param relatedIds The related ids
     */
    public static GIML showSimilarAnswers(int priorTransactionId, int answerId, String relatedIds, String trackedURL)
        throws Exception
    {
        // get the request
        ArchRequest request = buildRequest("ProcessAnswer");
        request.setPriorTransactionId(priorTransactionId);
        request.setAnswerId(answerId);
        request.setRelatedIds(relatedIds);
        request.setTrackedURL(trackedURL);
        request.setActionCode(8);
        String session = getSession();
        // execute it
        Response response = ((Gateway) ArchExecution.context().gateway()).process(request, session);
        // build the return value
        GIML rv = buildGIML(response);
        // return the new value
        return rv;
    }

    /**
     * Ask a question
     * 
     * @param question The question to ask
     * @param startOver Whether to start over
     */
    public static GIML askQuestion(String question, boolean startOver) throws Exception
    {
        GIML rv;
        rv = null;
        // get the request
        ArchRequest request = buildRequest("AnswerQuestion");
        request.setQuestion(question);
        request.setStartOver(startOver);
        String session = getSession();
        // execute it
        Response response = ((Gateway) ArchExecution.context().gateway()).process(request, session);
        // build the return value
        rv = buildGIML(response);
        // return the new value
        return rv;
    }

    /**
     * Ask a question that will search within a specific document
     * 
     * @param question The question to ask
     * @param searchWithinDocId The doc ID to search within
     * @param searchWithinDocEncoding The doc encoding to use
     * @param searchWithinDocUrl The doc tracked URL to search within
     */
    public static GIML askWithinDocument(int priorTransactionId, String question, int searchWithinDocId,
        String searchWithinDocEncoding, String searchWithinDocUrl) throws Exception
    {
        GIML rv;
        rv = null;
        // get the request
        ArchRequest request = buildRequest("SearchWithinQuestion");
        // A negative priorTransactionId starts the search without linking it to an earlier
        // transaction.
        if (priorTransactionId >= 0)
        {
            request.setPriorTransactionId(priorTransactionId);
            request.setFacetPriorTransactionId(priorTransactionId);
        }
        request.setQuestion(question);
        request.setSearchWithinDocId(searchWithinDocId);
        request.setSearchWithinDocEncoding(searchWithinDocEncoding);
        request.setSearchWithinDocURL(searchWithinDocUrl);
        String session = getSession();
        // execute it
        Response response = ((Gateway) ArchExecution.context().gateway()).process(request, session);
        // build the return value
        rv = buildGIML(response);
        // return the new value
        return rv;
    }

    /**
     * Navigate to a facet
     * 
     * @param facet The facet to navigate to
     * @param facetShowAll Whether to show all choices
     */
    public static GIML navigate(int priorTransactionId, String facet, boolean facetShowAll) throws Exception
    {
        GIML rv;
        rv = null;
        // get the request
        ArchRequest request = buildRequest("Navigate");
        request.setPriorTransactionId(priorTransactionId);
        request.setFacetPriorTransactionId(priorTransactionId);
        request.setFacet(facet);
        request.setFacetShowAll(facetShowAll);
        String session = getSession();
        // execute it
        Response response = ((Gateway) ArchExecution.context().gateway()).process(request, session);
        // build the return value
        rv = buildGIML(response);
        // return the new value
        return rv;
    }

    /**
     * Refresh the CCA items
     */
    public static GIML refreshCCA(int priorTransactionId) throws Exception
    {
        GIML rv;
        rv = null;
        // get the request
        ArchRequest request = buildRequest("CCARefresh");
        request.setPriorTransactionId(priorTransactionId);
        String session = getSession();
        // execute it
        Response response = ((Gateway) ArchExecution.context().gateway()).process(request, session);
        // build the return value
        rv = buildGIML(response);
        // return the new value
        return rv;
    }

    /**
     * Request to add CCA solutions
     */
    public static GIML addCCASolutions(int priorTransactionId) throws Exception
    {
        GIML rv;
        rv = null;
        // get the request
        ArchRequest request = buildRequest("CCAAddSolution");
        request.setPriorTransactionId(priorTransactionId);
        request.setFacetPriorTransactionId(priorTransactionId);
        String session = getSession();
        // execute it
        Response response = ((Gateway) ArchExecution.context().gateway()).process(request, session);
        // build the return value
        rv = buildGIML(response);
        // return the new value
        return rv;
    }

    /**
     * Request to remove CCA solutions
     */
    public static GIML removeCCASolutions(int priorTransactionId) throws Exception
    {
        GIML rv;
        rv = null;
        // get the request
        ArchRequest request = buildRequest("CCARemoveSolution");
        request.setPriorTransactionId(priorTransactionId);
        request.setFacetPriorTransactionId(priorTransactionId);
        String session = getSession();
        // execute it
        Response response = ((Gateway) ArchExecution.context().gateway()).process(request, session);
        // build the return value
        rv = buildGIML(response);
        // return the new value
        return rv;
    }

    /**
     * Record user feedback on answers
     * 
     * @param userFeedBack User Feedback information
     * @param userRating User Rating for the feedback
     */
    public static void recordFeedback(int priorTransactionId, String userFeedBack, int userRating) throws Exception
    {
        // get the request
        ArchRequest request = buildRequest("RateQuestion");
        request.setPriorTransactionId(priorTransactionId);
        request.setFacetPriorTransactionId(priorTransactionId);
        // Empty feedback and ratings of 0 or less are left off the request, so each can be sent
        // without the other.
        if (userFeedBack != null && userFeedBack.length() > 0)
        {
            request.setUserFeedback(userFeedBack);
        }
        if (userRating > 0)
        {
            request.setUserRating(userRating);
        }
        String session = getSession();
        // execute it
        ((Gateway) ArchExecution.context().gateway()).process(request, session);
    }

    /**
     * Page a result set (Previous, Next, Current, All)
     * 
     * @param purposeName The name of the repetition separately paged
     * @param pageDirection The direction to page in
     * @param newPageSize The new page size (&lt;1 means no change)
     * @param pageNumber The page number to show (&lt;0 means no change)
     */
    public static GIML pageResults(int priorTransactionId, String purposeName, PageDirectionEnum pageDirection,
        int newPageSize, int pageNumber) throws Exception
    {
        GIML rv;
        rv = null;
        // get the request
        String requestName = null;
        // Any direction other than previous or next is sent as CurrentResults, including
        // allResults, which also sets the show-all flag below.
        if (pageDirection.equals(PageDirectionEnum.previousResults))
        {
            requestName = "PreviousResults";
        }
        else
        {
            if (pageDirection.equals(PageDirectionEnum.nextResults))
            {
                requestName = "NextResults";
            }
            else
            {
                requestName = "CurrentResults";
            }
        }
        ArchRequest request = buildRequest(requestName);
        request.setPriorTransactionId(priorTransactionId);
        request.setFacetPriorTransactionId(priorTransactionId);
        request.setPagingPurpose(purposeName);
        // A page size below 1 keeps the current size, and a page number below 0 keeps the current
        // page.
        if (newPageSize > 0)
        {
            request.setPageSize(newPageSize);
        }
        if (pageNumber >= 0)
        {
            request.setPageNumber(pageNumber);
        }
        if (pageDirection.equals(PageDirectionEnum.allResults))
        {
            request.setShowAllResults();
        }
        String session = getSession();
        // execute it
        Response response = ((Gateway) ArchExecution.context().gateway()).process(request, session);
        // build the return value
        rv = buildGIML(response);
        // return the new value
        return rv;
    }

    /**
     * Send a dummy request
     * 
     * @return The response
     */
    public static GIML echo() throws Exception
    {
        GIML rv;
        rv = null;
        // get the request
        ArchRequest request = buildRequest("Dummy");
        String session = getSession();
        // execute it
        Response response = ((Gateway) ArchExecution.context().gateway()).process(request, session);
        // build the return value
        rv = buildGIML(response);
        // return the new value
        return rv;
    }

    /**
     * Log in a user
     * 
     * @param loginFieldMap Map with field values
     * @return true if a user is set after the request
     */
    public static boolean login(Map<String, String> loginFieldMap) throws Exception
    {
        boolean rv = false;
        // get the request
        ArchRequest request = buildRequest("Login");
        if (loginFieldMap != null && loginFieldMap.size() > 0)
        {
            Iterator<String> it = loginFieldMap.keySet().iterator();
            while (it.hasNext())
            {
                String name = it.next();
                String value = loginFieldMap.get(name);
                // Names that already start with "field:" or "sfield:" are passed unchanged; every
                // other name gets "field:". For example, "password" becomes "field:password". Two
                // keys that map to the same prefixed name overwrite each other.
                if (!name.startsWith("field:") && !name.startsWith("sfield:"))
                {
                    name = "field:" + name;
                }
                request.put(name, value);
            }
        }
        String session = getSession();
        ((Gateway) ArchExecution.context().gateway()).process(request, session);
        // build the return value
        if (Execution.context().getUser() != null)
        {
            rv = true;
        }
        return rv;
    }

    /**
     * Report the result of a contact deflection
     * 
     * @param priorTransactionId The deflection transaction
     * @param deflected The result of the deflection
     */
    public static void contactDeflectionResponse(int priorTransactionId, boolean deflected) throws Exception
    {
        // get the request
        ArchRequest request = buildRequest("RespondContact");
        // Reports whether the contact attempt was deflected for the given transaction. Nothing is
        // returned.
        request.setPriorTransactionId(priorTransactionId);
        request.setDeflectionSuccess(deflected);
        String session = getSession();
        ((Gateway) ArchExecution.context().gateway()).process(request, session);
    }

    /**
     * Get the session state
     * 
     * @param priorTransactionId The prior transaction
     * @return The session state
     */
    public static String getSessionState(int priorTransactionId) throws Exception
    {
        String rv = null;
        // get the request
        ArchRequest request = buildRequest("GetSessionState");
        request.setPriorTransactionId(priorTransactionId);
        String session = getSession();
        // execute it
        Response response = ((Gateway) ArchExecution.context().gateway()).process(request, session);
        // remove session node
        response.removeSession();
        // build the return value
        rv = response.toString();
        // return the new value
        return rv;
    }
}

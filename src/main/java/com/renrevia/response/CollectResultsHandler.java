/*
 * Collects one page of results for each purpose stored in the question's ResultState and publishes
 * them on the request context. handle delegates to getAllResults, which finds the ResultState
 * through getResultState and calls getResultsForPurpose for each purpose in turn. That method
 * applies the paging request parameters and sets the page window, then calls
 * getEnoughResultsForPurpose. It repeatedly calls getAllowedResults, where allowedResult checks
 * overrides and security, and merges near-duplicate texts with DocSim. One purposeIDsMap is shared
 * across the loop, so IDs accepted for earlier purposes can override later ones, and purpose order
 * matters.
 */
package com.renrevia.response;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.evaluator.DecisionTreeActionGenerator;
import com.renrevia.excerpt.ExcerptService;
import com.renrevia.excerpt.security.IExcerptSecurity;
import com.renrevia.infra.Execution;
import com.renrevia.infra.IUser;
import com.renrevia.infra.RenreviaException;
import com.renrevia.infra.requestprocessor.IRequestNames;
import com.renrevia.infra.security.AbstractUser;
import com.renrevia.nlp.docsim.DocSim;
import com.renrevia.nlp.docsim.DocSimConfig;
import com.renrevia.request.ErrorResponse;
import com.renrevia.request.HandlerException;
import com.renrevia.request.INameConstants;
import com.renrevia.request.NamedHandler;
import com.renrevia.request.QuestionEntry;
import com.renrevia.request.QuestionHistory;
import com.renrevia.request.RequestContext;
import com.renrevia.workbench.dialog.WizardLogEvents;

import gnu.trove.THashMap;
import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The handler is responsible for running the results search.
 * At the end of this handler the Results Facet hold the QA response information.
 * <br>
 * The ResultsState holds the information for the paging process.
 *
 */

public class CollectResultsHandler implements NamedHandler, IRequestNames, INameConstants,
        com.renrevia.log.ILogConstants {

    static {
        final String dummy = new String("$Id: CollectResultsHandler.java 62696 2014-07-17 14:36:33Z author.one@company.example $");
    }

    /**
     * The configuration key for the document similarity settings
     */
    private static Key DOC_SIM_KEY = new Key("docSimConfig");

    public static final String MSGID_MORE_RESULTS = "RESPONSE_MORE_RESULTS";
    public static final String MSGID_GOT_RESULT = "RESPONSE_GOT_RESULT";

    /**
     * Returns all results unconstrained to a a goal-list for a particular question.
     */
    @Override
    public RequestContext handle(RequestContext rc) throws HandlerException {
        // Every RenreviaException raised while collecting is wrapped in a single HandlerException
        // with the ERROR_GETTING_RESULTS key, so callers see one error kind.
        try {
            return getAllResults(rc);
        } catch (RenreviaException e) {
            throw new HandlerException("ERROR_GETTING_RESULTS", e);
        }
    }


    /**
     * Retrieve the question's result challenging the filters injected in the facet container.
     *
     * @param rc
     * @throws RenreviaException
     */
    public RequestContext getAllResults(RequestContext rc) throws RenreviaException {
        // A null context is returned unchanged and nothing is collected.
        if (rc == null) {
            return rc;
        }

        // The state is fetched before the deferred check, so a missing question entry raises
        // NO_SUCH_TRANSACTION even when evaluation would be skipped.
        ResultState resultState = getResultState(rc);

        // One shot in an initial nav; multi-page after a filter shift or further drill-down
        if (rc.isDeferredEvaluation() && !rc.mustRedoMoreResultsHandler()) {
            // Results were already computed and no redo was requested, so the existing search
            // results stay as they are.
            return rc;
        }
        // If purpose navigation, then the previous result state is used
        if (rc.isDeferredEvaluation()) {
            // On a redo, paging is cleared so that page windows are recomputed from scratch.
            resultState.clearPaging();
        }
        else
            rc.setDeferredEvaluation(true);

        List purposes = resultState.getPurposes();

        List allResults = new ArrayList();
        // Need to collect allowed results for each purpose
        Map purposeIDsMap = new THashMap();

        // A null security object makes allowedResult skip the permission check entirely.
        IExcerptSecurity security = Execution.context().excerptSecurity();
        IUser user = Execution.context().getUser();
        if (user == null) {
            // Permission checks always receive a user; without a logged-in user the anonymous user
            // is checked instead.
            user = AbstractUser.ANONYMOUS_USER;
        }

        // wizardID ends up holding the text of the last decision-tree result seen across all
        // purposes.
        String wizardID = "";
        int pwResults = 0;
        int answerResults = 0;
        for (int i = 0; i < purposes.size(); i++) {
            String purpose = (String) purposes.get(i);

            // purposeIDsMap accumulates the IDs accepted by each purpose, which later purposes
            // consult for overrides.
            List results = getResultsForPurpose(purpose, rc, resultState, purposeIDsMap, security, user);
            if (results != null) {
                // The match against "ANSWER" is exact and case-sensitive here.
                if (purpose.equals("ANSWER")) {
                    answerResults = results.size();
                }
                for (int j = 0; j < results.size(); j++) {
                    Result r = (Result) results.get(j);
                    if (r instanceof DecisionTreeActionGenerator.DecisionTreeResult) {
                        pwResults++;
                        wizardID = ((DecisionTreeActionGenerator.DecisionTreeResult) r).getResultText();
                    }
                    // Each result is tagged with its purpose so that the flattened list still
                    // carries its grouping.
                    r.setSectionName(purpose);
                    allResults.add(r);
                }
            }
        }
        // When nothing is found, any search results already on the context are left untouched.
        if (allResults.size() > 0) {
            rc.setSearchResults(allResults);
            // The wizard start is logged only when ANSWER returned exactly one result and exactly
            // one decision-tree result was seen overall. For example, a lone ANSWER result that is
            // a decision tree qualifies.
            if (answerResults == 1 && pwResults == 1) {
                WizardLogEvents.logStartWizard(wizardID);
            }
        }
        // in case the 'allResults.size()' happens to be zero
        if (!rc.isDeferredEvaluation())
            rc.setDeferredEvaluation(true);

        return rc;
    }

    /**
     * Determine if the purposeName passed in is included in the paging node string
     */
    protected boolean isPurposeInPaging(String purposeName, String pagingPurposes) {
        // Tokens are comma-separated, trimmed and compared case-sensitively. For example, "ANSWER,
        // FAQ" with "FAQ" gives true; a null or empty list gives false.
        boolean paging = false;
        if ((pagingPurposes != null) && (!pagingPurposes.equals(""))) {
            StringTokenizer st = new StringTokenizer(pagingPurposes, ",");
            while (st.hasMoreTokens()) {
                String purposeForPaging = st.nextToken().trim();
                if (purposeForPaging.equals(purposeName)) {
                    paging = true;
                    break;
                }
            }
        }
        return paging;
    }

    protected List getResultsForPurpose(String purpose, RequestContext rc, ResultState resultState, Map purposeIDsMap,
                                        IExcerptSecurity security, IUser user) throws RenreviaException {
        // A purpose without a result list yields null, and getAllResults skips it.
        ResultList purposeResults = resultState.getResultList(purpose);
        if (purposeResults == null) {
            return null;
        }

        // First determine if we have any pagingy type things to take care of
        String direction = (String) rc.get("PagingDirection");

        String pagingPurpose = rc.getPurposeNavigation();

        // Page parameters apply only when this purpose is named in the purpose-navigation list.
        boolean paging = isPurposeInPaging(purpose, pagingPurpose);
        if (paging) {
            Execution.context().log().event(4, "DEBUG_MESSAGE", "PAGING purpose " + pagingPurpose);
            String requestType = rc.getType();

            String pageNumber = (String) rc.get("PageNumber");
            // PagingAll ignores any page number or page size parameters.
            if (direction == null || !direction.equals("PagingAll")) {
                if (pageNumber != null && !pageNumber.equals("")) {
                    Execution.context().log().event(4, "DEBUG_MESSAGE", "SETTING TO PAGE NUMBER: " + pageNumber);
                    // A non-numeric PageNumber makes Integer.parseInt throw NumberFormatException,
                    // which is not a RenreviaException and so is not wrapped by handle.
                    resultState.setPage(purpose, Integer.parseInt(pageNumber));
                }
                String newPageSize = (String) rc.get("NewPageSize");
                if (newPageSize != null && !newPageSize.equals("")) {
                    Execution.context().log().event(4, "DEBUG_MESSAGE", "SETTING PAGE SIZE: " + newPageSize);
                    resultState.setPageSize(purpose, Integer.parseInt(newPageSize), purposeResults);
                }
            }

            // Now compute the pages
            resultState.pageResults(purpose, requestType);
        } else {
            // PagingAll still repaginates a purpose that is not named in the navigation list.
            if (direction != null && direction.equals("PagingAll")) {
                String requestType = rc.getType();
                resultState.pageResults(purpose, requestType);
            }
        }


        // An end position of -1 means this page has no recorded break yet (see the check below).
        int startPos = resultState.getStartPos(purpose);
        int endPos = resultState.getEndPos(purpose);
        boolean firstTimePage = false;
        int maxPerPage;
        int maxAllowedAnswers = resultState.getMaxAnswers(purpose);

        // The request's maximum page size overrides the configured value only for the ANSWER
        // purpose, matched without regard to case.
        if (purpose.equalsIgnoreCase("ANSWER") && (rc.getRequest().getMaxPageSize() != null)) {
            maxPerPage = rc.getRequest().getMaxPageSize();
        } else {
            maxPerPage = resultState.getMaxAnswersPerPage(purpose);
        }
        int answersSoFar = resultState.getUsedResultsSoFar(purpose, purposeResults);
        // remainingAllowed is the purpose's cap minus the results already consumed by earlier
        // pages.
        int remainingAllowed = maxAllowedAnswers - answersSoFar;
        if (paging && direction != null && direction.equals("PagingAll")) {
            // The Paging All case

            startPos = 0;
            maxPerPage = maxAllowedAnswers;
            // All results up to the cap are shown on one page. For example, 40 results with a cap
            // of 25 give positions 0 to 25 and 25 per page.
            endPos = Math.min(purposeResults.size(), maxAllowedAnswers);
        }

        if (endPos == -1) {
            // For example, maxPerPage 10, remaining 6, startPos 20 and 24 results give 6 for this
            // page and endPos min(24, 26) = 24.
            int maxForThisPage = Math.min(maxPerPage, remainingAllowed);
            endPos = Math.min(purposeResults.size(), startPos + maxForThisPage);
            // A first-time page lets getEnoughResultsForPurpose widen its window and causes a
            // break to be recorded.
            firstTimePage = true;
        }

        Object[] values =
            getEnoughResultsForPurpose(purpose, resultState, purposeResults, maxPerPage, startPos, endPos,
                                       firstTimePage, purposeIDsMap, security, user);

        List results = (List) values[0];
        // The end may move back when deduplication leaves results unconsumed.
        endPos = ((Integer) values[1]).intValue();
        if (firstTimePage) {
            // The break is stored so that later visits to this page reuse the same end position.
            resultState.addBreak(purpose, endPos);
        }

        // For example, remaining 6, 4 results returned, 24 in the list and endPos 22 give min(2,
        // 2) = 2 more.
        int moreResults = Math.min(remainingAllowed - results.size(), purposeResults.size() - endPos);

        HashMap purposeAttributes = rc.assurePurposeAttributes(purpose);
        purposeAttributes.put("page_number", "" + resultState.getPage(purpose));
        purposeAttributes.put("page_more", "" + moreResults);

        // The total count comes from the navigation facet container, not from this result list.
        int allPossibleResults = Execution.context().navigation().getFacetContainer().getResultCount(purpose);
        purposeAttributes.put("total_results", "" + allPossibleResults);
        if (moreResults == 0) {
            int unused = resultState.getUnusedResults(purpose);

            int shown = 0;
            for (int i = 0; i < endPos; i++) {
                // shown sums the actual result counts of every list position up to endPos.
                shown += purposeResults.getActualResultCount(i);
            }

            // For example, total 30, shown 12 and unused 2 give 30 - (12 - 2) = 20; a negative
            // value is clamped to 0.
            int unshownResults = allPossibleResults - (shown - unused);
            unshownResults = unshownResults < 0 ? 0 : unshownResults;

            purposeAttributes.put("unshown_results", "" + unshownResults);
        }
        purposeAttributes.put("page_start", "" + startPos);
        purposeAttributes.put("page_size", "" + results.size());
        purposeAttributes.put("max_per_page", "" + maxPerPage);

        return results;

    }


    /**
     * This code is a bit tricky, but is needed when the number of unique or allowed answers is less
     * than requested because of answer overrides, security, or collapsing.  We need to pull out more
     * results until we get enough unique answers.
     */
    protected Object[] getEnoughResultsForPurpose(String purpose, ResultState resultState, ResultList purposeResults,
                                                  int maxPerPage, int start, int end, boolean firstTimePage,
                                                  Map purposeIDsMap, IExcerptSecurity security,
                                                  IUser user) throws RenreviaException {
        // requiredCount is the size of the original window and stays fixed while the window slides
        // forward.
        int requiredCount = end - start;
        DocSim docsim = getDocSim();

        // First get all of the results IDs
        ArrayList results = new ArrayList();
        List overridingPurposes = resultState.getOverridenBys(purpose);
        int nonTextualResults = 0;
        // The list size bounds how far the window may be extended.
        int maxAnswers = purposeResults.size();
        while (true) {
            // Each pass fetches the allowed results of the current window [start, end) and appends
            // them to those already gathered.
            List tempResults = getAllowedResults(purpose, resultState, purposeResults, start, end, purposeIDsMap,
                                                overridingPurposes, security, user);
            for (int i = 0; i < tempResults.size(); i++) {
                Result r = (Result) tempResults.get(i);
                if (r == null)
                    continue;

                String text = r.getResultText();
                if (text == null || text.trim().equals("")) {
                    nonTextualResults++;
                } else {
                    // The key is the result's future index in results, so DocSim entries line up
                    // with list positions in the final pass.
                    docsim.addDocument(text, null, results.size());
                }
                results.add(r);
            }
            docsim.clear();

            docsim.computeSimilarDocuments();

            // If more results are asked for and we are on the first page only
            if (!(firstTimePage && end != maxAnswers)) {
                break;
            }
            int uniqueResults = docsim.uniqueDocCount();

            // Enough results exist once the unique textual documents plus the empty-text results
            // reach the required count.
            if ((uniqueResults + nonTextualResults) >= requiredCount) {
                break;
            }
            // Here I'll just pull out more results: We count the number of non labeled
            // documents and then pull out enough to replace all of them
            start = end;
            // For example, requiredCount 10, end 10, 7 unique and 50 in the list give a next
            // window of 10 to 13.
            end = Math.min(maxAnswers, end + requiredCount - uniqueResults);
        }


        // Finally compute the results to use here
        ArrayList finalResults = new ArrayList();

        int i = 0;
        TIntHashSet dups = new TIntHashSet();
        // i is kept outside the loop so that it records the first index not consumed when
        // maxPerPage is reached.
        for (i = 0; i < results.size() && finalResults.size() < maxPerPage; i++) {
            // Indexes already absorbed as similar to an earlier result are skipped.
            if (dups.contains(i))
                continue;
            // Results with no DocSim entry, including empty-text ones, are added as they are.
            if (!docsim.containsKey(i))
                finalResults.add(results.get(i));

            TIntHashSet similar = (TIntHashSet) docsim.get(i);
            if (similar != null) {
                int[] similarArray = similar.toArray();
                dups.addAll(similarArray);

                Result result = (Result) results.get(i);

                for (int j = 0; j < similarArray.length; j++) {
                    int simID = similarArray[j];
                    Result simResult = (Result) results.get(simID);
                    // Each similar result is attached to the surviving result rather than shown on
                    // its own.
                    result.addRelatedResult(simResult);

                    // The encoded ID set in getAllowedResults is mapped back to a list position to
                    // find the answer ID to mark as unused.
                    int resultPos = resultState.getIdPos(simResult.getId());
                    // Here we need to make note that this answer information SimResult to be "unused"
                    resultState.addUnusedResult(purpose, purposeResults.getID(resultPos));
                }
                finalResults.add(result);
            }
        }

        // end is pulled back by the number of gathered results left unconsumed. For example, with
        // 15 gathered and a stop at i = 12, end drops by 3 so they start the next page.
        end = end - (results.size() - i);

        // Returns the page's results and the adjusted end position as a two-element array.
        return new Object[] { finalResults, new Integer(end) };
    }

    /**
     * This method retrieves all of the right indexes
     */
    protected List getAllowedResults(String purpose, ResultState resultState, ResultList purposeResults, int start,
                                     int end, Map purposeIDsMap, List overridingPurposes, IExcerptSecurity security,
                                     IUser user) throws RenreviaException {
        // The per-purpose set of accepted IDs is created lazily and stored in the shared map.
        TIntHashSet purposeIDs = (TIntHashSet) purposeIDsMap.get(purpose);
        if (purposeIDs == null) {
            purposeIDs = new TIntHashSet();
            purposeIDsMap.put(purpose, purposeIDs);
        }

        TIntArrayList allowedDocs = new TIntArrayList(end - start);


        ExcerptService excerptService = Execution.context().excerpt();
        for (int i = start; i < end; i++) {
            int id = purposeResults.getID(i); // This is the answer ID
            // A position without an answer ID passes with no override or security check and is not
            // recorded as accepted.
            if (id == -1) {
                // This is a special case where the ID is not avalable so allowed right now
                allowedDocs.add(i);
            } else {
                // Then check answer overrides and security
                boolean allowed = allowedResult(id, purposeIDsMap, overridingPurposes, excerptService, security, user);
                if (allowed) {
                    allowedDocs.add(i);
                    // Recording the accepted ID lets purposes that this one overrides drop the
                    // same answer.
                    purposeIDs.add(id);
                } else {
                    // Rejected IDs are noted as unused, which feeds the unshown_results count.
                    resultState.addUnusedResult(purpose, id);
                }
            }
        }

        // An empty list is built directly when no positions are allowed, so getResults is never
        // called with none.
        List results = allowedDocs.size() == 0 ? new ArrayList() : purposeResults.getResults(allowedDocs);
        List purposes = resultState.getPurposes();
        int purposePos = purposes.indexOf(purpose);
        for (int i = 0; i < results.size(); i++) {
            Result r = (Result) results.get(i);
            int pos = allowedDocs.get(i);

            // The ID combines the purpose index and the list position. getEnoughResultsForPurpose
            // decodes it through getIdPos.
            int id = ResultState.encodeId(purposePos, pos);
            if(r == null)  {
            	// A null result is logged and left in the list; getEnoughResultsForPurpose skips
            	// nulls.
            	Execution.context().log().event(3, "DEBUG_MESSAGE", "Null Result for purpose " + i);
            }
            else {
                r.setId(id);
            }
        }
        return results;
    }

    /**
     * Allows the results checking both answer overrides and security
     */
    protected boolean allowedResult(int id, Map purposeResults, List overridingPurposes, ExcerptService excerptService,
                                    IExcerptSecurity security, IUser user) throws RenreviaException {
        // First do answer overrides
        if (overridingPurposes != null) {
            // The answer is rejected if any overriding purpose has already accepted the same ID,
            // which depends on that purpose having been processed earlier.
            for (int i = 0; i < overridingPurposes.size(); i++) {
                String overridingPurpose = (String) overridingPurposes.get(i);

                TIntHashSet docs = (TIntHashSet) purposeResults.get(overridingPurpose);
                if (docs != null && docs.contains(id)) {
                    return false;
                }
            }
        }

        // Then check security
        if (security != null) {
            // Permission is checked against the answer's URL as reported by the excerpt service.
            String url = excerptService.getURLInfo(id, 0);
            if (!security.hasPermission(user, url)) {
                return false;
            }
        }

        return true;
    }

    protected DocSim getDocSim() throws HandlerException {
        try {
            // A fresh DocSim is built on every call, so each page's deduplication starts empty;
            // the default excerpt configuration is used when none is configured.
            DocSimConfig docSimConfig = (DocSimConfig) Execution.context().config().get(DOC_SIM_KEY);
            if (docSimConfig == null) {
                docSimConfig = DocSimConfig.defaultExcerptConfig();
            }

            return new DocSim(docSimConfig);
        } catch (ConfigException ex) {
            // A configuration failure surfaces as ERROR_GETTING_DOC_SIM instead of a
            // ConfigException.
            throw new HandlerException("ERROR_GETTING_DOC_SIM", ex);
        }
    }

    protected ResultState getResultState(RequestContext rc) throws HandlerException {
        int priorTransactionId = rc.getPriorTransactionId();
        int transactionId = rc.getTransactionId();

        QuestionHistory qh = rc.getQuestionHistory();
        // The question entry is located from both the current and the prior transaction IDs.
        QuestionEntry qe = qh.getEntry(transactionId, priorTransactionId);

        if (qe == null) {
            // When no entry exists, the error carries a response asking the user to ask the
            // question again.
            throw new HandlerException("NO_SUCH_TRANSACTION",
                            new Object[]{new Integer(priorTransactionId)}, (Throwable)null,
                            new ErrorResponse("QuestionNoLongerAvailable",
                                "The answers for this questions are no longer available! Please reask your question."));
        }

        return qe.getResultState();
    }

    /**
     * Returns the name of the handler.
     */
    @Override
    public String getHandlerName() {
        return "Collection Results";
    }

}

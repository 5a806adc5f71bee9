package com.renrevia.query.distributed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.Execution;
import com.renrevia.search.SearchInfo;
import com.renrevia.search.SearchService;
import com.renrevia.search.impl.RequestInfoImpl;
import com.renrevia.search.impl.SearchRequestBuilder;
import com.renrevia.search.impl.SearchServiceImpl;
import com.renrevia.search.util.GIML;
import com.renrevia.search.util.PageDirectionEnum;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The answering path of the single instance through the search service API (as search.TestClient
 * uses it): the initial screen, a question, and the page of its results; the answers a
 * coordinator with query workers gives must be the same.
 */
public class SearchServicePagingTest {

    @BeforeClass
    public static void useExample() throws Exception {
        ExampleInstallation.use();
    }

    @Test
    public void askQuestionThenPageResults() throws Exception {
        SearchService searchService = new SearchServiceImpl();
        SearchInfo searchInfo = SearchRequestBuilder.createSearchInfo();
        // The search runs with no domain group.
        searchInfo.setDomainGroup(null);
        RequestInfoImpl ri = new RequestInfoImpl();
        ri.setSearchInfo(searchInfo);
        ri.setClientInfo(SearchRequestBuilder.createClientInfo());
        // The question is transaction 1, and the session id is a fresh UUID.
        ri.setTransactionId(1);
        ri.setSessionId(Execution.context().uuids().getUUID().toString());
        // The service methods take no request info, so it has to be on the execution context
        // before the first call.
        ArchExecution.context().setRequestInfo(ri);

        assertNotNull(searchService.initialScreen().value);

        GIML answer = searchService.askQuestion("rules", true);
        assertTrue(answer.value, answer.value.indexOf("<paraphrase>rules</paraphrase>") >= 0);
        assertNotNull(answer.session);

        // The answer's session is carried into the next request, so the paging request finds the
        // question; it also gets the next transaction id, 2.
        searchInfo.setSession(answer.session);
        ri.setTransactionId(2);
        // Pages the question by the transactionId the answer returned, not by the request's own
        // id.
        GIML page = searchService.pageResults(answer.transactionId, "ANSWER", PageDirectionEnum.currentResults, -1, -1);
        assertTrue(page.value, page.value.indexOf("<message type=\"response\">") >= 0);
        assertTrue(page.value, page.value.indexOf("transactionId=\"" + answer.transactionId + "\"") >= 0);
        assertEquals(-1, page.value.indexOf("QuestionNoLongerAvailable"));
    }
}

/*
 * Runs the search calls of one service client on a SearchServiceImpl. Each public method wraps its
 * service call in a SearchCall and hands it to run, which does the shared steps: it sets a fresh
 * transaction id on the client's RequestInfo, puts that RequestInfo into the ArchExecution
 * context, makes the call, and copies any session from a GIML result back into the RequestInfo for
 * the next call. The RequestInfo is state shared by every call of the client. The transaction
 * counter is shared by all instances in the VM.
 */
package com.renrevia.client.serviceclient.request;

import com.renrevia.client.serviceclient.IQServiceClient;
import com.renrevia.client.serviceclient.IQServiceClientException;
import com.renrevia.infra.ArchExecution;
import com.renrevia.search.RequestInfo;
import com.renrevia.search.SearchService;
import com.renrevia.search.impl.SearchServiceImpl;
import com.renrevia.search.util.GIML;
import com.renrevia.search.util.PageDirectionEnum;
import com.renrevia.util.ewr.ErrorTypeEnum;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The search calls of a service client. Each call gets a new transaction id, runs the search
 * service with the client's request info in the execution context, and keeps the session the
 * answer returns for the client's next call. A failure is added to the client's error/warning
 * response and thrown as IQServiceClientException.
 */
public class IQSearchRequest {
  /**
   * A static counter, so transaction ids are unique across all clients in the VM and start at 1.
   * AtomicInteger wraps to negative values past Integer.MAX_VALUE.
   */
  private static final AtomicInteger sTransactionIds = new AtomicInteger();

  private final IQServiceClient client;
  private final SearchService service = new SearchServiceImpl();

  public IQSearchRequest(IQServiceClient client) {
    this.client = client;
  }

  /**
   * Lets each public method pass only its own service call, while run applies the same context
   * setup, session update and error handling to all of them.
   */
  private interface SearchCall {
    Object call(SearchService service) throws Exception;
  }

  private Object run(String method, SearchCall call) throws IQServiceClientException {
    // Locks the client, the same monitor IQServiceClient's synchronized getters use. This keeps
    // two calls of one client from interleaving their transaction id, context and session changes
    // on the shared RequestInfo.
    synchronized (client) {
      RequestInfo ri = client.getRequestInfo();
      ri.setTransactionId(sTransactionIds.incrementAndGet());
      // The service methods take no request info argument, so it is handed over through the
      // execution context before the call.
      ArchExecution.assureContext().setRequestInfo(ri);
      try {
        Object result = call.call(service);
        // Only GIML results carry a session: highlightAnswer's String and clickThru's null skip
        // this. A null session or sessionId keeps the one already held.
        if (result instanceof GIML) {
          GIML giml = (GIML) result;
          if (giml.session != null) {
            ri.getSearchInfo().setSession(giml.session);
          }
          if (giml.sessionId != null) {
            ri.setSessionId(giml.sessionId);
          }
        }
        return result;
      } catch (Exception e) {
        client.getEWR().addError(ErrorTypeEnum.APPLICATION_VALIDATION, "SearchService." + method,
            String.valueOf(e), 6002);
        throw new IQServiceClientException("SearchService." + method + " failed: " + e, e);
      }
    }
  }

  public GIML initialScreen() throws IQServiceClientException {
    return (GIML) run("initialScreen", new SearchCall() {
      public Object call(SearchService s) throws Exception {
        return s.initialScreen();
      }
    });
  }

  public GIML askQuestion(final String question, final boolean startOver)
      throws IQServiceClientException {
    return (GIML) run("askQuestion", new SearchCall() {
      public Object call(SearchService s) throws Exception {
        return s.askQuestion(question, startOver);
      }
    });
  }

  public GIML navigate(final int priorTransactionId, final String facet, final boolean facetShowAll)
      throws IQServiceClientException {
    return (GIML) run("navigate", new SearchCall() {
      public Object call(SearchService s) throws Exception {
        return s.navigate(priorTransactionId, facet, facetShowAll);
      }
    });
  }

  public GIML pageResults(final int priorTransactionId, final String purposeName,
      final PageDirectionEnum pageDirection, final int newPageSize, final int pageNumber)
      throws IQServiceClientException {
    return (GIML) run("pageResults", new SearchCall() {
      public Object call(SearchService s) throws Exception {
        return s.pageResults(priorTransactionId, purposeName, pageDirection, newPageSize, pageNumber);
      }
    });
  }

  public String highlightAnswer(final int priorTransactionId, final int answerId,
      final String trackedURL, final int searchWithinDocId, final boolean isPDF,
      final boolean trackClickThru, final String highlightInfo) throws IQServiceClientException {
    return (String) run("highlightAnswer", new SearchCall() {
      public Object call(SearchService s) throws Exception {
        return s.highlightAnswer(priorTransactionId, answerId, trackedURL, searchWithinDocId, isPDF,
            trackClickThru, highlightInfo);
      }
    });
  }

  public GIML showSimilarAnswers(final int priorTransactionId, final int answerId,
      final String trackedURL, final String relatedIds) throws IQServiceClientException {
    // The service takes relatedIds before trackedURL, the reverse of this method's parameter
    // order.
    return (GIML) run("showSimilarAnswers", new SearchCall() {
      public Object call(SearchService s) throws Exception {
        return s.showSimilarAnswers(priorTransactionId, answerId, relatedIds, trackedURL);
      }
    });
  }

  public void clickThru(final int priorTransactionId, final int answerId, final String trackedURL,
      final int searchWithinDocId, final boolean isUnstructured) throws IQServiceClientException {
    // clickThru has no result, so the call returns null and run updates no session.
    run("clickThru", new SearchCall() {
      public Object call(SearchService s) throws Exception {
        s.clickThru(priorTransactionId, answerId, trackedURL, searchWithinDocId, isUnstructured);
        return null;
      }
    });
  }
}

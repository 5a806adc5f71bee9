/*
 * Serves a follow-up request on one answer from an earlier search: it highlights the answer, shows
 * similar answers, or redirects to the answer's URL while logging the click for analytics. The
 * handle method first finds the question entry and result state in the session's question history
 * and adds click details to the search event info. It then branches on the action code.
 * Unstructured answers run highlighting, similar-results and click-tracking steps that each build
 * a response node, while custom text answers run only click tracking. Every redirect goes through
 * buildRedirectPage, which strips the anchor and either adds a token for secure file paths or
 * URL-decodes the address.
 */
package com.renrevia.request;

import com.renrevia.analytics.event.message.SearchEventInfo;
import com.renrevia.analytics.event.message.SearchEventUtil;
import com.renrevia.analytics.util.AnalyticsUtil;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.log.LogWriter;
import com.renrevia.response.Element;
import com.renrevia.response.IUIConstants;
import com.renrevia.response.Result;
import com.renrevia.response.ResultList;
import com.renrevia.response.ResultState;
import com.renrevia.response.UnstructuredResult;
import com.renrevia.retrieve.index.ScoringResult;
import com.renrevia.util.URLUtil;
import com.renrevia.util.security.IMSecurityTokenHelper;
import com.renrevia.util.xml.Node;

import gnu.trove.TIntArrayList;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Keeps no per-request state in fields; everything a call needs lives in locals and in the
 * RequestContext passed to handle.
 */
public class AnswerActionHandler implements NamedHandler, ILogConstants, IConfigConstants, IUIConstants, INameConstants {
  /**
   * Looks up the UIConfig in the execution context's configuration; highlightHTML builds its own
   * Key with the same name "ui" instead of reusing this one.
   */
  private static final Key UI_CONFIG_KEY = new Key("ui");

  /**
   * Returns the same context it was given, after at most one call to setResponseNode; failures
   * surface as HandlerException with a message key such as NO_SUCH_TRANSACTION, NO_SUCH_ANSWER or
   * ANSWER_ACTION_ERROR.
   */
  @Override
  public RequestContext handle(RequestContext requestContext) throws HandlerException {
    // Start track highlight answer
    TIntArrayList highlightInfo = new TIntArrayList();
    // Set only when no cached unstructured result was found and the client sent highlight_info or
    // turl; it tells the highlighters to work from those client values instead of a cached result.
    boolean useAlternate = false;

    // The value "search_within" (any case) makes the lookup key the current transaction instead of
    // the prior one.
    String uiMode = requestContext.getParam("ui_mode");

    // Filled only on the unstructured path; the custom text path reassigns it from getTrackedURL.
    String trackedURL = "";
    String highlightInfoParam = "";

    // set priorTransactionId
    int transactionId = requestContext.getPriorTransactionId();

    // set referenceId to transactionId when it is intiated by search within
    if ("search_within".equalsIgnoreCase(uiMode)) {
      transactionId = requestContext.getTransactionId();
    }
    // referenceId = priorTransactionId
    int referenceId = transactionId;
    // Values below 1024 take the unstructured path, where bit 1 means HTML highlight, 2 PDF
    // highlight, 4 click tracking and 8 similar results; 1024 and above take the custom text path,
    // where only bit 4 is checked. For example, 5 sets bits 1 and 4: the highlight runs and the
    // tracking redirect is built, but the highlight node wins because tracking only fills a null
    // node.
    int actionCode = requestContext.getActionCode();
    // Stays 0 for search-within and linked-answer requests; only the plain case reads it from the
    // request.
    int answerId = 0;
    // Parsed only for linked answers and written to the log as the link checksum.
    long linkedAnswerId = 0;
    // Default is false; only set for linked answers
    boolean isClickLinked = false;

    LogWriter log = Execution.context().log();
    // verbose level is 3
    boolean isVerbose = log.severity() >= 3;

    // QuestionEntry object is cache result, rt and Question from user query
    // Get the Question from the QuestionHistory.
    QuestionHistory qh = requestContext.getQuestionHistory();
    // A null entry means the question is no longer in the history; the error branches below use
    // this to choose NO_SUCH_TRANSACTION over NO_SUCH_ANSWER.
    QuestionEntry qe = qh.getEntry(transactionId);
    ResultState rs = null;
    UIConfig uiConfig = null;
    String srKey = null;

    // by default track URL. If trackURL=no request parameter is passed then false.
    String trackURLParam = requestContext.getUserAgentRequestParameter("trackURL");
    // Tracking is off only when the parameter is exactly "no", case-sensitive, so "NO" keeps it
    // on. The flag only gates the analytics log event in trackClick; the redirect is built either
    // way.
    boolean trackURL = (trackURLParam == null || !trackURLParam.equals("no")) ? true
                                                                             : false;

    // Set isClickLinked value.
    // isClickLinked is related to Linked Answers feature in Unstrucuted Result
    // selection in CCA. True only if clicked through from CCA and the answer is
    // linked
    if ("CCAProcessAnswer".equalsIgnoreCase(requestContext.getType())) {
      // True only for request type CCAProcessAnswer with an isClickLinked attribute of "true" in
      // any case.
      isClickLinked = "true".equalsIgnoreCase((String) requestContext.get("isClickLinked")) ? true
                                                                                           : false;
    }

    // Get the priorTransactionId (may be first query in a search within)
    if (requestContext.isSearchWithin()) {
      // NO op for search within
      answerId = 0;
    } else if (isClickLinked) {
      // Linked Answers feature
      String tempAnswerId = (String) requestContext.get("AnswerId");

      try {
        // A null or non-numeric value throws here; the exception is logged at level 0 and rethrown
        // as BAD_ANSWER_ID carrying the raw value.
        linkedAnswerId = Long.parseLong(tempAnswerId);
      }
      catch (Exception ex) {
        log.event(0, "BAD_ANSWER_ID", ex);
        throw new HandlerException("BAD_ANSWER_ID", new Object[] {tempAnswerId}, ex);
      }

      srKey = (String) requestContext.get("CCASRKey");

      // The literal text "null" counts as missing, just like a real null.
      if (srKey == null || srKey.equals("null")) {
        throw new HandlerException("Can not get sr-key when click thru");
      }
    } else {
      answerId = requestContext.getAnswerId();
    }
    // With no entry the result state stays null and referenceId keeps the transaction id;
    // otherwise the entry's own reference id replaces it.
    if (qe == null) {
      rs = null;
    } else {
      rs = qe.getResultState();
      referenceId = qe.getReferenceId();
    }

    // A result of -1 is treated as no question found, and PRIOR_TRANSACTION_ID is then left unset.
    int highestQuestionId = AnalyticsUtil.findLatestOriginalQuestionId(qh);

    if (qe != null) {
      if (requestContext.getSearchEventInfo() != null) {
        SearchEventInfo searchEventInfo = requestContext.getSearchEventInfo();
        if (highestQuestionId != -1) {
          searchEventInfo.put("PRIOR_TRANSACTION_ID", highestQuestionId);
        }
        int globalPos = -1;
        // Converted from a zero-based to a one-based position, so an answer at index 2 is recorded
        // as position 3.
        globalPos = rs.getIdPos(answerId);
        searchEventInfo.put("CLICKTHRU_POSITION", globalPos + 1); // zero-index to one-index
        String questionText = qe.getQuestion();
        searchEventInfo.put("QUESTION_TEXT", questionText);
        searchEventInfo.put("QUESTION_TRANSACTION_ID", referenceId);
        searchEventInfo.put("QUERY_SOURCE", qe.getQuerySource());
        // Stores the same object back after filling in the question fields.
        requestContext.setSearchEventInfo(searchEventInfo);
      }
    }

    // handle content types according to code mask
    if ((actionCode) < 1024) {
      // handle when unstructured result
      UnstructuredResult ur = null;

      // The cache lookup is skipped for search-within and linked clicks, which leaves ur null;
      // those requests rely on client parameters or the search-within data.
      if (!requestContext.isSearchWithin() && !isClickLinked) {
        try {
          ur = ResultState.findUnstructuredResult(rs, answerId);
        }
        catch (RenreviaException ex) {
          throw new HandlerException("ERROR_GETTING_ANSWER", ex);
        }
      }

      // Both are read from the user agent's request parameters before the checks below decide
      // whether a missing cached result can be worked around.
      trackedURL = requestContext.getUserAgentRequestParameter("turl");
      highlightInfoParam = requestContext.getUserAgentRequestParameter("highlight_info");

      // With no cached result, a request that is not search-within goes on only if it has
      // highlight_info (checked first) or turl; otherwise it fails.
      if (ur == null && !requestContext.isSearchWithin()) {
        if (highlightInfoParam != null && highlightInfoParam.length() > 0) {
          // parse highlight info in http request parameter
          parseHighlightInfo(highlightInfoParam, highlightInfo);
          // instruct highlighting code to use alternate content identifiers
          useAlternate = true;
        } else if (trackedURL != null && trackedURL.length() > 0) {
          // the client gave a tracked URL for highlighting
          useAlternate = true;
        } else {
          // The entry is gone, so the whole transaction has expired rather than just this answer.
          if (qe == null) {
            throw new HandlerException("NO_SUCH_TRANSACTION", new Object[] {new Integer(transactionId)}, null,
                                       new ErrorResponse("QuestionNoLongerAvailable", ""));
          } else {
            throw new HandlerException("NO_SUCH_ANSWER", new Object[] {"Unstructured", new Integer(answerId)}, null,
                                       new ErrorResponse("AnswerNotFound", ""));
          }
        }
      }
      // Any Exception raised inside this block is rewrapped as ANSWER_ACTION_ERROR with the result
      // type, answer id and action code.
      try { // catch any unchecked exception for an otherwise valid request
        // Unstructured highlighting
        Node node = null;
        // Breaking out of this labelled block lets bit 2 take precedence: with actionCode 3 only
        // the PDF step runs, and bits 1 and 8 are skipped. Bit 4 is still handled after the block.
        customtext_if: {

          // 0x0002
          if ((actionCode & 2) != 0) {

            if (ur != null || useAlternate || requestContext.isSearchWithin()) {
              uiConfig = (UIConfig) Execution.context().config().get(UI_CONFIG_KEY);
              // When the user agent lacks PDF support, node stays null and the block is still
              // left, so HTML highlighting is not tried as a fallback.
              if (uiConfig.doesUserAgentSupportPDFHighlighting()) {
                node = highlightPDF(requestContext, rs, ur, useAlternate, highlightInfo, trackedURL);
              }
              break customtext_if;
            } else {
              if (qe == null) {
                throw new HandlerException("NO_SUCH_TRANSACTION", new Object[] {new Integer(transactionId)}, null,
                                           new ErrorResponse("QuestionNoLongerAvailable", ""));
              } else {
                throw new HandlerException("NO_SUCH_ANSWER", new Object[] {"Unstructured", new Integer(answerId)}, null,
                                           new ErrorResponse("AnswerNotFound", ""));
              }
            }
          }

          // 0x0001
          // HANDLE HIGHLIGHTING
          if ((actionCode & 1) != 0) {
            // Collects the request's cookies as CookieWrapper entries; the HTML highlighter may
            // update this set, and entries marked new are then sent back to the user agent.
            java.util.HashSet newCookies = new java.util.HashSet();

            // get user-agent browser cookies from request, or from
            // configured defaults
            java.util.Properties headers = requestContext.getUserAgentRequestHeaders();
            String cookies = null;

            // Uses the header first, otherwise the context value "user-agent.headers.cookie",
            // which is copied into the headers so the highlighter sees it too.
            if ((cookies = (String) headers.get("cookie")) == null) {
              cookies = (String) requestContext.get("user-agent.headers.cookie");

              if (cookies != null) {
                headers.put("cookie", cookies);
              }
            }

            // put cookies in a structure so they can be stored in individual
            // Set-Cookie headers
            if (cookies != null) {
              // Splits on ';' and then on '=', trimming each part: "a=1; b" gives ("a","1") and
              // ("b",""), and "c=x=y" keeps only "x" as the value of c.
              java.util.StringTokenizer tokenizer = new java.util.StringTokenizer(cookies, ";", false);

              while (tokenizer.hasMoreTokens()) {
                java.util.StringTokenizer cookieTokenizer = new java.util.StringTokenizer(tokenizer.nextToken(), "=", false);

                String sKey = cookieTokenizer.nextToken().trim();
                String sValue = "";

                if (cookieTokenizer.hasMoreTokens()) {
                  sValue = cookieTokenizer.nextToken().trim();
                }

                newCookies.add(new CookieWrapper(sKey, sValue, ""));
              }
            }

            // if structured or not found scrap, we have a problem
            if (ur != null || useAlternate || requestContext.isSearchWithin()) {
              // May change headers and newCookies in place, which is why the cookie loop below
              // reads the set only after this call.
              node = highlightHTML(requestContext, rs, ur, answerId, useAlternate, highlightInfo, trackedURL, headers, newCookies);

              Iterator itCookies = newCookies.iterator();

              while (itCookies.hasNext()) {
                CookieWrapper cookie = (CookieWrapper) itCookies.next();

                // if set-cookie for this key was not found add it to the
                // browser of the user agent
                if (cookie.isNew()) {
                  requestContext.addCookie(cookie);

                  if (isVerbose) {
                    log.event(3, "HTML_HIGHLIGHT_REQUEST_COOKIE", cookie);
                  }
                }
              }
            } else {
              if (qe == null) {
                throw new HandlerException("NO_SUCH_TRANSACTION", new Object[] {new Integer(transactionId)}, null,
                                           new ErrorResponse("QuestionNoLongerAvailable", ""));
              } else {
                throw new HandlerException("NO_SUCH_ANSWER", new Object[] {"Unstructured", new Integer(answerId)}, null,
                                           new ErrorResponse("AnswerNotFound", ""));
              }
            }
          }
          // if 0x0008. similar results for unstructured answer is showed
          else if ((actionCode & 8) != 0) {
            // The cap on shown similar answers and their ids both come from the request.
            int maxAnswers = requestContext.getMaxSimilarResults();
            int[] relatedIds = requestContext.getAnswerRelatedIds();

            // if structured or not found scrap, we have a problem
            if (ur != null || useAlternate) {
              // get other answers
              for (int i = 0; i < relatedIds.length; i++) {
                // Each related id is looked up in the same result state and attached to ur, so
                // showSimilarResults can read them from ur.
                UnstructuredResult similarAnswer = ResultState.findUnstructuredResult(rs, relatedIds[i]);

                // log quality info
                similarAnswer.logAnswerInfo(similarAnswer.getSectionName());

                // add similar answers
                ur.addRelatedResult(similarAnswer);
              }

              // Renders ur together with at most maxAnswers of its attached related results.
              node = showSimilarResults(requestContext, ur, maxAnswers);

              // add qh in requestContext for qh logging
              requestContext.addResponseNode(qh);

            } else {
              if (qe == null) {
                throw new HandlerException("NO_SUCH_TRANSACTION", new Object[] {new Integer(transactionId)}, null,
                                           new ErrorResponse("QuestionNoLongerAvailable", ""));
              } else {
                throw new HandlerException("NO_SUCH_ANSWER", new Object[] {"Unstructured", new Integer(answerId)}, null,
                                           new ErrorResponse("AnswerNotFound", ""));
              }
            }
          }
        }

        // Holds the tracking redirect; it replaces node only when highlighting produced nothing,
        // so a highlight response takes priority.
        Node tmp = null;

        // 0x0004 - Tracked URL
        if ((actionCode & 4) != 0) {
          // if structured or not found scrap, we have a problem
          if (ur != null) {
            // With bit 8 also set, the similar-results tracker is used; it logs regardless of
            // trackURL and passes no user agent to the redirect.
            if ((actionCode & 8) != 0) {
              // tracking similar results
              // similar result is tracked as a reference of related svr answer.
              tmp = trackSimilarResultsClick(referenceId, answerId, ur);
            } else {
              // log analytics url info - normal clickthru
              tmp = trackClick(referenceId, answerId, ur, trackURL, requestContext.getUserAgentRequestHeader("user-agent"));
            }

            // overrides highlighting response
            if (node == null && tmp != null) {
              node = tmp;
            }
          } else if (trackedURL != null && trackedURL.length() > 0) {
            // Track linked answer url for well formed api requests
            if (isClickLinked) {
              // Log the info of the linked answer clickthru
              // only when it is verbose mode (at 3)
              if (isVerbose) {
                // Only the log line is written, and tmp stays null, so this branch adds no
                // redirect.
                trackClickLinked(srKey, linkedAnswerId, trackedURL);
              }
            } else {
              // log analytics url info - normal clickthru
              tmp = trackClick(referenceId, answerId, "expired", "Unstructured", trackedURL, trackURL,
                               requestContext.getUserAgentRequestHeader("user-agent"));
            }
            // overrides highlighting response
            if (node == null && tmp != null) {
              node = tmp;
            }
          } else {
            // Unlike the earlier checks, this error carries referenceId; when an entry exists and
            // the request is search-within, nothing is thrown and no tracking happens.
            if (qe == null) {
              throw new HandlerException("NO_SUCH_TRANSACTION", new Object[] {new Integer(referenceId)}, null,
                                         new ErrorResponse("QuestionNoLongerAvailable", ""));
            } else if (!requestContext.isSearchWithin()) {
              // there might be no Question/ResultState, if the session token
              // timeout and the content generate from search within.
              throw new HandlerException("NO_SUCH_ANSWER", new Object[] {"Unstructured", new Integer(answerId)}, null,
                                         new ErrorResponse("AnswerNotFound", ""));
            }
          }
        }

        // override normal response with tracked URL response
        if (node != null) {
          // A null node leaves whatever response node the context already had.
          requestContext.setResponseNode(node);
        }

        // record the clicked answer for analytics
        if (ur != null) {
          if (requestContext.getSearchEventInfo() != null) {
            SearchEventInfo searchEventInfo = requestContext.getSearchEventInfo();
            // The analytics URL and text come from the cached result, so they are only recorded
            // when one was found.
            searchEventInfo.put("ANSWER_URL", ur.getURL());
            searchEventInfo.put("ANSWER_TEXT", SearchEventUtil.determineTextForAnalytics(ur));
            requestContext.setSearchEventInfo(searchEventInfo);
          }
        }
      }
      catch (Exception ex) {
        // The original exception is kept as the cause.
        Object[] errorArgs = {"Unstructured", new Integer(answerId), new Integer(actionCode)};
        throw new HandlerException("ANSWER_ACTION_ERROR", errorArgs, ex);
      }
    } else {
      // handle when custom text result

      Result ctr = null;

      // With no result state, ctr stays null; the tracked URL still allows a redirect.
      if (rs != null) {
        try {
          ctr = rs.getResult(answerId);
        }
        catch (RenreviaException ex) {
          throw new HandlerException("ERROR_GETTING_ANSWER", ex);
        }
      }

      // get tracked url parameter from request map
      trackedURL = requestContext.getTrackedURL();

      // checked for tracked URL first (even if not tracking URL, don't do
      // action)
      if (trackedURL == null || (trackedURL = trackedURL.trim()).length() == 0) {
        // The tracked URL is required and checked after trimming before the action code, so a
        // custom text request without one fails even when bit 4 is not set.
        Object[] errorArgs = {"CustomText", new Integer(answerId)};
        throw new HandlerException("NO_TRACKED_URL", errorArgs);
      }

      try {
        Node node = null;
        Node tmp = null;

        if ((actionCode & 4) != 0) {
          // need to decode URL for direct links
          trackedURL = java.net.URLDecoder.decode(trackedURL, "UTF-8");

          // log analytics url info
          tmp = trackClick(referenceId, answerId, ctr, trackedURL, trackURL, requestContext.getUserAgentRequestHeader("user-agent"));

          // override highlighting response (this is first action handled for
          // custom text)
          if (node == null) {
            // Nothing set node before this point, so it always takes the tracking result here.
            node = tmp;
          }
        }

        if (node != null) {
          requestContext.setResponseNode(node);
        }

        // record the clicked answer for analytics
        if (ctr != null) {
          if (requestContext.getSearchEventInfo() != null) {
            SearchEventInfo searchEventInfo = requestContext.getSearchEventInfo();
            // Records the decoded URL when bit 4 was set, otherwise the trimmed raw value.
            searchEventInfo.put("ANSWER_URL", trackedURL);
            searchEventInfo.put("ANSWER_TEXT", SearchEventUtil.determineTextForAnalytics(ctr));
            requestContext.setSearchEventInfo(searchEventInfo);
          }
        }
      }
      catch (Exception ex) {
        Object[] errorArgs = {"CustomText", new Integer(answerId), new Integer(actionCode), trackedURL};
        throw new HandlerException("ANSWER_ACTION_ERROR", errorArgs);
      }
    }

    return requestContext;
  }

  /**
   * Produces highlight XML from one of three sources: client highlight indices, every result of
   * the search-within document, or the single cached result. It returns the XML as UTF-8 text/xml
   * pass-through content. With useAlternate set but no indices (the turl-only case), the XML stays
   * empty.
   */
  protected Node highlightPDF(RequestContext requestContext, ResultState rs, UnstructuredResult ur, boolean useAlternate, TIntArrayList highlightInfo,
                              String trackedURL) {
    String highlightXML = "";
    if (useAlternate) {
      // use alternate content identifiers
      if (highlightInfo.size() > 0) {
        highlightXML = PDFHighlighter.highlight(highlightInfo);
      }
    } else if (requestContext.isSearchWithin()) {
      // if ok for search within - do highlighting
      List purposes = rs.getPurposes();
      List scoringResults = new ArrayList();
      List results = new ArrayList();

      // limit search within by the document id based on the element name
      int searchWithinDoc = requestContext.getSearchWithinDocument();
      ResultList resultList = null;

      // Scans every purpose's result list; entries whose original data is a ScoringResult are
      // treated as unstructured results, and an exception on one entry skips only that entry.
      for (int i = 0; i < purposes.size(); i++) {
        resultList = rs.getResultList((String) purposes.get(i));
        if (resultList != null && resultList.size() > 0) {
          for (int j = 0; j < resultList.size(); j++) {
            try {
              Object o = resultList.getOriginalData(j);
              if (o instanceof com.renrevia.retrieve.index.ScoringResult) {
                ur = (UnstructuredResult) resultList.getResult(j);
                if (ur.getDocumentID() == searchWithinDoc) {
                  results.add(ur);
                  scoringResults.add(o);
                }
              }
            }
            catch (Exception ex) {
            }
          }
        }
      }
      highlightXML = PDFHighlighter.highlight(results);
    }
    else {
      highlightXML = PDFHighlighter.highlight(ur);
    }

    LogWriter log = Execution.context().log();

    // The full XML is logged only at severity 3 or above.
    if (log.severity() >= 3) {
      log.event(3, "DEBUG_MESSAGE", "PDF highlight info:\n" + highlightXML);
    }
    return (new HttpPassThrough(highlightXML, "text/xml", "UTF-8"));
  }

  /**
   * Builds a highlighted HTML page as text/html pass-through content in the answer's language and
   * charset. Any failure instead redirects to the answer URL plus anchor, or yields null when
   * there is no answer. A missing UI config is logged and also yields null.
   */
  protected Node highlightHTML(RequestContext requestContext, ResultState rs, UnstructuredResult ur, int answerId, boolean useAlternate,
                               TIntArrayList highlightInfo, String trackedURL, java.util.Properties httpProperties, java.util.Set newCookies) {
    HTMLHighlighter hh = new HTMLHighlighter();
    Node highlightNode = null;
    LogWriter log = Execution.context().log();

    // if structured highlight
    try {
      // get UIConfig to get hilight config
      UIConfig uiConf = (UIConfig) Execution.context().config().get(new com.renrevia.config.Key("ui"));

      if (uiConf != null) {
        String charset = "";
        String lang = "";

        HTMLHighlightConfig config = uiConf.getHTMLConfig();

        // append the configured cookies
        String newcookies = config.getCookieString();
        if (newcookies != null) {
          String oldcookies = null;
          if ((oldcookies = ((String) httpProperties.get("cookie"))) != null) {
            httpProperties.put("cookie", oldcookies + newcookies);
          } else {
            httpProperties.put("cookie", newcookies);
          }
        }
        String highlightHTML = "";

        // The client path uses the indices when present, otherwise only the tracked URL.
        if (useAlternate) {
          if (highlightInfo.size() > 0) {
            highlightHTML = hh.highlight(requestContext, highlightInfo, trackedURL, httpProperties, config, newCookies);
          } else {
            highlightHTML = hh.highlight(requestContext, trackedURL, httpProperties, config, newCookies);
          }
        }
        // If search within enable
        else if (requestContext.isSearchWithin()) {
          List scoringResults = new ArrayList();
          List results = new ArrayList();

          // limit search within by the document id based on the element name
          int searchWithinDoc = requestContext.getSearchWithinDocument();

          // Without a result state both lists stay empty and highlighting runs on the backup URL
          // alone.
          if (rs != null) {
            ResultList resultList = null;
            List purposes = rs.getPurposes();
            for (int i = 0; i < purposes.size(); i++) {
              resultList = rs.getResultList((String) purposes.get(i));
              if (resultList != null && resultList.size() > 0) {
                for (int j = 0; j < resultList.size(); j++) {
                  try {
                    Object o = resultList.getOriginalData(j);
                    if (o instanceof com.renrevia.retrieve.index.ScoringResult) {
                      // ur is reassigned for every ScoringResult entry scanned, matched or not, so
                      // afterwards it holds the last such entry, and that entry supplies the
                      // charset and language below. With none, ur keeps its passed value, which
                      // handle leaves null for search-within.
                      ur = (UnstructuredResult) resultList.getResult(j);
                      if (ur.getDocumentID() == searchWithinDoc) {
                        scoringResults.add(o);
                        results.add(resultList.getResult(j));
                      }
                    }
                  }
                  catch (Exception ex) {
                  }
                }
              }
            }
          }

          try {
            // Use the search within document url, else the tracked url
            String location = (String) requestContext.get("SearchWithinDocUrl");
            URL backupURL = null;
            if (location != null && location.length() > 0) {
              backupURL = new URL(URLUtil.decodeURLQuery(location));
            } else {
              backupURL = new URL(trackedURL);
            }
            highlightHTML = hh.highlight(requestContext, scoringResults, results, httpProperties, config, newCookies, backupURL,
                                         (String) requestContext.get("SearchWithinDocEncoding"));
          }
          catch (Exception ex) {
            log.event(0, "HTML_HIGHLIGHT_ERROR", ur, ex);
            // On failure it redirects to the raw SearchWithinDocUrl attribute.
            return buildRedirectPage((String) requestContext.get("SearchWithinDocUrl"), requestContext.getUserAgentRequestHeader("user-agent"));
          }
        } else {
          // Highlight the result from the local cache -
          ScoringResult scoringResult = (ScoringResult) rs.getOriginalData(answerId);
          highlightHTML = hh.highlight(requestContext, scoringResult, ur, httpProperties, config, newCookies);
        }

        // Charset and language come from the answer when there is one; otherwise they come from
        // SearchWithinDocEncoding with the language fixed to "en-US".
        if (ur != null) {
          // charset and language for return html page
          charset = ur.getCharacterEncoding().getName();
          lang = ur.getLanguage().getName();
        } else {
          // Used in search within
          charset = (String) requestContext.get("SearchWithinDocEncoding");
          lang = "en-US";
        }

        // Returning null lets handle fall back to a tracking redirect when bit 4 is set.
        if (highlightHTML == null) {
          return null;
        }
        // if structured highlight return http page
        highlightNode = new HttpPassThrough(highlightHTML, "text/html", lang, charset);
      }
      else {
        log.event(0, "HTML_HIGHLIGHT_NO_UI_CONFIG_ERROR", ur, null);
      }
    }
    // highlight the structured result and other exception from highlightHTML,
    // if fail redirect to the answer URL and anchor
    catch (Exception ex) {
      // HTMLUnsupportedEncodingException skips the error log but still leads to the redirect
      // below.
      if (!(ex instanceof HTMLUnsupportedEncodingException)) {
        log.event(0, "HTML_HIGHLIGHT_ERROR", ur, ex);
      }
      // redirect to the answer url when highlighting fails
      if (ur != null) {
        String url = ur.getURL();
        String anchor = ur.getAnchor();
        // if valid anchor provided, add to anchor to redirector
        if (anchor != null && anchor.length() > 0) {
          url = url + "#" + anchor;
        }
        highlightNode = buildRedirectPage(url, requestContext.getUserAgentRequestHeader("user-agent"));
      }
    }
    return highlightNode;
  }

  /**
   * Logs the click at severity 2 or above whatever the trackURL flag is, then redirects to the
   * answer URL with its anchor, passing no user agent.
   */
  protected Node trackSimilarResultsClick(int referenceId, int answerId, UnstructuredResult ur) {
    Session s = SessionAccess.get();
    LogWriter log = Execution.context().log();
    if (log.severity() >= 2) {
      log.event(2, "ANALYTICS_TRACK_SIMILAR_RESULTS_URL", new Object[] {s.getSessionId(), new Integer(referenceId),
                                                            new Integer(answerId), ur.getURL(), ur.getAnchor()});
    }
    String url = ur.getURL();
    String anchor = ur.getAnchor();

    // if valid anchor provided, add to anchor to redirector
    if (anchor != null && anchor.length() > 0) {
      url = url + "#" + anchor;
    }

    if (log.severity() >= 4) {
      log.event(4, "DEBUG_MESSAGE", "DEBUG1: REDIRECT URL=" + url);
    }

    return (buildRedirectPage(url, null));
  }

  /**
   * Writes one level-3 event with the URL, link checksum and case key; the caller calls this only
   * in verbose mode.
   */
  protected void trackClickLinked(String srKey, long linkedAnswerId, String trackedURL) {
    LogWriter log = Execution.context().log();

    log.event(3, "CLICKED_THRU", "Linked Answer with URL " + trackedURL + " is clicked through" +
              " The link checksum is " + linkedAnswerId + " The CCA case key is " + srKey);
  }

  /**
   * Used when no cached result exists: it logs the caller-supplied section and type with an empty
   * anchor when severity is at least 2 and tracking is on, then redirects to the given URL.
   */
  protected Node trackClick(int referenceId, int answerId, String sectionName, String resultType, String fullURL, boolean trackURL, String userAgent) {
    Session s = SessionAccess.get();
    LogWriter log = Execution.context().log();
    if (log.severity() >= 2 && trackURL) {
      log.event(2, "ANALYTICS_TRACK_URL", new Object[] {s.getSessionId(), new Integer(referenceId), resultType,
                                                           new Integer(answerId), sectionName, fullURL, ""});
    }

    return (buildRedirectPage(fullURL, userAgent));
  }

  /**
   * Logs the cached answer's type, section, URL and anchor under the same conditions, and
   * redirects to the answer URL without the anchor.
   */
  protected Node trackClick(int referenceId, int answerId, UnstructuredResult ur, boolean trackURL, String userAgent) {
    Session s = SessionAccess.get();
    LogWriter log = Execution.context().log();
    String url = ur.getURL();
    if (log.severity() >= 2 && trackURL) {
      log.event(2, "ANALYTICS_TRACK_URL", new Object[] {s.getSessionId(), new Integer(referenceId), ur.getResultType(),
                                                           new Integer(answerId), ur.getSectionName(), url, ur.getAnchor()});
    }

    return (buildRedirectPage(url, userAgent));
  }

  /**
   * Logs the custom text result's type and section with the given URL and an empty anchor, then
   * redirects to that URL.
   */
  protected Node trackClick(int referenceId, int answerId, Result ctr, String url, boolean trackURL, String userAgent) {
    Session s = SessionAccess.get();
    LogWriter log = Execution.context().log();
    if (log.severity() >= 2 && trackURL) {
      log.event(2, "ANALYTICS_TRACK_URL", new Object[] {s.getSessionId(), new Integer(referenceId), ctr.getResultType(),
                                                           new Integer(answerId), ctr.getSectionName(), url, ""});
    }

    return (buildRedirectPage(url, userAgent));
  }

  /**
   * Builds a "responses" element of type "response" holding a "primaryAnswer" element that wraps
   * ur's GIML, and a "purpose" element with score and name attributes that holds up to maxCount
   * related results. A maxCount of zero or less gives an empty purpose. Any exception returns
   * ErrorResponse InfoNoLongerAvailable.
   */
  protected Node showSimilarResults(RequestContext requestContext, UnstructuredResult ur, int maxCount) {
    Node highlightNode = null;

    try {
      // Gives responses structure with primary response in separate section.
      // by making two-level GIML structure
      Element answerElement = ur.generateGIML(requestContext);
      // two-level GIML structure
      com.renrevia.response.Element primaryAnswerSection =
      new com.renrevia.response.Element("primaryAnswer", null,
                                       com.renrevia.response.Element.getSingleList(answerElement));
      List relatedElements = new ArrayList();
      com.renrevia.response.Element answerSection = null;
      int count = 0;
      Result result = null;

      // add similar answers
      List relatedResults = ur.getRelatedResults();
      if (relatedResults != null) {
        Iterator it = relatedResults.iterator();
        while (it.hasNext() && count < maxCount) {
          result = (Result) it.next();

          // result is in one-level GIML structure
          relatedElements.add(result.generateGIML(requestContext));
          count++;
        }
      }

      // Sized for the two attributes put into it below.
      HashMap purposeAttrs = new HashMap(3, 1.0f);

      purposeAttrs.put("score", "" + ur.getScore());
      // section name is not really needed for non-native sections but left in
      // anyway
      purposeAttrs.put("name", ur.getSectionName());

      answerSection = new com.renrevia.response.Element("purpose", purposeAttrs, relatedElements);

      List responseNodes = new ArrayList();
      responseNodes.add(primaryAnswerSection);
      responseNodes.add(answerSection);

      HashMap typeMap = new HashMap();
      typeMap.put("type", "response");
      highlightNode = new com.renrevia.response.Element("responses", typeMap, responseNodes);
    }
    catch (Exception ex) {
      highlightNode = new ErrorResponse("InfoNoLongerAvailable", "");
    }

    return (highlightNode);
  }

  protected Node buildRedirectPage(String url, String userAgent) {
    StringBuffer buffer = new StringBuffer();
    String fileName = null;
    String efileName = null;
    int fileIndex = -1;
    URL tempUrl = null;
    // Only perform to get rid of anchor
    int anchorIndex = url.indexOf("#");
    // If # exists at given URL, remove # and following string
    if (anchorIndex > -1) {
      url = url.substring(0, anchorIndex);
    }

    // Extract filename from url string
    try {
      // A malformed URL is only logged at level 1; processing goes on with the string as is.
      tempUrl = new URL(url);
      fileName = tempUrl.getFile();
      fileIndex = url.indexOf(fileName);
    }
    catch (MalformedURLException e) {
      Execution.context().log().event(1, "DEBUG_MESSAGE", e);
    }

    LogWriter log = Execution.context().log();

    if (log.severity() >= 2) {
      log.event(2, "DEBUG_MESSAGE", "Constructing redirect URL, before decode url: " + url);
    }

    //  Pass in content server host name
    if (url.toString().indexOf("%2F%7Esecure%2F") > -1) {
      url = addEncodedFileAttachtoken(url, IMSecurityTokenHelper.getHostNameFromUrl(url), userAgent);
    } else if (url.toString().indexOf("/~secure/") > -1) {
      url = addFileAttachtoken(url, IMSecurityTokenHelper.getHostNameFromUrl(url), userAgent);
    } else {
      try {
        // Decoding UTF-8 also turns '+' into a space.
        url = URLDecoder.decode(url, "UTF-8");
      }
      catch (UnsupportedEncodingException e) {
        Execution.context().log().event(1, "UnsupportedEncodingException attempting to decode strings ", e);
      }
    }
    if (log.severity() >= 2) {
      log.event(2, "DEBUG_MESSAGE", "Building redirect to url: " + url);
    }
    return (new Redirect(url));
  }

  private String addEncodedFileAttachtoken(String url, String host, String userAgent) {
    String fileName = "";
    if (url.indexOf("#") > -1) {
      fileName = url.substring(url.indexOf("%2F%7Esecure%2F") + 15, url.indexOf("#"));
    } else {
      fileName = url.substring(url.indexOf("%2F%7Esecure%2F") + 15, url.length());
    }
    try {
      url = URLDecoder.decode(url, "UTF-8");
    }
    catch (UnsupportedEncodingException e) {
      Execution.context().log().event(1, "UnsupportedEncodingException attempting to decode strings ", e);
    }
    try {
      url = url + "?" + "token=" + IMSecurityTokenHelper.createToken(fileName, host, userAgent);
    }
    catch (UnknownHostException e) {
      Execution.context().log().event(2, "INFO_MESSAGE", "UnknownHostException when attempting to get IP Address of host: " + url);
    }
    if (Execution.context().log().shouldLog(4)) {
      Execution.context().log().event(4, "New encoded URL to secure file attachment with token: ", url.toString());
    }
    return url;
  }

  private String addFileAttachtoken(String url, String host, String userAgent) {
    String fileName = "";
    if (url.indexOf("#") > -1) {
      fileName = url.substring(url.indexOf("/~secure/") + 9, url.indexOf("#"));
    } else {
      fileName = url.substring(url.indexOf("/~secure/") + 9, url.length());
    }
    try {
      url = URLDecoder.decode(url, "UTF-8");
    }
    catch (UnsupportedEncodingException e) {
      Execution.context().log().event(1, "UnsupportedEncodingException attempting to decode strings ", e);
    }

    try {
      url = url + "?" + "token=" + IMSecurityTokenHelper.createToken(fileName, host, userAgent);
    }
    catch (UnknownHostException e) {
      Execution.context().log().event(2, "INFO_MESSAGE", "UnknownHostException when attempting to get IP Address of host: " + url);
    }
    if (Execution.context().log().shouldLog(4)) {
      Execution.context().log().event(4, "New URL to secure file attachment with token: ", url.toString());
    }
    return url;
  }

  /**
   * Reads a comma list of a document id followed by begin,end pairs into highlightInfo:
   * "7,10,20,30,40" adds all five values, while "7,10,20,30" has an even count and adds nothing. A
   * single "7" adds just the id.
   */
  private void parseHighlightInfo(String highlightInfoParam, TIntArrayList highlightInfo) {
    StringTokenizer tokenizer = new StringTokenizer(highlightInfoParam, ",");

    try {
      // exit if not odd # of tokens
      if (tokenizer.countTokens() > 1 && tokenizer.countTokens() % 2 != 1) {
        return;
      }

      // parse document number
      String tmp = tokenizer.nextToken();
      int docid = Integer.valueOf(tmp).intValue();

      // start next array
      highlightInfo.add(docid);

      // parse remaining highlight indices
      while (tokenizer.hasMoreTokens()) {
        tmp = tokenizer.nextToken();
        int begin = Integer.valueOf(tmp).intValue();

        // add start position
        highlightInfo.add(begin);

        tmp = tokenizer.nextToken();

        int end = Integer.valueOf(tmp).intValue();

        // add end position
        highlightInfo.add(end);
      }
    }
    catch (NumberFormatException ex) {
      // Clearing removes values already added, so bad input leaves an empty list; the caller still
      // sets useAlternate, and HTML highlighting then uses its tracked-URL-only form.
      highlightInfo.clear();
      return;
    }
  }

  /**
   * Fixed handler name reported to the handler framework.
   */
  @Override
  public String getHandlerName() {
    return "Answer Action";
  }
}

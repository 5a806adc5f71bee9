/*
 * Turns a request's search results into the response message. handle calls buildResponseNode,
 * which groups the results into sections by section name and sorts each section by descending
 * score. It then turns the top result of a jump-to-page section into a redirect, logs each
 * distinct answer, records the answer count and asks Element to build the message from the section
 * map. A null context or a null result list leaves the context's response node unset by this
 * class. Any exception while building is rethrown as a HandlerException carrying
 * MSGID_RESULTS_HANDLER, and gensym hands out prefixed names from a static counter.
 */
package com.renrevia.response;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.content.DocumentType;
import com.renrevia.infra.Execution;
import com.renrevia.infra.requestprocessor.IRequestNames;
import com.renrevia.infra.requestprocessor.RPLogEvents;
import com.renrevia.request.HandlerException;
import com.renrevia.request.NamedHandler;
import com.renrevia.request.Redirect;
import com.renrevia.request.Request;
import com.renrevia.request.RequestContext;
import com.renrevia.util.StringArrayList;
import com.renrevia.util.StringList;
import com.renrevia.util.i18n.Language;

import gnu.trove.TIntHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ResponseHandler implements NamedHandler, com.renrevia.log.ILogConstants, IRequestNames, IConfigConstants {

  static {
    new String("$Id: ResponseHandler.java 42649 2012-06-18 16:26:55Z developer@scm.example $");
  }

  /**
   * Message id attached to the HandlerException that handle throws when building the response
   * fails.
   */
  public static final String MSGID_RESULTS_HANDLER = "RESPONSE_HANDLER";

  /**
   * Section name, compared after trimming and upper-casing, whose top-scoring result becomes a
   * redirect.
   */
  private static final String PAGE_WARP_PURPOSE = "JUMP_TO_PAGE";

  /**
   * Counter that gensym reads and then increments; it is shared by all callers for the life of the
   * class.
   */
  private static int _lastObjectID = 0;

  /**
   * Builds the response message element from the search results of the request.
   */
  public static Element buildResponseNode(RequestContext rc) throws Exception {

    // No search results means no message at all, and handle treats the null return as nothing to
    // set.
    List resultList = rc.getSearchResults();
    if (resultList == null)
      return null;

    Map resultMap = partitionResultsIntoSections(resultList);

    // Putting sorted lists back while iterating the key set is allowed because each put replaces
    // the value of a key already present, so the key set never changes.
    Iterator keys = resultMap.keySet().iterator();

    int totalAnswers = 0;
    while (keys.hasNext()) {
      String key = (String) keys.next();
      List l = (List) resultMap.get(key);
      // Sorting happens in place and before the page-warp check, so l.get(0) below is the
      // highest-scoring result of the section.
      l = sortResults(l);
      resultMap.put(key, l);

      // The map keeps the original key and only this local copy is normalised, so a section named
      // " jump_to_page " still triggers the redirect.
      key = key.trim().toUpperCase();
      if (l.size() > 0) {

        // Check for page-warp redirect.
        if (key.equals(PAGE_WARP_PURPOSE)) {
          // Only the top-scoring result is used; a result of any type other than the two below
          // leaves the response node untouched.
          Object obj = l.get(0);

          if (obj instanceof CustomTextResult) {
            Execution.context().log().event(4, "DEBUG_MESSAGE", "DEBUG: creating page warp redirect to: " + ((CustomTextResult) obj).getURL());
            rc.setResponseNode(new Redirect(((CustomTextResult) obj).getURL(), "PageWarp"));
          } else if (obj instanceof UnstructuredResult) {
            rc.setResponseNode(new Redirect(((UnstructuredResult) obj).getURL()));
          }
        }

        // Ids already seen in this section, including ids of related results, so each answer is
        // counted and logged once; if a result with id 5 lists a related result with id 7, a later
        // result with id 7 in the same section is neither counted nor logged.
        TIntHashSet hasIds = new TIntHashSet();
        totalAnswers = 0;
        for (int pos = 0; pos < l.size(); pos++) {
          Result r = (Result) l.get(pos);
          if (!hasIds.contains(r.getId())) {
            totalAnswers++;
            hasIds.add(r.getId());
            r.logAnswerInfo(key);

            List relatedResults = r.getRelatedResults();
            if ((relatedResults != null) && (relatedResults.size() > 0)) {
              for (int relatedPos = 0; relatedPos < relatedResults.size(); relatedPos++) {
                Result relatedResult = (Result) relatedResults.get(relatedPos);
                if (!hasIds.contains(relatedResult.getId())) {
                  hasIds.add(relatedResult.getId());
                }
              }
            }
          }
        }
      }
    }
    RPLogEvents.recordRuntimeResponseDisplayed(rc.getQuestion(), totalAnswers);
    // Element builds the message from the whole map, so every section, the page-warp one included,
    // is passed on in sorted order.
    return Element.createMessage(rc, resultMap);
  }

  /**
   * Creates the response XML.
   */
  public RequestContext handle(RequestContext rc) throws HandlerException {
    // A null context is handed straight back rather than treated as an error.
    if (rc == null)
      return rc;

    try {

      // add stage data to the message
      Element msgData;
      msgData = buildResponseNode(rc);
      // When there were no search results, any response node already on the context is left as it
      // was.
      if (msgData != null)
        rc.setResponseNode(msgData);
    }
    catch (Exception e) {
      // Any exception from building, logging or Element is wrapped with MSGID_RESULTS_HANDLER, so
      // callers see one exception type.
      throw new HandlerException(MSGID_RESULTS_HANDLER, e);
    }
    return rc;
  }

  /**
   * Partitions the results into a map keyed by purpose and valued by a list of results that map that section
   * 
   * @return A map of all results keyed by their section name (purpose)
   */
  protected static Map partitionResultsIntoSections(List resultList) {
    // Hashtable rejects null keys, so a result whose section name is null makes this throw
    // NullPointerException. Results keep their input order inside each section, but the order of
    // sections in the map is unspecified.
    Map resultMap = new Hashtable();

    for (Iterator iter = resultList.iterator(); iter.hasNext();) {
      Result result = (Result) iter.next();

      final String sectionName = result.getSectionName();
      List resultsInSection = (List) resultMap.get(sectionName);
      if (resultsInSection == null) {
        resultsInSection = new ArrayList();
        resultMap.put(sectionName, resultsInSection);
      }

      resultsInSection.add(result);
    }

    return resultMap;
  }

  /**
   * Sort the results in the list descending order by score.
   */
  protected static List sortResults(List l) {
    if (l != null) {
      // Collections.sort is stable, so equal scores keep their input order; scores 1.0, 3.0, 2.0,
      // 3.0 become 3.0, 3.0, 2.0, 1.0 with the two 3.0 results in their original relative order.
      Collections.sort(l, new Comparator() {
        public int compare(Object o1, Object o2) {
          Result r1 = (Result) o1;
          Result r2 = (Result) o2;

          double s1 = r1.getScore();
          double s2 = r2.getScore();

          // Returning 1 when the second score is higher puts higher scores first.
          if (s2 > s1)
            return 1;
          else if (s1 > s2)
            return -1;
          else
            return 0;
        }

        public boolean equals(Object o1) {
          return super.equals(o1);
        }
      });
    }
    return l;
  }

  /**
   * Uses the prefix "value", so if no other gensym call came first, the first call returns
   * "value0".
   */
  public static String gensym() {
    return gensym("value");
  }

  public static String gensym(String prefix) {
    // The post-increment appends the current counter before advancing it: with the counter at 3,
    // gensym("x") returns "x3" and leaves the counter at 4.
    return prefix + _lastObjectID++;
  }

  /**
   * Prints two messages built by Element: one from an empty context with no sections, then one
   * from three hand-made results partitioned into sections.
   */
  public static void main(String[] args) {
    RequestContext rc = new RequestContext(new Request());
    new ResponseHandler();
    Element data = Element.createMessage(rc, null);
    System.out.println(data.toString());

    List snippets = new ArrayList();
    StringList snames = new StringArrayList();
    snames.add("context");
    snames.add("elvis");
    Snippet s;
    s = new Snippet(snames, -1.0, "this is my first context");
    snippets.add(s);

    snames = new StringArrayList();
    snames.add("answer");
    s = new Snippet(snames, 100.0, "ANSWER");
    snippets.add(s);

    s = new Snippet(null, -1.0, "this is my last context");
    snippets.add(s);

    List results = new ArrayList();

    List titles = new ArrayList();
    titles.add("my title");
    UnstructuredResult result;
    result = new LegacyUnstructuredResult(null, titles, "my url", null, 3.1415, snippets, new ArrayList(), DocumentType.UNKNOWN, Language.EN_US(), CharacterEncoding.UTF_8(), 0);
    results.add(result);

    GlossaryResult gloss = new GlossaryResult("term", "this is the definiton of term");
    results.add(gloss);

    CustomTextResult custtext = new CustomTextResult("this is custom text", "this is a title", "link", (String) null);
    results.add(custtext);
    // Setting the section name after adding still takes effect because partitioning happens later
    // and reads the name from the object.
    custtext.setSectionName("dialog");

    Map sections = ResponseHandler.partitionResultsIntoSections(results);
    data = Element.createMessage(rc, sections);
    System.out.println(data.toString());

  }

  public String getHandlerName() {
    return "Response";
  }
}

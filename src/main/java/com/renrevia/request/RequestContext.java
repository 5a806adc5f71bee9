package com.renrevia.request;

import com.renrevia.analysis.followup.FollowupSentenceInformation;
import com.renrevia.analytics.event.message.SearchEventInfo;
import com.renrevia.analytics.util.AnalyticsUtil;
import com.renrevia.content.CollectionDomainListHelper;
import com.renrevia.content.ContentSourceType;
import com.renrevia.evaluator.Action;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.infra.RenreviaSecurityException;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.infra.session.SessionException;
import com.renrevia.log.Log;
import com.renrevia.navigate.impl.NavigationHistory;
import com.renrevia.nlp.Sentence;
import com.renrevia.retrieve.index.RelativeWeights;
import com.renrevia.retrieve.index.ScopeWeights;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.xml.BinaryNode;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeDecodingException;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * Container class for all information associated with a request for service.
 * 
 */
public class RequestContext implements INameConstants, com.renrevia.log.ILogConstants
{

  private Request      request;

  private Map          map          = new HashMap();
  private SearchEventInfo m_searchEventInfo = new SearchEventInfo();

  private boolean      isRestart    = false;

  private String       domainList   = null;

  // Mandatory parameter names
  public final static String QUESTION             = "Question";
  private final static String QUESTION_TYPE       = "QuestionType";

  private final static String LARGE_QUESTION_P    = "LargeQuestionp";
  private final static String ORIGINAL_QUESTION   = "OriginalQuestion";
  private final static String RESTART_COUNT       = "RestartCount";
  private final static String RESPONSE_OBJECTS    = "ResponseObjects";
  private final static String RESPONSE_NODES      = "ResponseNodes";
  private final static String SENTENCE            = "Sentence";
  private final static String ACTIONS             = "Actions";
  private final static String RESTRICT_COLLECTION = "RestrictCollections";
  private final static String RESTRICT_ATTRIBUTE  = "RestrictAttributes";
  private final static String RESTRICT_FACET      = "RestrictFacets";
  private final static String RELATIVEWEIGHTS     = "RelativeWeights";
  private final static String SCOPEWEIGHTS        = "ScopeWeights";
  private final static String SEARCHRESULTS       = "SearchResults";
  private final static String LANGUAGE            = "Language";

  private final static String PURPOSE_NAVIGATION  = "NavigationPurpose";

  private final static String PURPOSE_ATTRIBUTES  = "PurposeAttributes";

  private final static String DEFERRED_ACTIONS    = "deferredActions";

  private final static String DEFERRED_EVALUATION_P      = "deferredEvaluationp";
  private final static String REDO_MORERESULTS_HANDLERP  = "redoMoreResultsHandlerp";

  /**
   * User group that should be returned in search results based on security constraints.
   */
  public final static String IM_RESTRICT_USER_GROUP = "IM.Restrict.UserGroup";

  /**
   * Editor group that should be returned in search results based on security constraints.
   */
  public final static String IM_RESTRICT_EDITOR_GROUP = "IM.Restrict.EditorGroup";

  /**
   * Channel that should be returned in search results based on security constraints.
   */
  public final static String IM_RESTRICT_CHANNEL = "IM.Restrict.Channel";

  /**
   * View that should be returned in search results based on security constraints.
   */
  public final static String IM_RESTRICT_VIEW = "IM.Restrict.View";

  /**
   * Category that should be returned in search results based on security constraints.
   */
  public final static String IM_RESTRICT_CATEGORY = "IM.Restrict.Category";

  /**
   * Discussion that should be returned in search results based on security constraints.
   */
  public final static String IM_RESTRICT_DISCUSSION = "IM.Restrict.Discussion";

  /**
   * Status that should be returned in search results based on security constraints.
   */
  public final static String IM_RESTRICT_STATUS = "IM.Restrict.Status";

  /**
   * If this is set to "true" then documents only should be returned in search results based on
   * security constraints.
   */
  public final static String IM_RESTRICT_CONTENT = "IM.DocumentsOnly";

  /**
   * Specifies the type of content the search results should be restricted to based on security
   * constraints (multiple values can be specified and should be comma separated)
   */
  public final static String IM_RESTRICT_TYPE = "IM.Restrict.Type";

  /**
   * Specifying this value as the value of the <code>IM_RESTRICT_TYPE</code> constant will result in
   * the search results being restricted to all channel content based on security constraints.
   */
  public final static String IM_RESTRICT_CONTENT_CHANNEL = "IM_CHANNEL";

  /**
   * Specifying this value as the value of the <code>IM_RESTRICT_TYPE</code> constant will result in
   * the search results being restricted to all discussion content based on security constraints.
   */
  public final static String IM_RESTRICT_CONTENT_DISCUSSION = "IM_DISCUSSION";

  /**
   * Specifying this value as the value of the <code>IM_RESTRICT_TYPE</code> constant will result in
   * the search results being restricted to all RenreVia Message content based on security
   * constraints.
   */
  public final static String IM_RESTRICT_CONTENT_ALL = "IM";

  /**
   * A map used to map from one of the IM_RESTRICT_CONTENT_* constants to a corresponding list of
   * strings that contain content types of ContentSourceType objects
   */
  protected final static Map IM_RESTRICT_TYPE_2_CONTENT_SOURCE_TYPE;

  /**
   * Internal static initializer
   */
  static
  {
    new String("$Id: RequestContext.java 66945 2014-12-19 18:45:50Z dev.user@company.example $");

    // Convert the package wide hashtable mapping constants to types to the String version
    IM_RESTRICT_TYPE_2_CONTENT_SOURCE_TYPE = new HashMap(2, 1);

    // Load the "channel" type
    List tmp = new ArrayList(1);
    tmp.add(ContentSourceType.IM.getName());
    IM_RESTRICT_TYPE_2_CONTENT_SOURCE_TYPE.put(IM_RESTRICT_CONTENT_CHANNEL, tmp);

    // Load the "discussion" type
    tmp = new ArrayList(1);
    tmp.add(ContentSourceType.IM_DISCUSSION.getName());
    IM_RESTRICT_TYPE_2_CONTENT_SOURCE_TYPE.put(IM_RESTRICT_CONTENT_DISCUSSION, tmp);

    // Load the "all" type
    tmp = new ArrayList(2);
    tmp.add(ContentSourceType.IM.getName());
    tmp.add(ContentSourceType.IM_DISCUSSION.getName());
    IM_RESTRICT_TYPE_2_CONTENT_SOURCE_TYPE.put(IM_RESTRICT_CONTENT_ALL, tmp);
  }

  // Find request parameter names
  public final static String FIND_IML                     = "FindIML";
  public final static String FIND_DETAIL_OBJECTS          = "DetailObjects";
  public final static String FIND_PAGE_SIZE               = "PageSize";
  public final static String FIND_PAGE_START              = "PageStart";
  public final static String FIND_SORT_OBJECT             = "SortObject";
  public final static String FIND_SORT_DIRECTION          = "SortDirection";
  public final static String FIND_EXCERPT_SENTENCE_COUNT  = "ExcerptSentenceCount";
  public final static String FIND_LOWER_TIME              = "LowerTime";
  public final static String FIND_UPPER_TIME              = "UpperTime";
  public final static String FIND_OUTPUT_FORMAT           = "OutputFormat";

  public final static String LIST_DOCUMENT_IDS            = "DocumentIds";
  public final static String LIST_GUIDS                   = "GUIDs";
  public final static String LIST_EXT_IDS                 = "ExtIds";

  // Distributed query request parameter names
  public final static String DISTRIBUTED_QUERY_INPUT      = "distributedQueryInput";
  public final static String DISTRIBUTED_QUERY_RESULT     = "distributedQueryOutput";

  // Domain list value that means no rules are loaded
  public final static String RESET_QUESTION_TYPE          = "<Default>";

  /**
   * Leaves request null; methods that read the request fail until it is set.
   */
  protected RequestContext()
  {
  }

  /**
   * Create a new conetxt object for a request, an instance is created for every request.
   * 
   * @param Request
   *          request.
   */
  public RequestContext(Request request)
  {
    this.request = request;
  }

  /**
   * Changes the request type and flags the context as restarted; the flag stays set until
   * resetRestart is called.
   */
  public void setRestart(String newRequestType)
  {
    setType(newRequestType);

    isRestart = true;
  }

  public void resetRestart()
  {
    isRestart = false;
  }

  public boolean isRestart()
  {
    return isRestart;
  }

  /**
   * Values are cached in the local map on first read, so a later change to the request is not seen
   * for that key. A missing request value is cached as null, which also makes contains(key) true
   * from then on. ORIGINAL_QUESTION is the exception and is re-read from the request on every
   * call.
   */
  public Object get(String key)
  {
    // The match ignores case, but the result is stored under the key as passed. Any value set with
    // put(ORIGINAL_QUESTION, ...) is overwritten here by the request's value.
    if (key.equalsIgnoreCase(ORIGINAL_QUESTION))
    {
      String tempVal = null;
      tempVal = request.get(ORIGINAL_QUESTION);
      // A missing or empty original question falls back to the current question text from the
      // request.
      if(tempVal==null||tempVal.isEmpty())
      {
        tempVal = request.get(QUESTION);
      }
      map.put(key, tempVal);
    }
    else if (!map.containsKey(key))
    {
      map.put(key, request.get(key));
    }
    return map.get(key);
  }

  /**
   * Checks only the local cache, not the request. A key that was never read or put reports false
   * even if the request carries it.
   */
  public boolean contains(String key)
  {
    return map.containsKey(key);
  }

  /**
   * Only binary children yield a value, their raw data. Absent or non-binary children both give
   * null.
   */
  public Object getObject(String key) throws NodeDecodingException
  {
    Node node = request.child(key);
    if (node != null)
      if (node instanceof BinaryNode)
        return ((BinaryNode)node).getRaw();
      else
        return null;
    else
      return null;
  }

  public void put(String key, Object value)
  {
    map.put(key, value);
  }

  /**
   * Reads the request directly, bypassing the cache used by get.
   */
  public String getParam(String key)
  {
    return request.get(key);
  }

  public void setParam(String name, String value)
  {
    request.put(name, value);
  }

  public String removeParam(String name)
  {
    return request.remove(name);
  }

  public Session getSession() throws NodeDecodingException, SessionException
  {
    return request.getSession();
  }

  /**
   * Returns the type of the request. All possible request types are given by the INQParameter
   * objects. For current values, see INQParameter class documentation.
   * 
   * @return Type of request.
   */
  public String getType()
  {
    return request.getType();
  }

  /**
   * Return the base type of the current message. for ArcheRequest types the base type is the
   * original type thenthe resolved type.
   * 
   * @return the base type of the message.
   */
  public String getBaseType()
  {
    // ArchRequest types report their base type; every other request reports its plain type.
    String rc;

    if (request instanceof ArchRequest)
      rc = ((ArchRequest)request).getBaseType();
    else
      rc = request.getType();

    return rc;
  }

  /**
   * Sets the type of the request, which will be stored in the xml tree.
   */
  public void setType(String requestType)
  {
    request.setType(requestType);
  }

  /**
   * Returns the question supplied by the request.
   * 
   * @return Text of question.
   */
  public String getQuestion()
  {
    return (String)get(QUESTION);
  }

  public String getPurposeNavigation()
  {
    return (String)get(PURPOSE_NAVIGATION);
  }

  public String getFacet()
  {
    return (String)get("Facet");
  }

  public String getFacetsID()
  {
    return (String)get("FacetCollectionID");
  }

  public boolean getFacetShowAll()
  {
    String value = (String)get("FacetShowAll");
    return value != null && value.equals("true");
  }

  public boolean getFacetReset()
  {
    String value = (String)get("FacetReset");
    return value != null && value.equals("true");
  }

  /**
   * Returns the paging direction, used for navigation back and forth through items. The direction
   * will be either PagingDirection.NEXT or PagingDirection.PREVIOUS. If the property is not
   * specified, then the empty string is returned.
   * 
   * @return Paging direction.
   */
  public String getPagingDirection()
  {
    String direction = (String)get("PagingDirection");
    return direction == null ? "" : direction;
  }

  /**
   * If it is necessary to search within a document, then this value will specify the document
   * number to search within. If not, -1 will be returned. If the attribute is supplied but not an
   * integer, then-2 is returned;
   */
  public int getSearchWithinDocument()
  {
    // Returns -1 when the parameter is absent or empty, and -2 when it is not an integer. A value
    // of blanks only, such as "  ", has a nonzero length but trims to "", so it gives -2.
    String value = (String)get("SearchWithin");
    if (value != null && value.length() > 0)
    {
      try
      {
        return Integer.parseInt(value.trim());
      }
      catch (NumberFormatException e)
      {
        return -2;
      }
    }
    else
      return -1;
  }

  public boolean isSearchWithin()
  {
    String value = (String)get("SearchWithin");
    return value != null && value.length() > 0;
  }

  /**
   * @return Returns the oldquestion.
   */
  public String getOriginalQuestion()
  {
    return (String)get(ORIGINAL_QUESTION);
  }

  public String getQuestionType()
  {
    String rc = null;

    rc = request.getQuestionType();

    return rc;
  }
  
  /**
   * Just get the raw question type that was sent from the agent
   * 
   * @return The question type with no modification (Returns null if non was sent)
   */
    public String getRawQuestionType()
    {
      return request.getDomainGroup();
    }

  private String getDomainListFromRequest()
  {
    // Returns only the domain group sent with the request, no default
    return request.getDomainGroup();
  }

  /**
   * Computed once per context and reused for the rest of the execution. An empty result is cached
   * too, but a null result is recomputed on every call.
   */
  public String getDomainList()
  {
    // we initialize the domain list value here once for the entire execution
    // of the question
    if (this.domainList == null)
    {
      this.domainList = getDomainListForLoadRules();
    }

    return this.domainList;
  }

  /**
   * Precedence runs: explicit domain list from the request, then subject map with language, then
   * the language default. The RESET_QUESTION_TYPE value gives an empty string, which means no
   * rules are loaded.
   */
  public String getDomainListForLoadRules()
  {
    Language language = getLanguage();
    String subject = getQuestionType();
    String domainList = getDomainListFromRequest();
    String domainListToLoad = null;
    String languageStr = (language == null) ? "" : language.getName();
    Log log = Execution.context().log();
    // Both null and "" count as no domain list.
    if (domainList == null || "".equals(domainList)) // no domain list specified
    {
      if (subject == null || subject.equals("")) // no subject map specified
      {
        domainListToLoad = CollectionDomainListHelper.getLangDefaultDomainList(languageStr);
        if (log.severity() == 4)
        {
          log.event(4, "Domain list not specified in request");
          log.event(4, "Subject map not specified in request");
          log.event(4,
              "Got domain list by default subject map and language " + languageStr + ": " + domainListToLoad);
        }
      }
      else
      // we have a subject map
      {
        // With a subject map but no language, the execution's default language is used to resolve
        // the list.
        if (languageStr.equals("")) // we need to load default language for the instance
        {
          languageStr = Execution.context().language().getName();
          domainListToLoad = CollectionDomainListHelper.getDomainList(languageStr, subject);
          if (log.severity() == 4)
          {
            log.event(4, "Domain list not specified in request");
            log.event(4, "Language not specified in request");
            log.event(4, "Got domain list by subject map " + subject + " and default language "
                + languageStr + ": " + domainListToLoad);
          }
        }
        else
        // we have a specified language
        {
          domainListToLoad = CollectionDomainListHelper.getDomainList(languageStr, subject);
          if (log.severity() == 4)
          {
            log.event(4, "Domain list not specified in request");
            log
                .event(4, "Got domain list by subject map " + subject + " and language " + languageStr + ": "
                    + domainListToLoad);
          }
        }
      }
    }
    else
    // we have a requested domain list
    {
      // Exact, case-sensitive match on "<Default>".
      if (domainList.equals(RESET_QUESTION_TYPE))
      {
        domainListToLoad = ""; // load no rules
      }
      else
      {
        domainListToLoad = domainList;
        if (log.severity() == 4)
          log.event(4, "Got domain list from request: " + domainListToLoad);
      }
    }
    return domainListToLoad;
  }

  /**
   * Answer whether the question was too large for analysis.
   * 
   * @return Whether the question was too large for analysis.
   */
  public boolean isLargeQuestion()
  {
    String large = (String)get(LARGE_QUESTION_P);
    if (large == null)
      return false;
    else
      return large.equals("true");
  }

  /**
   * A missing session surfaces as an unchecked RenreviaRuntimeException with the code "NO_SESSION",
   * not as a SessionException.
   */
  public QuestionHistory getQuestionHistory()
  {
    try
    {
      return SessionAccess.assure().getQuestionHistory();
    }
    catch (SessionException ex)
    {
      throw new RenreviaRuntimeException("NO_SESSION", ex);
    }
  }

  public NavigationHistory getNavigationHistory()
  {
    try
    {
      return SessionAccess.assure().getNavigationHistory();
    }
    catch (SessionException ex)
    {
      throw new RenreviaRuntimeException("NO_SESSION", ex);
    }
  }

  public QuestionEntry getLastestQuestionEntry()
  {
    QuestionHistory qh = getQuestionHistory();
    return qh.getLatestEntry();
  }

  /**
   * Returns the retrieved search hit information.
   * 
   * @return List of search hit objects.
   */
  public List getSearchResults()
  {
    // Never returns null; an empty list is created and stored on first access.
    List results = (List)get(SEARCHRESULTS);
    if (results == null)
    {
      results = new ArrayList();
      setSearchResults(results);
    }
    return results;
  }

  /**
   * Returns the sentence, if any, to use as query text. If no sentence exists, null is returned.
   * In this case, query text should be obtained from the question.
   * 
   * @return Sentence object for the question, or null if none exists.
   */
  public Sentence getSentence()
  {
    return (Sentence)get(SENTENCE);
  }

  /**
   * Returns the weights to be used to override retrieval scopes. If no scope weights exist, null is
   * returned. In this case, the default weights are used.
   * 
   * @return Object containing scope weights, or null if none exist.
   */
  public ScopeWeights getScopeWeights()
  {
    return (ScopeWeights)get(SCOPEWEIGHTS);
  }

  /**
   * Returns the relative weights to be used to override retrieval scopes. If no weights exist, null
   * is returned. In this case, the default weights are used.
   * 
   * @return Object containing scope weights, or null if none exist.
   */
  public RelativeWeights getRelativeWeights()
  {
    return (RelativeWeights)get(RELATIVEWEIGHTS);
  }

  /**
   * Returns the list of action objects for the question.
   * 
   * @return List of action objects.
   */
  public List getActions()
  {
    return (List)get(ACTIONS);
  }

  public Language getLanguage()
  {
    return request.getLanguage();
  }

  public Collection getRestrictedCollections()
  {
    return (Collection)get(RESTRICT_COLLECTION);
  }

  public Collection getRestrictedAttributes()
  {
    return (Collection)get(RESTRICT_ATTRIBUTE);
  }

  public String getRestrictedFacets()
  {
    return (String)get(RESTRICT_FACET);
  }

  /**
   * Retrieve the number of times the voyager restart condition was generated.
   * 
   * @return number of restarts.
   */
  public Integer getRestartCount()
  {
    return (Integer)get(RESTART_COUNT);
  }

  public int getTransactionId()
  {
    return request.getTransactionId();
  }

  public int getPriorTransactionId()
  {
    return request.getPriorTransactionId();
  }

  public void setPriorTransactionId(int newPriorTransactionId)
  {
    request.setPriorTransactionId(newPriorTransactionId);
  }

  public int getFacetPriorTransactionId()
  {
    return request.getFacetPriorTransactionId();
  }

  /**
   * -1 means not yet set. It is assigned by the full setOriginalQuestion overload.
   */
  private int answerTransactionId = -1;

  /**
   * When the transaction ID needs to change, e.g. Navigation style AQQ requests, we can't just
   * reset the request transaction ID so we need to put the answer transaction ID somewhere so
   * search results are generated w/the correct ID number. This new local value holds the new
   * transaction ID to at least keep it consistent within a single transactional request.
   */
  public int getAnswerTransactionId()
  {
    int rc; // return code

    // Falls back to the prior transaction id, and then to the current one. -2147483648 is
    // Integer.MIN_VALUE, the marker for an unset prior id. For example, answerTransactionId -1,
    // prior MIN_VALUE and current 42 return 42.
    if (answerTransactionId != -1)
      rc = answerTransactionId;
    else
    {
      rc = getPriorTransactionId();
      if (rc == -2147483648) // no prior transaction id set
        rc = getTransactionId();
    }

    return rc;
  }

  public int getActionCode()
  {
    return request.getActionCode();
  }

  public int getAnswerId()
  {
    return request.getAnswerId();
  }

  public int[] getAnswerRelatedIds()
  {
    return request.getAnswerRelatedIds();
  }

  public String getTrackedURL()
  {
    return request.getTrackedURL();
  }

  public int getMaxSimilarResults()
  {
    return request.getMaxSimilarResults();
  }

  public String getUserFeedback()
  {
    return request.getUserFeedback();
  }

  public int getUserRating()
  {
    return request.getUserRating();
  }

  public Request getRequest()
  {
    return this.request;
  }

  /**
   * Besides caching the text, this rewrites the paraphrase of the latest history entry, if there
   * is one.
   */
  public void setQuestion(String question)
  {
    put(QUESTION, question);
    QuestionHistory qh = getQuestionHistory();
    QuestionEntry qe = qh.getLatestEntry();
    if (qe != null)
    {
      qe.setParaphrase(question);
    }
  }

  public void addFollowupSentenceInformation(FollowupSentenceInformation sentence)
  {
    QuestionHistory qh = getQuestionHistory();
    QuestionEntry qe = qh.getLatestEntry();
    if (qe != null)
    {
      qe.addFollowupSentenceInformation(sentence);
    }
  }

  public FollowupSentenceInformation getFollowupSentenceInformation()
  {
    QuestionHistory qh = getQuestionHistory();
    QuestionEntry qe = qh.getLatestEntry();
    if (qe != null)
    {
      return qe.getFollowupSentenceInformation();
    }

    return null;
  }

  /**
   * Returns the latest history entry after updating it, or null when the history is empty. The
   * cached value is replaced again by the request's value on the next get.
   */
  public QuestionEntry setOriginalQuestion(String oldQuestion)
  {
    put(ORIGINAL_QUESTION, oldQuestion);
    QuestionHistory qh = getQuestionHistory();
    QuestionEntry qe = qh.getLatestEntry();
    if (qe != null)
    {
      qe.setQuestion(oldQuestion);
    }
    return qe;
  }

  public void setOriginalQuestion(String oldQuestion, int referenceId)
  {
    QuestionEntry qe = setOriginalQuestion(oldQuestion);
    if (qe != null)
    {
      qe.setReferenceId(referenceId);
    }
  }

  public void setOriginalQuestion(int priorTransactionId, int transactionId, String oldQuestion,
      com.renrevia.util.i18n.Language lang, String querySource)
  {
    setOriginalQuestion(priorTransactionId, transactionId, oldQuestion, lang, false, querySource);
  }

  /**
   * The order matters. The histories are rolled back to the prior transaction before the new entry
   * is added, so entries after that point are discarded first. A negative prior id skips the
   * rollback.
   */
  public void setOriginalQuestion(int priorTransactionId, int transactionId, String oldQuestion,
      com.renrevia.util.i18n.Language lang, boolean forcedEntryAllowed, String querySource)
  {
    put(ORIGINAL_QUESTION, oldQuestion);
    put(QUESTION, oldQuestion); // initial orig questions must be same as questions
    QuestionHistory qh = getQuestionHistory();
    NavigationHistory nh = getNavigationHistory();
    if (priorTransactionId >= 0)
    {
      qh.rollback(priorTransactionId);
      nh.rollback(priorTransactionId);
    }
    QuestionEntry qe;

    String requestType = this.request.getType();
    // Later results use this id through getAnswerTransactionId, keeping ids consistent within the
    // request.
    answerTransactionId = transactionId;
    // Request type names are compared without regard to case. AnswerQuestion and AnswerContact
    // entries are linked to their own transaction id.
    if (requestType.equalsIgnoreCase("AnswerQuestion") || requestType.equalsIgnoreCase("CCAAnswerQuestion"))  
    {
      // associate original question ID to this as the AQQ request
      qe = new QuestionEntry(transactionId, oldQuestion, transactionId, querySource);
    }
    else if (requestType.equalsIgnoreCase("AnswerContact"))
    {      
      // associate the question ID to this as the AQQ request;
      qe = new QuestionEntry(transactionId, oldQuestion, transactionId, querySource);
    }
    else if (requestType.equalsIgnoreCase("Navigate") || requestType.equalsIgnoreCase("CCANavigate"))
    {
      // use the latest original question id from the question history, if any
      int orignialQuestionId=AnalyticsUtil.findLatestOriginalQuestionId(qh);
      // 0 from the lookup means no earlier original question was found, so the entry is created
      // without a link.
      if(orignialQuestionId!=0)
      {
        qe = new QuestionEntry(transactionId, oldQuestion, orignialQuestionId, querySource);
      }
      else
      {
        qe = new QuestionEntry(transactionId, oldQuestion, querySource);
      }
    }
    else
    {
      // Other request types get an entry with neither a linked id nor a query source.
      qe = new QuestionEntry(transactionId, oldQuestion);
    }
    qe.setParaphrase(oldQuestion);
    if (lang != null)
    {
      qe.setLanguage(lang);
    }
    
    // Forced entries go through addForcedEntry instead of the regular addEntry path.
    if(forcedEntryAllowed)
      qh.addForcedEntry(qe);
    else
      qh.addEntry(qe);
  }

  /**
   * Caches the type and also stamps it on the latest history entry. getQuestionType still reads
   * from the request, not from this cache.
   */
  public void setQuestionType(String type)
  {
    put(QUESTION_TYPE, type);
    QuestionHistory qh = getQuestionHistory();
    QuestionEntry qe = qh.getLatestEntry();
    if (qe != null)
    {
      qe.setType(type);
    }
  }

  public void setSearchResults(Collection results)
  {
    put(SEARCHRESULTS, results);
  }

  public void setSentence(Sentence sentence)
  {
    put(SENTENCE, sentence);
  }

  public void setRelativeWeights(RelativeWeights weights)
  {
    put(RELATIVEWEIGHTS, weights);
  }

  public void setScopeWeights(ScopeWeights weights)
  {
    put(SCOPEWEIGHTS, weights);
  }

  public void setActions(List actions)
  {
    put(ACTIONS, actions);
  }

  public void setLanguage(String language)
  {
    request.setLanguage(language);
  }

  public void setRestartCount(Integer count)
  {
    put(RESTART_COUNT, count);
  }

  public void setRestrictedCollections(Collection c)
  {
    put(RESTRICT_COLLECTION, c);
  }

  public void setRestrictedAttributes(Collection c)
  {
    put(RESTRICT_ATTRIBUTE, c);
  }

  public void setRestrictedFacets(String value)
  {
    put(RESTRICT_FACET, value);
  }

  /**
   * Appends a response node. This will usually be appended to the document.
   * 
   * @param node
   *          Node to be placed under document node.
   */
  public void addResponseNode(Node node)
  {
    // Null nodes are ignored. Error responses take the request language before they are stored.
    if (node != null)
    {
      if (node instanceof ErrorResponse)
        ((ErrorResponse)node).setLanguage(getLanguage());
      List l = (List)get(RESPONSE_NODES);
      if (l == null)
      {
        l = new ArrayList();
        put(RESPONSE_NODES, l);
      }
      l.add(node);
    }
  }

  /**
   * Sets a response node, replacing any node of the same type.
   * 
   * @param node
   *          Node to be placed under document node.
   */
  public void setResponseNode(Node node)
  {
    // Replaces the first stored node with the same name in place, keeping its position; otherwise
    // the node is appended. Only the first match is replaced.
    if (node != null)
    {
      if (node instanceof ErrorResponse)
        ((ErrorResponse)node).setLanguage(getLanguage());
      List l = (List)get(RESPONSE_NODES);
      if (l == null)
      {
        addResponseNode(node);
      }
      else
      {
        ListIterator it = l.listIterator();
        Node n;
        while (it.hasNext())
        {
          n = (Node)it.next();
          if (n.getName().equals(node.getName()))
          {
            it.set(node);
            return;
          }
        }
        l.add(node);
      }
    }
  }

  /**
   * Returns all response nodes.This will return a List of Node objects. When creating the response,
   * these nodes must be placed under the topmost document node.
   * 
   * @return Collection of nodes to be added under the document node.
   */
  public List getResponseNodes()
  {
    return (List)get(RESPONSE_NODES);
  }

  public List assureResponseNodes()
  {
    List rc = getResponseNodes();
    if (rc == null)
    {
      rc = new ArrayList();
      put(RESPONSE_NODES, rc);
    }

    return rc;
  }

  /**
   * Appends search results to existing search results
   * 
   * @param Collection
   *          of new search results Note: This can be a collection of DecoratingSearchResults or
   *          another java.util.Collection.
   */
  public void addSearchResults(Collection newresults)
  {
    // Results are appended to the stored list, so duplicates are kept.
    Collection results = getSearchResults();
    if (results == null)
    {
      results = new HashSet();
      setSearchResults(results);
    }
    results.addAll(newresults);
  }

  /**
   * Adds a response object.
   * 
   * @param Object
   *          response value. Most typically, these are of XMLNode type but should not be assumed to
   *          be so.
   */
  public synchronized void addResponse(Object responseObject)
  {
    // The stored value must be an ArrayList. Synchronized with the other response-object methods
    // so that creating the list and adding to it happen together.
    ArrayList responses = (ArrayList)get(RESPONSE_OBJECTS);
    if (responses == null)
    {
      responses = new ArrayList();
      put(RESPONSE_OBJECTS, responses);
    }
    responses.add(responseObject);
  }

  /**
   * Returns all response objects.
   * 
   * @return collection of response objects.
   */
  public synchronized Collection getAllResponses()
  {
    return (Collection)get(RESPONSE_OBJECTS);
  }

  /**
   * Returns the response object with the given name, creating and adding it if none exists.
   * 
   * @return the named response object.
   */
  public synchronized ResponseObject getResponseObject(String name)
  {
    // Lookup by exact name; the first match wins. Synchronization makes check-then-create atomic
    // among these methods, so concurrent callers get one object per name.
    ResponseObject r;
    Collection c = getAllResponses();
    if (c != null)
    {
      Iterator it = c.iterator();
      Object o;
      while (it.hasNext())
      {
        o = it.next();
        if (o instanceof ResponseObject)
        {
          r = (ResponseObject)o;
          if (r.getName().equals(name))
          {
            return r;
          }
        }
      }
    }
    r = new ResponseObject(name);
    addResponse(r);
    return r;
  }

  /**
   * Clears the response object collection.
   */
  public synchronized void removeAllResponses()
  {
    // Removes the whole list; the next addResponse starts a new one.
    map.remove(RESPONSE_OBJECTS);
  }

  /**
   * Retrieves a list of all parameters that match the supplied regular expression string.
   * 
   * @param pattern
   */
  public Properties getParameters(Pattern pattern)
  {
    return this.request.getParameters(pattern);
  }

  public Properties getUserAgentRequestParameters()
  {
    return this.request.getUserAgentRequestParameters();
  }
  
  /**
   * Accessor to the headers. Header MUST arrive as form:
   * Name: InQuierer
   */
  public Properties getUserAgentRequestHeaders()
  {
    return this.request.getUserAgentRequestHeaders();
  }

  
  /**
   * An example instances of an supported attribute would be
   * <remote_address>127.0.0.1</remote_address>
   * <remote_host>localhost</remote_host>
   * <remote_user>Sample User</remote_user>
   */
  public Properties getUserAgentRequestAttributes()
  {
    return this.request.getUserAgentRequestAttributes();
  }
  
  public void setUserAgentRequestParameter(String name, String value)
  {
    this.request.setUserAgentRequestParameter(name, value);
  }

  public void setUserAgentRequestAttribute(String name, String value)
  {
    this.request.setUserAgentRequestAttribute(name, value);
  }

  /**
   * Accessor to the parameters.  Arguments are in form ArgName=ArgValue&ArgName=ArgValue...
   */
  public Properties getRequestArguments()
  {
    return this.request.getRequestArguments();
  }

  public String getUserAgentRequestParameter(String name)
  {
    String rc = null;

    Properties p = getUserAgentRequestParameters();
    if (p != null)
      rc = p.getProperty(name);

    return rc;
  }

  public String getUserAgentRequestHeader(String name)
  {
    // Header names are lowercased before lookup, so callers may pass any case.
    String rc = null; // return code
    Properties p = getUserAgentRequestHeaders();

    if (p != null)
      rc = p.getProperty(name.toLowerCase());

    return rc;
  }

  public String getUserAgentRequestAttribute(String name)
  {
    // Attribute names are lowercased before lookup, like header names.
    String rc = null; // return code
    Properties p = getUserAgentRequestAttributes();

    if (p != null)
      rc = p.getProperty(name.toLowerCase());

    return rc;
  }

  /**
   * Set the request principal using a JAAS defined java.security.Principal implementation.
   * 
   * @param Principl
   *          instance.
   */
  public void setPrincipal(Principal principal) throws RenreviaSecurityException
  {
    this.request.setPrincipal(principal);
  }

  /**
   * Convenience method for returning the base URL from the request.
   * 
   * @return the base URL
   */
  public String getBaseURL()
  {
    return (String)get("baseURL");
  }

  /**
   * Convenience method for adding cookies to the response. We use this a lot so we have a little
   * shortcut for it.
   * 
   * @param cookie
   *          cookie to add.
   */
  public void addCookie(CookieWrapper cookie)
  {
    // All cookies share a single "cookies" response node, created on first use and reused after.
    List l = assureResponseNodes();
    Node cookieList = null;
    Node n;
    Iterator it = l.iterator();
    while (it.hasNext())
    {
      n = (Node)it.next();
      if (n.getName().equals("cookies"))
      {
        cookieList = n;
        break;
      }
    }
    if (cookieList == null)
    {
      cookieList = new Node("cookies");
      l.add(cookieList);
    }
    cookieList.addChild(cookie);
  }

  /**
   * Access all parameters.
   * 
   * @return element including parameters as attributes.
   */
  public Node getParameters()
  {
    return request.values();
  }

  public boolean getBoolean(String key)
  {
    // A missing key reads as false.
    Boolean val = (Boolean)get(key);
    return val == null ? false : val.booleanValue();
  }

  public void putBoolean(String key, boolean val)
  {
    put(key, val);
  }

  public List getDeferredActions()
  {
    return (List)get(DEFERRED_ACTIONS);
  }

  public void setDeferredActions(List actions)
  {
    put(DEFERRED_ACTIONS, actions);
  }

  public void addDeferredAction(Action action)
  {
    // The list is created lazily on the first deferred action.
    List l = getDeferredActions();
    if (l == null)
    {
      l = new ArrayList();
      setDeferredActions(l);
    }
    l.add(action);
  }

  public boolean isDeferredEvaluation()
  {
    return (getBoolean(DEFERRED_EVALUATION_P));
  }

  public boolean mustRedoMoreResultsHandler()
  {
    return (getBoolean(REDO_MORERESULTS_HANDLERP));
  }

  public void setDeferredEvaluation(boolean val)
  {
    putBoolean(DEFERRED_EVALUATION_P, val);
  }

  public void setMustRedoMoreResultsHandler(boolean val)
  {
    putBoolean(REDO_MORERESULTS_HANDLERP, val);
  }

  public boolean hasSessionExpired()
  {
    boolean rc = false;

    // Only "true", in any case, counts as expired; absent or other values give false.
    String tmp = (String)get("sessionHasExpired");
    if (tmp != null)
      rc = Boolean.valueOf(tmp).booleanValue();

    return rc;
  }

  public void setPurposeAttributes(String purpose, HashMap attrs)
  {
    // One map per purpose name, each holding that purpose's attributes. Setting a purpose again
    // replaces its previous map.
    HashMap m = (HashMap)get(PURPOSE_ATTRIBUTES);

    if (m == null)
    {
      m = new HashMap(8);
      put(PURPOSE_ATTRIBUTES, m);
    }

    m.put(purpose, attrs);
  }

  public HashMap getPurposeAttributes()
  {
    return (HashMap)get(PURPOSE_ATTRIBUTES);
  }

  /**
   * Creates and registers an empty map for the purpose if none exists, so the result is never
   * null.
   */
  public HashMap assurePurposeAttributes(String purpose)
  {
    HashMap rc = getPurposeAttributes(purpose);
    if (rc == null)
    {
      rc = new HashMap(5);
      setPurposeAttributes(purpose, rc);
    }

    return rc;
  }

  public HashMap getPurposeAttributes(String purpose)
  {
    HashMap rc = null;

    rc = getPurposeAttributes();
    if (rc != null)
      rc = (HashMap)rc.get(purpose);

    return rc;
  }

  public Boolean getResponseContact()
  {
    // Never null: an absent or non-"true" value gives Boolean.FALSE.
    return Boolean.valueOf((String)get("response"));
  }

  /**
   * Retrieve a BinaryNode, whose raw data represents a SerializedQueryInput instance.
   */
  public BinaryNode getDistributedQueryInput()
  {
    return (BinaryNode)request.child(DISTRIBUTED_QUERY_INPUT);
  }

  /**
   * At this the caller must decode the requests arguments for a login name.
   */
  public Node getLoginValues()
  {
    return this.request.getLoginValues();
  }
  
  /**
   * Returns the parameter which represents the next renrevia request
   * to execute for this request.
   */
  public String getNextRequestParameter()
  {
    return (String) get("nextRequest");
  }
  
  /**
   * Returns the source of where the ICE request originated from
   */
  public String getRequestSource()
  {
    return request.getRequestSource();
  }

  /**
   * Return the user group associated with the request.
   * 
   * @return String user group.
   */
  public String getIMRestrictUserGroup()
  {
    return (String) get(IM_RESTRICT_USER_GROUP);
  }
  
  /**
   * Return the editor group associated with the request.
   * 
   * @return String editor group.
   */
  public String getIMRestrictEditorGroup()
  {
    return (String) get(IM_RESTRICT_EDITOR_GROUP);
  }
  
  /**
   * Return the channel associated with the request.
   * 
   * @return String channel name.
   */
  public String getIMRestrictChannel()
  {
    return (String) get(IM_RESTRICT_CHANNEL);
  }

  /**
   * Return the view associated with the request.
   * 
   * @return String view name.
   */
  public String getIMRestrictView()
  {
    return (String) get(IM_RESTRICT_VIEW);
  }
  
  /**
   * Return the category associated with the request.
   * 
   * @return String category name.
   */
  public String getIMRestrictCategory()
  {
    return (String) get(IM_RESTRICT_CATEGORY);
  }  

  /**
   * Return the discussion associated with the request.
   * 
   * @return String discussion name.
   */
  public String getIMRestrictDiscussion()
  {
    return (String) get(IM_RESTRICT_DISCUSSION);
  }

  /**
   * Return the status associated with the request.
   * 
   * @return String status name.
   */
  public String getIMRestrictStatus()
  {
    return (String) get(IM_RESTRICT_STATUS);
  }
  
  /**
   * Returns the list of content source types to return based on the security settings in the request.
   * The return value is a set containing instances of the ContentSourceType class or null if no
   * type restriction is in place.
   * @return Set a set of ContentSourceType instances or null if no restriction of content types
   */
  public Set getIMRestrictTypes()
  {
    // Returns null only when no restriction applies. A list of only unrecognized tokens gives an
    // empty set.
    Set rc = null;

    // First check the value of IM.Restrict.Type
    String temp = (String) get(IM_RESTRICT_TYPE);
    // A blank IM.Restrict.Type counts as unset; the trimmed value is kept for tokenizing.
    if (temp == null || ((temp = temp.trim()).length() < 1))
    {
      // Couldn't find the standard type property, so check for the documents only property
      temp = (String) get(IM_RESTRICT_CONTENT);
      // DocumentsOnly expands to the IM_RESTRICT_CONTENT_ALL entry and is read only when no type
      // list is given.
      if (temp != null && Boolean.valueOf(temp).equals(Boolean.TRUE))
      {
        // Documents only type was specified so get the content source types (not restricting
        // users based on their membership)
        rc = new HashSet(2);
        ArrayList types = (ArrayList) IM_RESTRICT_TYPE_2_CONTENT_SOURCE_TYPE.get(IM_RESTRICT_CONTENT_ALL);
        if (types != null)
        {
          rc.addAll(types);
        }
      }
    }
    else
    {
      // Standard restrict type property is specified, so loop and identify content source type objects
      rc = new HashSet(2);
      // Tokens are comma separated and trimmed. Constant names expand through the static map; any
      // other token is decoded, and tokens that do not decode are dropped. For example,
      // "IM_CHANNEL, X" adds the channel entry plus X if it decodes.
      StringTokenizer st = new StringTokenizer(temp, ",");
      while(st.hasMoreTokens())
      {
        // Tokenize the the next type
        String type = st.nextToken().trim();
        
        // Check to see if it is one of the constants and if so add there values
        ArrayList types = (ArrayList) IM_RESTRICT_TYPE_2_CONTENT_SOURCE_TYPE.get(type);
        if (types != null)
        {
          // We found a hit for the identifier, so add all the values
          for (Iterator it = types.iterator(); it.hasNext();)
          {
            ContentSourceType mapped = ContentSourceType.decode((String) it.next());
            if (mapped != null)
            {
              rc.add(mapped);
            }
          }
        }
        else
        {
          // Didn't match the constants so try decoding it and if so add it to the set
          ContentSourceType cst = ContentSourceType.decode(type);          
          if (cst != null)
          {
            rc.add(cst);
          }
        }
      }

    }
    
    return rc;
  }

  /**
   * Returns the user segment.
   * @return String the user segment.
   */
  public String getUserSegment()
  {
    return request.getUserSegment();
  }

  public String getFindIML()
  {
    return (String) get(FIND_IML);
  }

  public String getFindDetailObjects()
  {
    return (String) get(FIND_DETAIL_OBJECTS);
  }

  public int getFindPageSize(int defaultPageSize)
  {
    // Absent, negative or unparseable values fall back to the default, and 0 means no limit. For
    // example, "0" gives 2147483647, and "-5" or "abc" give defaultPageSize.
    int rc = defaultPageSize;
    String tmp = (String) get(FIND_PAGE_SIZE);

    if (tmp != null)
    {
      try
      {
        rc = Integer.parseInt(tmp);
      }
      catch (NumberFormatException ex)
      {
        rc = -1;
      }
    }

    if (rc < 0)
    {
      rc = defaultPageSize;
    }
    else if (rc == 0)
    {
      rc = Integer.MAX_VALUE;
    }

    return rc;
  }

  public int getFindPageStart()
  {
    // Absent, unparseable or negative values all give 0.
    int rc = 0;
    String tmp = (String) get(FIND_PAGE_START);

    if (tmp != null)
    {
      try
      {
        rc = Integer.parseInt(tmp);
      }
      catch (NumberFormatException ex)
      {
        // Invalid page start value.
      }
    }

    if (rc < 0)
    {
      rc = 0;
    }

    return rc;
  }

  public String getFindSortObject()
  {
    return (String) get(FIND_SORT_OBJECT);
  }

  public String getFindSortDirection()
  {
    return (String) get(FIND_SORT_DIRECTION);
  }

  public int getFindExcerptSentenceCount(int defaultExcerptSentenceCount)
  {
    // Unparseable or negative values use the default. 0 is allowed and returned as is.
    int rc = defaultExcerptSentenceCount;
    String tmp = (String) get(FIND_EXCERPT_SENTENCE_COUNT);

    if (tmp != null)
    {
      try
      {
        rc = Integer.parseInt(tmp);
      }
      catch (NumberFormatException ex)
      {
        // Invalid excerpt sentence count. Use default.
      }
    }

    if (rc < 0)
    {
      rc = defaultExcerptSentenceCount;
    }

    return rc;
  }

  public String getFindLowerTimeLimit()
  {
    return (String) get(FIND_LOWER_TIME);
  }

  public String getFindUpperTimeLimit()
  {
    return (String) get(FIND_UPPER_TIME);
  }

  public String getFindOutputFormat()
  {
    return (String) get(FIND_OUTPUT_FORMAT);
  }


  public String getDocumentIds()
  {
    return (String) get(LIST_DOCUMENT_IDS);
  }


  public String getGUIDs()
  {
    return (String) get(LIST_GUIDS);
  }


  public String getExtIds()
  {
    return (String) get(LIST_EXT_IDS);
  }
  public SearchEventInfo getSearchEventInfo()
  {
    // A null field yields a fresh object that is not stored, so changes to it are lost.
    if(m_searchEventInfo==null)
    {
      return new SearchEventInfo();
    }
    return m_searchEventInfo;
  }
  public void setSearchEventInfo(SearchEventInfo searchEventInfo)
  {
    m_searchEventInfo = searchEventInfo;
  }
}

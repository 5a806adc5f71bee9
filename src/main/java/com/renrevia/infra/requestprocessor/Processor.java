/*
 * Runs one request through the handler chain configured for its type and returns the response
 * those handlers produce. process reads session data and opens a tracking event, lets an optional
 * modifier adjust the request, then calls handlerLoop. handlerLoop resolves the user and fills
 * preferences, runs each handler on a shared RequestContext, and either returns early or builds a
 * Response from the context. Back in process, search-analytics fields are filled in on the
 * context's SearchEventInfo and, on runtime instances only, published through
 * populateAndPublishSearchEvent. A finally block stamps the response, ends events and, if asked,
 * runs down the execution context.
 */
package com.renrevia.infra.requestprocessor;

import com.renrevia.analytics.event.message.SearchEventInfo;
import com.renrevia.analytics.event.message.SearchEventMessage;
import com.renrevia.analytics.event.message.SearchEventUtil;
import com.renrevia.analytics.util.AnalyticsUtil;
import com.renrevia.config.Config;
import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.content.CollectionDomainListHelper;
import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.IUser;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.infra.Instance;
import com.renrevia.infra.InstanceRole;
import com.renrevia.infra.security.IAAS;
import com.renrevia.infra.security.RenreviaAuthenticationRequiredHandlerException;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.infra.session.SessionException;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.log.LogWriter;
import com.renrevia.preference.Preference;
import com.renrevia.preference.PreferenceService;
import com.renrevia.preference.PreferenceValue;
import com.renrevia.request.ConstraintNode;
import com.renrevia.request.ErrorResponse;
import com.renrevia.request.Handler;
import com.renrevia.request.HandlerException;
import com.renrevia.request.INameConstants;
import com.renrevia.request.NamedHandler;
import com.renrevia.request.QuestionEntry;
import com.renrevia.request.QuestionHistory;
import com.renrevia.request.Request;
import com.renrevia.request.RequestContext;
import com.renrevia.request.RequestProcessorException;
import com.renrevia.request.Response;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.util.Version;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeDecodingException;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** Looks up the handlers configured for a given request type
 * and executes them to fulfill the request.
 */
public class Processor implements
    ILogConstants
    , IConfigConstants
    , com.renrevia.log.ILogConstants
    , INameConstants
    {
  
	static 
  {
    new String("$Id: Processor.java 66300 2014-11-26 19:24:15Z jdoe@devteam.example $");
  }
  
  /** response version */
  private String processorVersion;
  
  /** configuration key of the request definitions */
  private Key requestsKey;
  
  private IRequestModifier requestModifier;
  
  /** name of the default configured list of domains to search against */
  private String defaultConfiguredDomainList = null;
	
  /** Construct, configuring resources */
  public Processor() 
  {
	  this.processorVersion = Version.version().versionStringWithBuild();
	  // The trailing brackets mark a keyed list; handlerLoop passes the request type with this key
	  // to fetch that type's RequestConfiguration.
	  this.requestsKey = new Key("requestprocessor.requests[]");
	  
    // If either lookup throws ConfigException, the remaining assignment is skipped and
    // requestModifier stays null, so process simply runs without a modifier.
    try 
    {
    	this.defaultConfiguredDomainList = CollectionDomainListHelper.getDefaultDomainListName();
      this.requestModifier = (IRequestModifier)Execution.context().config().get(new Key("requestprocessor.requestModifier"));
    }
    catch (ConfigException ex) 
    {
      Execution.context().log().event(LOG_FATAL, "REQUEST_MODIFIER_CONFIG_ERROR", ex);
    }
  }
  
  /** Process this request.
   * @param request <code>Request</code> to be processed
   * @return response to the request
   * @throws RequestProcessorException if the request cannot be processed
   */
  public Response process(Request request) 
    throws RequestProcessorException 
  {
    // Defaults to building a response and running down the execution context after the request.
    return process(request, true, true);
  }
  
  /** Process this request.
   * @param request <code>Request</code> to be processed
   * @param buildResponse indicates whether or not the response should be built
   * @param rundown indicates whether the execution context should be rundown
   * @return response to the request
   * @throws RequestProcessorException if the request cannot be processed
   */
  public Response process(Request request, boolean buildResponse, 
      boolean rundown) 
    throws RequestProcessorException 
  {
    ArchExecution context = ArchExecution.context();
    Response r = null;
    RequestContext rc = null;
    
    Session session = null;
    LogWriter log = context.log();
    EventManager eventManager = context.eventManager();
    EventInstance event = null;
    try {
      // Captured before any work, so the search event's START_TIME and TIMESTAMP cover the whole
      // request, including the handlers.
      long startTime = System.currentTimeMillis();	// for search analytics
      session = SessionAccess.get();
      String sessionId = null;
      String extSessionId = null;
      int requestCount = 0;
      Date sessionStartTime  = null;
      Date lastTransactionTime = null;
      if (session!=null) 
      {
    	sessionId = session.getSessionId();
        extSessionId = session.getExternalId();
        // Each processed request increments the session's counter, and the new count is reported
        // on the start event.
        requestCount = session.incrementRequestCount();
        long temp = session.getLastTransactionTime();
        // A stored time of 0 is treated as unknown and stays null here, so 0L is what reaches the
        // start event.
        if (temp!=0) 
        {
          lastTransactionTime = new Date(temp);
        }
        temp = session.getSessionStartTime();
        if (temp!=0) 
        {
          sessionStartTime = new Date(temp);
        }
      }
      event = RPLogEvents.startProcessRequest(eventManager, 
          request.getSequence(), request.getType(),
          sessionId, extSessionId, requestCount,
          sessionStartTime != null ? sessionStartTime.getTime() : 0L,
          lastTransactionTime != null ? lastTransactionTime.getTime() : 0L,
          request.getTransactionId(), request.getPriorTransactionId());
      // The modifier runs before the type check, so it can supply or replace the request type.
      if (this.requestModifier != null) 
      {
        this.requestModifier.process(request);
      }
      // Rejects a null or empty type before a RequestContext exists; the finally block therefore
      // skips the REQUEST_END log for such requests.
      if (request.getType()==null || request.getType().length() == 0) 
      {
    	throw RPLogEvents.recordNoRequestType();
      }
      rc = new RequestContext(request);
      r = handlerLoop(context, log, eventManager, session, buildResponse,
    		  rc, request);
      
	  // Only instances whose role decodes to RUNTIME publish the search event below; other roles
	  // still get the field defaults filled in.
	  String roleName = Instance.getInstance().getRoleName();
	  InstanceRole role = InstanceRole.decode(roleName);
      
      // r is null when buildResponse was false, so the deflection block is skipped in that case.
      String clicked = r != null ? r.get("response") : null;
      if(clicked != null && clicked.length() >0)
      {
	      try
	      {      	
	      	// -1 stays the prior id when the response has no PriorTransactionId; a non-numeric
	      	// value throws and is caught below, which skips the remaining deflection updates.
	      	int latestQuestionIdPerUser = -1;
	      	if(r.get("PriorTransactionId") != null && r.get("PriorTransactionId").length() >0 )
	      	{
	      		latestQuestionIdPerUser = new Integer(r.get("PriorTransactionId")).intValue();
	      	}
	      	
		    SearchEventInfo searchEventInfo = rc.getSearchEventInfo();
		    
		    // Maps the response flag to a deflection outcome: "false" gives FAILURE and "true"
		    // gives SUCCESS, in any letter case; any other value records no outcome.
		    if(clicked.equalsIgnoreCase("false"))
		    {
		    	searchEventInfo.put("DEFLECTION", "FAILURE");
		    	rc.setSearchEventInfo(searchEventInfo);
		    }
		    else if(clicked.equalsIgnoreCase("true"))
		    {
		    	searchEventInfo.put("DEFLECTION", "SUCCESS");
		    	rc.setSearchEventInfo(searchEventInfo);
		    }
		    
		    // An existing prior transaction id wins; this value, and later the one from
		    // populateAndPublishSearchEvent, only fill the gap.
		    if(searchEventInfo.get("PRIOR_TRANSACTION_ID") == null ||
		    		!searchEventInfo.contains("PRIOR_TRANSACTION_ID"))
		    {
		    	searchEventInfo.put("PRIOR_TRANSACTION_ID", latestQuestionIdPerUser);
		    }
	      }
	      catch(Exception ex)
	      {
	    	  ArchExecution.context().log().event(LOG_ERROR, "SEARCH_EVENT", ex.getMessage());
	      }
      }
      
      // Each of these blocks fills a field only when it is absent or null, so values the handlers
      // put there are kept.
      if(rc.getSearchEventInfo().get("IP_ADDRESS") == null || 
    		!rc.getSearchEventInfo().contains("IP_ADDRESS"))
      {
    	  rc.getSearchEventInfo().put("IP_ADDRESS", request.getConstraint().getUserAddress());
      }
      
      if(rc.getSearchEventInfo().get("QUERY_SOURCE") == null || 
    		!rc.getSearchEventInfo().contains("QUERY_SOURCE"))
      {
    	  rc.getSearchEventInfo().put("QUERY_SOURCE", rc.getUserAgentRequestParameter("query_src"));
      }
      
      if(rc.getSearchEventInfo().get("REFERRER") == null || 
    		!rc.getSearchEventInfo().contains("REFERRER"))
      {
      	rc.getSearchEventInfo().put("REFERRER", request.get("baseURL"));
      }

      if(rc.getSearchEventInfo().get("SESSION_USER_ID") == null ||
      !rc.getSearchEventInfo().contains("SESSION_USER_ID"))
    {
        rc.getSearchEventInfo().put("SESSION_USER_ID", request.get("IM.User.ID"));
    }
      
    if(rc.getSearchEventInfo().get("SESSION_USER_REPORTINGGROUP") == null ||
            !rc.getSearchEventInfo().contains("SESSION_USER_REPORTINGGROUP"))
        {
            rc.getSearchEventInfo().put("SESSION_USER_REPORTINGGROUP", request.get("IM.User.ReportingGroup"));
        }
      
	  if(role.equals(InstanceRole.RUNTIME))
	  {  
		  populateAndPublishSearchEvent(request, rc, sessionId, startTime);
	  }
    }
    catch (Throwable e) 
    {
      RPLogEvents.recordProcessRequestFailed(eventManager, request.getSequence(), e);
      // ThreadDeath is rethrown as is, so the thread can still be stopped, and the session is left
      // untouched.
      if (e instanceof ThreadDeath) 
      {
        throw (ThreadDeath)e;
      }
      
      try 
      {
        // A failed reset is logged at fatal level but does not replace the original failure, which
        // is still wrapped and thrown below.
        session = resetSession(session);
      }
      catch (SessionException ex) 
      {
        if (log!=null) 
        {
          log.event(LOG_FATAL, "REQUEST_PROCESSOR_RESET_SESSION_EXCEPTION", e);
        }
      }
      // rethrow
      throw new RequestProcessorException("REQUEST_PROCESSOR_HANDLER_FAILED", e);
    }
    finally 
    {
      // add identifier for future reference
      if (r != null) 
      {
        r.put("processorVersion", this.processorVersion);
      }
      if (rc!=null) 
      {
        log.event("REQUEST_END", "", request.getType(),
            new Timestamp(System.currentTimeMillis()).toString());
      }
      if (event!=null) 
      {
        eventManager.end(event);
      }
      // A TransportException thrown here leaves the finally block, so it replaces any exception
      // already propagating, and the method does not return r.
      if (rundown) 
      {
        try 
        {
          context.rundown();
        }
        catch(TransportException ex) 
        {
          throw new RequestProcessorException("REQUEST_PROCESSOR_EXECUTION_RUNDOWN", ex);
        }
      }
    }	// finally
    
    return r;
  }
  
  /**
   * Fills the remaining search-analytics fields, preferring values already present and falling
   * back in turn to question history, then to the request. It stamps start, end and status, and
   * publishes. Publishing failures are logged and not propagated.
   */
  private void populateAndPublishSearchEvent(Request request,
		  RequestContext rc, String sessionId, long startTime) 
		  throws NodeDecodingException, SessionException 
  {
	  SearchEventInfo searchEventInfo = rc.getSearchEventInfo();
	  
	  searchEventInfo.put("REQUEST_TYPE", request.getType());
	  searchEventInfo.put("SESSION_ID", sessionId);
	  searchEventInfo.put("TRANSACTION_ID", request.getTransactionId());
	  searchEventInfo.put("QUESTION_LOCALES", rc.getUserAgentRequestParameter("language"));
	  
	  QuestionHistory qh = rc.getQuestionHistory();
	  
	  // -1 is treated as having no original question in the history; every history-based step
	  // below checks for it.
	  int latestQriginalQuestionId = -1 ;
	  try
	  {		  
		  latestQriginalQuestionId = AnalyticsUtil.findLatestOriginalQuestionId(qh);
		  QuestionEntry qe = qh.getEntry(latestQriginalQuestionId);

		  // For a Navigate request, the current transaction id is stored on the latest original
		  // question entry. The check below then reads it back. Example: Navigate transaction 42
		  // with latest original question 17 gives PRIOR_TRANSACTION_ID 17 (if unset), stores "42"
		  // on entry 17, and FACETCLICKTHRU_ID is 42.
		  if(request.getType().equalsIgnoreCase("Navigate") &&
				  latestQriginalQuestionId != -1)
		  {
			  if(searchEventInfo.get("PRIOR_TRANSACTION_ID") == null ||
					  !searchEventInfo.contains("PRIOR_TRANSACTION_ID"))
			  {
				  searchEventInfo.put("PRIOR_TRANSACTION_ID", latestQriginalQuestionId);
			  }
			  if(qe != null)
				  qe.putAttribute("facetClickThruId", new Integer(request.getTransactionId()).toString());
		  }

		  // For non-Navigate requests this reports whatever facet click id an earlier Navigate
		  // stored on the same entry.
		  if(latestQriginalQuestionId != -1 && qe != null)
		  {
			  String tempFacet = qe.getAttribute("facetClickThruId");
			  if(tempFacet != null && !tempFacet.isEmpty())
				  searchEventInfo.put("FACETCLICKTHRU_ID", new Integer(tempFacet).intValue());
		  }

		  searchEventInfo.put("ORIGINAL_QUESTION_ID", latestQriginalQuestionId);
		  if((!searchEventInfo.contains("QUERY_SOURCE") || 
				  searchEventInfo.get("QUERY_SOURCE") == null ||
				  searchEventInfo.get("QUERY_SOURCE").toString().isEmpty()) &&
				  latestQriginalQuestionId != -1 &&
				  qe != null)
		  {
			  searchEventInfo.put("QUERY_SOURCE", qe.getQuerySource());
		  }
	  }
	  catch(Exception ex)
	  {
		  ArchExecution.context().log().event(LOG_ERROR, 
				  "SEARCH_EVENT answer, facet, questionEntry calculation exception",
				  ex.getMessage());
	  }

	  // Last fallback for the prior transaction id: the request's own value, used when neither the
	  // clicked response nor the Navigate history supplied one.
	  if(!searchEventInfo.contains("PRIOR_TRANSACTION_ID") || searchEventInfo.get("PRIOR_TRANSACTION_ID") == null ||
			  searchEventInfo.get("PRIOR_TRANSACTION_ID").toString().isEmpty())
	  {
		  searchEventInfo.put("PRIOR_TRANSACTION_ID", request.getPriorTransactionId());
	  }
	  // QUERY_SOURCE falls back in order: the query_src parameter set in process, the question
	  // entry, then a source detected from the request type and query source.
	  if(!searchEventInfo.contains("QUERY_SOURCE") || 
			  searchEventInfo.get("QUERY_SOURCE") == null ||
			  searchEventInfo.get("QUERY_SOURCE").toString().isEmpty())
	  {
		  searchEventInfo.put("QUERY_SOURCE", 
				  SearchEventUtil.detectQuerySource(request.getType(), request.getQuerySource()));
	  }      

	  searchEventInfo.put("TIMESTAMP", new Date(startTime));
	  searchEventInfo.put("LOCALE", rc.getLanguage().getName());

	  if(!searchEventInfo.contains("QUESTION_TEXT") ||
			  searchEventInfo.get("QUESTION_TEXT").toString().isEmpty())
	  {
		  searchEventInfo.put("QUESTION_TEXT", rc.getOriginalQuestion());
	  }
	  // Reached only when the original question from the context was empty too; the history
	  // entry's text is then used.
	  if(latestQriginalQuestionId != -1 && 
			  (!searchEventInfo.contains("QUESTION_TEXT") ||
					  searchEventInfo.get("QUESTION_TEXT") == null ||
					  searchEventInfo.get("QUESTION_TEXT").toString().isEmpty()))
	  {
		  QuestionEntry qe = null;
		  if(latestQriginalQuestionId != -1)
		  {
			  qe = qh.getEntry(latestQriginalQuestionId);
			  if(qe != null)
				  searchEventInfo.put("QUESTION_TEXT", qe.getQuestion());
		  }    
	  }
	  
	  searchEventInfo.put("SPELL_CHECKED_QUESTION_TEXT", rc.getQuestion());
	  
	  // Normalized text comes from the entry of the latest original question, looked up again
	  // here, independent of the earlier try block.
	  if(!searchEventInfo.contains("NORMALIZED_QUESTION_TEXT") ||    		
			  searchEventInfo.getStringFromKey("NORMALIZED_QUESTION_TEXT").isEmpty())
	  {
		  QuestionEntry qe = null;
		  int qId = AnalyticsUtil.findLatestOriginalQuestionId(rc.getQuestionHistory() );
		  qe = rc.getQuestionHistory().getEntry(qId);
		  if(qe != null)
			  searchEventInfo.put("NORMALIZED_QUESTION_TEXT", qe.getNormalizedQuestion());    		
	  }

	  searchEventInfo.put("USER_SEGMENT", request.getUserSegment());

	  // PageNumber is read from the ANSWER map inside the PurposeAttributes map. The whole
	  // purposes map is also stored when present, even if it has no ANSWER entry.
	  Map purposes = (Map) rc.get("PurposeAttributes");
	  if(purposes != null)
	  {
		  Map answers = (Map) purposes.get("ANSWER");
		  if(answers != null)
		  {
			  String pageNumber = (String) answers.get("page_number");
			  searchEventInfo.put("PageNumber", pageNumber);
		  }
		  searchEventInfo.put("PURPOSES_STORE", purposes);
	  }
	  // When the context throws while giving the answer id, the event records 0 instead.
	  try
	  {
		  searchEventInfo.put("ANSWER_ID", rc.getAnswerId());
	  }catch(RenreviaRuntimeException ex)
	  {
		  searchEventInfo.put("ANSWER_ID", 0);    		
	  }    
	  searchEventInfo.put("SearchResults", rc.getSearchResults() );

	  // END_TIME is taken just before publishing, so END_TIME minus START_TIME is the time since
	  // process began. Example: start 1000 ms and end 1350 ms gives 350 ms.
	  long endTime = System.currentTimeMillis();
	  searchEventInfo.put("START_TIME", new Date(startTime));
	  searchEventInfo.put("END_TIME", new Date(endTime));

	  searchEventInfo.put("STATUS", "Completed" );

	  try{
		  SearchEventMessage.publishEvent(searchEventInfo);
	  }catch(Exception ex)
	  {
		  ArchExecution.context().log().event(LOG_ERROR, "SEARCH_EVENT", ex.getMessage());    		
	  }
  }  

  /** Process the handlers required for this request (coming from the configuration
   * file) */
  private Response handlerLoop(ArchExecution context, LogWriter log,
		  EventManager eventManager, Session session, boolean buildResponse,
		  RequestContext rc, Request request)  
	  throws Exception 
  {
	  // Returns early with a login or error response when authentication is missing. It returns a
	  // handler's custom response when a handler throws one, and it recurses when a handler asks
	  // for a restart. Otherwise it returns the built response, or null when buildResponse is
	  // false.
	  Response r = null;
	  EventInstance prepareEvent = null;
	  IUser user = null;
	  String userId = null;
	  String userName = null;
	  prepareEvent = RPLogEvents.startPrepareRequest(eventManager, 
			  request.getSequence(), request.getType());
	  List handlers;
	  try 
	  {
		  try 
		  {
			  Config config = context.config();
			  // The type's RequestConfiguration is looked up under requestsKey; an unknown type
			  // fails here before any user or preference work.
			  RequestConfiguration requestConfig = (RequestConfiguration) config.get(this.requestsKey, request.getType());
			  if(requestConfig == null)
				  throw new RequestProcessorException("UNKOWN_REQUEST", 
						  new Object[]{request.getType()});
			  // For protected types a session is created if needed. A user is taken from the
			  // session, or else from delegated authentication, and is stored on both the context
			  // and the session.
			  if (requestConfig.requiresAuthentication()) 
			  {
				  if (session == null) 
				  {
					  session = SessionAccess.assure();
				  }
				  user = session.getUser();
				  if (user == null) 
				  {
					  IAAS aas = context.aas();
					  user = aas.delegate(request);
					  if (user == null) 
					  {
						  Node loginSpec = null;
						  if (!rc.hasSessionExpired()) 
						  {
							  loginSpec = aas.getLoginSpec();
							  session.setPriorRequest(request);
							  r = new Response(request.values(), Collections.singletonList(loginSpec));
						  }
						  else 
						  {
							  session = resetSession(session);
							  r = new ErrorResponse("SessionExpiration", "The session has expired! Please log back in to start over.");
						  }
						  RPLogEvents.recordRequestRequiresAuthentication(eventManager, 
								  request.getSequence(), request.getType());
						  if (request!=null) // should always be true?
						  {   // pass through original constraint node unchanged
							  ConstraintNode constraintNode = request.getConstraint();
							  if (constraintNode!=null) 
							  {
								  r.addChild(constraintNode);
							  }
						  }
						  return r;
					  }
					  RPLogEvents.recordDelegatedAuthentication(eventManager, 
							  user.getLoginId(), user.getDisplayName());
					  context.setUser(user);
					  session.setUser(user);
				  }
			  }
			  else 
			  {
				  // session can be null here
				  if (session!=null) 
				  {
					  user = session.getUser();
				  }
				  if (user == null) 
				  {
					  IAAS aas = context.aas();
					  user = aas.delegate(request);
					  if (user!=null) 
					  {
						  RPLogEvents.recordDelegatedAuthentication(eventManager, 
								  user.getLoginId(), user.getDisplayName());
						  context.setUser(user);
						  if (session!=null) 
						  {
							  session.setUser(user);
						  }
					  }
				  }
			  }
			  if (user!=null) 
			  {
				  userId = user.getLoginId();
				  userName = user.getDisplayName();
				  context.setUser(user);
			  }
			  else 
			  {
				  if (userId==null) 
				  {
					  userId = request.getUserName();
					  userName = userId;
				  }
				  if (userId==null) 
				  {
					  userId = "UNKNOWN_USER";
					  userName = userId;
				  }
			  }
			  handlers = requestConfig.getHandlers();
		  }
		  catch(ConfigException ce) 
		  {
			  throw new RequestProcessorException("REQUEST_PROCESSOR_NO_HANDLERS", 
					  new Object[]{request.getType()}, ce);
		  }
		  String address = request.getUserAddress();
		  if (address==null) 
		  {
			  address = "UNKNOWN_ADDR";
		  }
		  String host = request.getUserHost();
		  if (host==null) 
		  {
			  host = "UNKNOWN_HOST";
		  }
		  PreferenceService p = context.preferences();
		  Preference segmentPreference = p.getPreference("user.segment");
		  String segment = request.getUserSegment();
		  // Segment precedence: a non-blank request value (trimmed, so " gold " becomes "gold"),
		  // then the stored preference, then UNKNOWN_SEGMENT. The chosen value is written back
		  // only when it comes from the request or is the default.
		  if ((segment!=null) && ((segment = segment.trim()).length()>0)) 
		  {
			  p.setPreferenceValue(segmentPreference, segment);
		  }
		  else 
		  {
			  PreferenceValue segmentValue = p.getPreferenceValue(segmentPreference);
			  if (segmentValue != null) 
			  {
				  segment = segmentValue.getString();
				  if (segment==null || segment.trim().length() == 0)
				  {
					  segment = "UNKNOWN_SEGMENT";
					  p.setPreferenceValue(segmentPreference, segment);
				  }
			  }
			  else 
			  {
				  segment = "UNKNOWN_SEGMENT";
				  p.setPreferenceValue(segmentPreference, segment);
			  }
		  }
		  String responseLanguage = request.getResultLanguage();
		  Preference responseLanguagePreference = p.getPreference("result_language");
		  p.setPreferenceValue(responseLanguagePreference, responseLanguage);
		  // User identity preferences are only recorded when a session exists.
		  if (session!=null) 
		  {
			  p.setPreferenceValue("user.name", userName);
			  p.setPreferenceValue("user.address", address);
			  p.setPreferenceValue("user.host", host);
			  p.setPreferenceValue("user.id", userId);
		  }
		  // The context is registered before any handler runs.
		  context.setRequestContext(rc);
		  log.event(LOG_EVENT, "USER_NAME", userId, userName);
		  log.event(LOG_EVENT, "USER_HOST", host);
		  log.event(LOG_EVENT, "USER_ADDR", address);
		  log.event(LOG_EVENT, "REQUEST_LANGUAGE", request.getLanguage().getName());
		  log.event(LOG_EVENT, "RESULT_LANGUAGE", responseLanguage);
		  
		  // These search fields are written on every request, so the fill-ins in process for
		  // IP_ADDRESS only apply if a handler removed it.
		  rc.getSearchEventInfo().put("SITENAME", host);
		  rc.getSearchEventInfo().put("IP_ADDRESS", address);
		  rc.getSearchEventInfo().put("USER_NAME", userName);
		  if (session!=null) 
		  {
			  String value = session.setExternalId(request.getExtSessionId());
			  if (value!=null && value.length()>0) 
			  {
				  log.event(LOG_EVENT, "USER_EXT_SESSION", value);
			  }
			  log.event(LOG_EVENT, "USER_INT_SESSION", session.getSessionId());
		  }
		  // Missing referer values get a placeholder, and AnswerContact requests get a distinct
		  // one.
		  String value = request.getUserAgentRequestHeaders().getProperty("referer");
		  if (value!=null && value.length()>0) 
		  {
			  log.event(LOG_EVENT, "USER_REFERER", value);
			  p.setPreferenceValue("request.refererURL", value);
		  }
		  else 
		  {
			  if(request.getType().equalsIgnoreCase("AnswerContact"))
			  {
				  log.event(LOG_EVENT, "USER_REFERER", "UNKNOWN_REFERER_EMAIL");
				  p.setPreferenceValue("request.refererURL", "UNKNOWN_REFERER_EMAIL");
			  }
			  else{
				  log.event(LOG_EVENT, "USER_REFERER", "UNKNOWN_REFERER");
				  p.setPreferenceValue("request.refererURL", "UNKNOWN_REFERER");
			  }
		  }	        
		  value = rc.getBaseURL();
		  if (value != null && value.length() > 0) 
		  {
			  p.setPreferenceValue("request.baseURL", value);
		  }
		  long currentTime = System.currentTimeMillis();
		  // The last value is the number of milliseconds between the request's start time and now.
		  // Example: a start of 1000 and a current time of 1250 log 250.
		  log.event(LOG_EVENT, "REQUEST_START", new Object[]{"", request.getType(),
		    new Timestamp(currentTime).toString(), new Long(currentTime-request.getStartTime())});
		  
		  log.event(LOG_EVENT, "REQUEST_TRANSACTIONID", new Integer(request.getTransactionId()));
		  
		  log.event(LOG_EVENT, "REQUEST_PRIOR_TRANSACTIONID",
		    new Integer(request.getPriorTransactionId()));
		  
		  if (log.shouldLog(4)) 
		  {
			  log.event(4, "REQUEST_DUMP", new Object[]{request.values()});
		  }
		  
		  Collection preferences = p.getPreferences();
		  if (preferences!=null) 
		  {
			  Iterator it = preferences.iterator();
			  while (it.hasNext()) 
			  {
				  Preference preference = (Preference)it.next();
				  // Dynamic preferences are left out of the parameter log; only static ones with a
				  // value are written.
				  if (!preference.isDynamic()) 
				  {   // do not log dynamic preferences
					  PreferenceValue prefValue = p.getPreferenceValue(preference);
					  if (prefValue!=null) 
					  {
						  log.event(LOG_EVENT, "USER_REQUEST_PARAMETER", 
								  preference.getLabel(), prefValue.getString());
					  }
				  }
			  }
		  }
		  Properties props = request.getUserAgentRequestParameters();
		  Enumeration items = props.propertyNames();
		  while (items.hasMoreElements()) 
		  {
			  String key = (String)items.nextElement();
			  log.event(LOG_EVENT, "USER_REQUEST_PARAMETER", 
					  key, props.getProperty(key));
		  }
		  rc.getQuestionHistory();
	  }
	  finally 
	  {
	  	eventManager.end(prepareEvent);
	  }
	  String requestType = request.getType();
	  // Handlers run in configured order, each receiving the context returned by the previous one.
	  // An empty or missing list is logged as fatal, but a response is still built from the
	  // unchanged context.
	  if (handlers!=null && handlers.size()>0) 
	  {
		  Iterator it = handlers.iterator();
		  while (it.hasNext()) 
		  {
			  EventInstance handlerEvent = null;
			  Handler handler = (Handler)it.next();
			  // A null entry in the configured list aborts the whole request.
			  if (handler==null) 
			  {
				  throw new RequestProcessorException("REQUEST_PROCESSOR_NULL_HANDLER", 
						  new Object[]{request.getType()});
			  }
			  try 
			  {
				  String handlerName;
				  // NamedHandler supplies a short name for the event; other handlers are named by
				  // class.
				  if (handler instanceof NamedHandler) 
				  {
				    handlerName = ((NamedHandler)handler).getHandlerName(); // shorten name for logging purposes				    
				  }
				  else 
				  {
				    handlerName = handler.getClass().getName();
				  }				  
          handlerEvent = RPLogEvents.startProcessRequestHandler(eventManager, 
              request.getSequence(), request.getType(), handlerName);
          rc = handler.handle(rc);					
				} 
				catch(RenreviaAuthenticationRequiredHandlerException ex) 
				{
				  RPLogEvents.recordRequestRequiresAuthentication(eventManager, 
				      request.getSequence(), request.getType());
					if (session == null) 
					{
						session = SessionAccess.assure();
					}
					session.setPriorRequest(request);
					Node loginSpec = ex.getLoginSpec();
					r = new Response(request.values(), Collections.singletonList(loginSpec));
					log.event(LOG_EVENT, "REQUEST_REQUIRES_AUTHENTICATION", request.getType());
					log.event(5, "REQUEST_CODE_REQUIRES_AUTHENTICATION", 
					    ex);
					ConstraintNode constraintNode = request.getConstraint();
					if (constraintNode != null) 
					{    // add constraint node representing total request data
						r.addChild(constraintNode);
					}
					log.event(5, "REQUEST_CODE_REQUIRES_AUTHENTICATION_RESPONSE", 
					    r.toString());
					return r;
				} 
				catch(HandlerException he) 
				{
				   // A HandlerException may carry its own response, which is returned with the
				   // original request arguments and constraint node. Without one, the failure is
				   // recorded, the session is reset and the exception is wrapped.
				   r = he.getResponse();
				   if (r!=null) 
				   {  // custom exceptions might specify a custom response
				     r.copyArguments(request);    // pass original request data on
				   
				     ConstraintNode constraintNode = request.getConstraint();
				     if (constraintNode!=null) 
				     {
				       r.addChild(constraintNode);
				     }
				     if (log.severity()==4) 
				     {
				       log.event(4, "HANDLER_DEBUG_EXCEPTION", he);
				     }
				     if (r instanceof ErrorResponse) 
				     {
				       ErrorResponse errorResponse = (ErrorResponse)r;
				       log.event(LOG_EVENT, "HANDLER_EXCEPTION_WITH_RESPONSE", request.getType(),
				           r.getClass().getName(), errorResponse.getMessageCode());
				     }
				     else 
				     {
				       log.event(LOG_EVENT, "HANDLER_EXCEPTION_WITH_RESPONSE", request.getType(),
				           r.getClass().getName());
				     }
				     return r;
				   }
				   RPLogEvents.recordProcessRequestFailed(request.getSequence(), he);
				   session = resetSession(session);
				   throw new RequestProcessorException("REQUEST_PROCESSOR_HANDLER_FAILED", he);
				} 
				finally 
				{
				  if (handlerEvent!=null) 
				  {
				    eventManager.end(handlerEvent);
				  }
				}							
				// A restart is honoured only after the handler's event has ended. The flag is
				// cleared first and REQUEST_END is logged for the old type, then the loop restarts
				// with the context's request. That nested result is returned and the remaining
				// handlers are skipped.
				if (rc!=null && rc.isRestart()) 
				{
				  rc.resetRestart();
					log.event(LOG_EVENT, "REQUEST_RESTART", 
					    new Object[]{rc, requestType, rc.getType(), new Timestamp(System.currentTimeMillis()).toString()});
	        log.event("REQUEST_END", "", requestType, new Timestamp(System.currentTimeMillis()).toString());
	        EventInstance restartEvent = RPLogEvents.startRestartRequest(eventManager, 
						request.getSequence(), requestType, rc.getType());
	        try 
	        {
	        	return handlerLoop(context, log, eventManager, session, buildResponse, rc, 
	        			rc.getRequest());
	        }
	        finally 
	        {
	        	eventManager.end(restartEvent);
	        }
				}
		  }
	  }
	  else 
	  {
	    log.event(LOG_FATAL, "NO_HANDLERS_FOR_REQUEST", request.getType());
	  }
	  EventInstance responseEvent = null;
	  try 
	  {
	 		  // With buildResponse false no response is built, and r stays null because every
	 		  // earlier return has already left the method.
	 		  if (buildResponse) 
	 		  {
	 			  responseEvent = RPLogEvents.startCreateResponse(eventManager, 
	 			      request.getSequence(), request.getType());
	 			  r = new Response(request.values(), rc.getResponseNodes());
	 			  ConstraintNode constraintNode = request.getConstraint();
	 			  if (constraintNode!=null) 
	 			  {
	 			    r.addChild(constraintNode);
	 			  }
	 		  }
	 		  // After an AnswerQuestion request the index is asked to log; any IndexException is
	 		  // ignored, so the built response is still returned.
	 		  if (request.getType().equals("AnswerQuestion")) 
	 		  {
	 			  try 
	 			  {
	 				  context.index().log();
	 			  }
	 			  catch(IndexException iex) 
	 			  {
	  				 // ignore
	 			  }
	 		  } 		
	  }
	  finally 
	  {
		  if (responseEvent!=null) 
		  {
		      eventManager.end(responseEvent);
		  }
	  }
	  return r;
  }    
  /**
   * Resets the session when it exists and hands back the same reference, so callers can reassign
   * their variable; null passes through unchanged.
   */
  protected Session resetSession(Session session) 
    throws SessionException {
    if (session != null)
      session.reset();
    return session;
  }
}

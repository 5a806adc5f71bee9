/*
 * Turns the keyed request and response data in a SearchEventInfo into analytics event objects and
 * sends them through an AnalyticsClientManager that the static block sets up once for JMS.
 * publishEvent reads REQUEST_TYPE and picks one path. A question request builds a QuestionEvent,
 * attaches concept, intent, facet, answer and user-segment child events, then publishes it once.
 * Navigate and paging requests build their own event and attach answers under
 * ORIGINAL_QUESTION_ID, while click-through, rating, locale and escalation builders publish their
 * own event. Each builder also writes a trace line through SearchEvents and catches its own
 * exceptions, recording a message and then returning null or skipping the event; publishPortlet is
 * a separate entry point that reports portlets from SearchEventUtil.
 */
package com.renrevia.analytics.event.message;

import com.renrevia.analytics.log.client.AnalyticsClientManager;
import com.renrevia.analytics.messages.Actions;
import com.renrevia.analytics.messages.Answer;
import com.renrevia.analytics.messages.AnswerEvents;
import com.renrevia.analytics.messages.ClickthruEvent;
import com.renrevia.analytics.messages.Concept;
import com.renrevia.analytics.messages.ConceptEvents;
import com.renrevia.analytics.messages.EscalationEvent;
import com.renrevia.analytics.messages.Facet;
import com.renrevia.analytics.messages.FacetClickthruEvent;
import com.renrevia.analytics.messages.FacetEvents;
import com.renrevia.analytics.messages.Intent;
import com.renrevia.analytics.messages.IntentEvents;
import com.renrevia.analytics.messages.LocaleEvent;
import com.renrevia.analytics.messages.PagingEvent;
import com.renrevia.analytics.messages.Portlet;
import com.renrevia.analytics.messages.PortletEvents;
import com.renrevia.analytics.messages.QuestionEvent;
import com.renrevia.analytics.messages.Rating;
import com.renrevia.analytics.messages.RatingEvents;
import com.renrevia.analytics.messages.RatingFeedback;
import com.renrevia.analytics.messages.RatingFeedbackEvents;
import com.renrevia.analytics.messages.UserSegmentEvent;
import com.renrevia.analytics.messages.log.Loggable;
import com.renrevia.analytics.messages.log.LoggableList;
import com.renrevia.common.ILogConstants;
import com.renrevia.content.ContentSourceType;
import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.evaluator.DecisionTreeActionGenerator;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.response.CustomTextResult;
import com.renrevia.response.GlossaryResult;
import com.renrevia.response.Result;
import com.renrevia.response.TemplateResult;
import com.renrevia.response.UnstructuredResult;
import com.renrevia.search.RequestInfo;
import com.renrevia.search.impl.RequestInfoImpl;
import com.renrevia.util.crypto.MD5;
import com.renrevia.util.i18n.Language;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * SearchEventMessage Initializes search events, Adds search event objects and publish.
 * 
 */
public class SearchEventMessage implements ILogConstants {
	
	/**
	 * REQUEST_TYPE value that sends an event to logAddLocale; publishEvent compares it with
	 * case-sensitive equals, so the caller must match its case exactly.
	 */
	public static final String LOCALES_EVENT = "Locales";
	
	/**
	 * Shared by every call and every thread; the static block sets it, and publish reads it for
	 * each outgoing event.
	 */
	private static AnalyticsClientManager clientManager = null;

	// static: only initialized once per JVM
	static {
        // Catching Throwable keeps a failed JMS setup from throwing out of class initialization,
        // which would make the class unusable; the failure is only recorded, and events are still
        // built and handed to publish later.
        try {
			clientManager = new AnalyticsClientManager(AnalyticsClientManager.LogMethod.JMS, new Properties());
			clientManager.initialize();
		} catch (Throwable ex) {
			SearchEvents.recordSearchEvent("Error initializing JMS queue, exception : "  + ex);
		}		
	}

    /**
     * Dispatches on REQUEST_TYPE, and nothing here catches exceptions, so a missing REQUEST_TYPE
     * fails on the first equals call. A type that matches no branch is ignored without any trace,
     * and only RespondContact is compared without regard to case.
     */
    public static void publishEvent(SearchEventInfo searchEvent) {
		QuestionEvent questionEvent = null;
		PagingEvent pagingEvent = null;
		FacetClickthruEvent facetClickThorughEvent = null;
        AnswerEvents answerEvents = null;
		FacetEvents facetEvents = null;

		String requestType = (String)searchEvent.get("REQUEST_TYPE");
		// All four question types share one path; logAddQuestion then sets the stored type, so
		// CCAAnswerQuestion is recorded as AnswerQuestion because it falls into that method's else
		// branch.
		if (requestType.equals("AnswerQuestion") ||
			requestType.equals("InitialContact") ||
			requestType.equals("AnswerContact") ||
			requestType.equals("CCAAnswerQuestion")) { 
				questionEvent = logAddQuestion(searchEvent, requestType);
				// Child events are built only after the question itself succeeds; a child builder
				// that returns null just leaves that part unset, and the question is still
				// published.
				if (questionEvent != null) {
					ConceptEvents conceptEvents = logAddMatchedConcept(searchEvent);
					if (conceptEvents != null) {
						questionEvent.setConceptEvents(conceptEvents);
					}

					IntentEvents intentEvents = logAddMatchedIntent(searchEvent);
					if (intentEvents != null) {
						questionEvent.setIntentEvents(intentEvents);
					}

                    facetEvents = logAddBrowsedFacets(searchEvent);
                    if (facetEvents != null) {
                        questionEvent.setFacetEvents(facetEvents);                      
                    }
                    
                    // Answers here use TRANSACTION_ID because this request is the question; the
                    // navigate and paging paths pass ORIGINAL_QUESTION_ID instead, so their
                    // answers carry the id of the earlier question.
                    answerEvents =  logAddAnswers(searchEvent, searchEvent.getIntFromKey("TRANSACTION_ID"));
                    if ( answerEvents != null) {
						questionEvent.setAnswerEvents( answerEvents );
                    }
                    
                    UserSegmentEvent userSegmentEvent = null;
                    // A user segment event is built only when USER_SEGMENT holds a value, so
                    // requests without one publish no segment data at all.
                    if (searchEvent.get("USER_SEGMENT") != null){
                        userSegmentEvent = logAddUserSegment(searchEvent);
                        if (userSegmentEvent != null) {
						    questionEvent.setUserSegmentEvent(userSegmentEvent);
						}
                    }				

					// A single publish sends the question together with every child attached
					// above, so a child set after this line would not be sent.
					publish(questionEvent);
				}
        } else if (requestType.equals("ProcessAnswer") ||
                   requestType.equals("CCAProcessAnswer") ) {
			// The click-through builder publishes its own event, so nothing further happens on
			// this path.
			logAddClickthru(searchEvent);
        } else if (requestType.equals("Navigate") ||
                   requestType.equals("CCANavigate") ) {
			// logAddFacet returns null when the event has no "Facet" value or when building fails;
			// in that case this navigate request publishes nothing, and its answers are not
			// collected either.
			facetClickThorughEvent = logAddFacet(searchEvent);
			if (facetClickThorughEvent != null ) {

				answerEvents =  logAddAnswers(searchEvent,searchEvent.getIntFromKey("ORIGINAL_QUESTION_ID") );
				if ( answerEvents != null ) {
					facetClickThorughEvent.setAnswerEvents(answerEvents);
				}
				publish(facetClickThorughEvent);
			}
		} else if (requestType.equals("NextResults") ||
                   requestType.equals("CCANextResults") ||
                   requestType.equals("PreviousResults") ||
			       requestType.equals("CCAPreviousResults") ) {
			// When logAddPaging returns null, for example because PageNumber is not numeric, the
			// paging request publishes nothing and its answers are skipped.
			pagingEvent = logAddPaging(searchEvent);
			if (pagingEvent != null) {
				answerEvents =  logAddAnswers(searchEvent,searchEvent.getIntFromKey("ORIGINAL_QUESTION_ID") );
				if ( answerEvents != null ) {
					pagingEvent.setAnswerEvents( answerEvents );
				}
				publish(pagingEvent);
			}			
        } else if (requestType.equals("RateQuestion") ||
                   requestType.equals("CCARateQuestion") ) {
                   // logAddRating decides between a rating event and a feedback event and
                   // publishes whichever it builds.
                   logAddRating(searchEvent);
        } else if (requestType.equals(LOCALES_EVENT)) {
            logAddLocale(searchEvent);            
        } else if (requestType.equalsIgnoreCase("RespondContact")) {
            logAddEscalation(searchEvent);
        }

	}
		
    /*
     * Builds a QuestionEvent from the search request and response info.
     * Parameters: SearchEventInfo - holds Search API request and response info
     * return: QuestionEvent, or null on failure
     */
	private static QuestionEvent logAddQuestion(SearchEventInfo searchEvent, String qType) {
		// The event is created before the try, but every failure inside returns null, so the
		// caller either gets a fully filled event or none.
		QuestionEvent questionEvent = new QuestionEvent();
		try {
			questionEvent.setIpAddress(searchEvent.getStringFromKey("IP_ADDRESS"));
			questionEvent.setQuerySource(searchEvent.getStringFromKey("QUERY_SOURCE"));
			questionEvent.setSessionUserId(searchEvent.getStringFromKey("SESSION_USER_ID"));
			questionEvent.setSessionReportingId(searchEvent.getStringFromKey("SESSION_USER_REPORTINGGROUP"));
			questionEvent.setReferer(searchEvent.getStringFromKey("REFERRER"));
			questionEvent.setTransactionId(searchEvent.getIntFromKey("TRANSACTION_ID"));
			questionEvent.setText(searchEvent.getStringFromKey("QUESTION_TEXT"));

			// The check runs on an event that has no normalized text set so far in this method, so
			// unless QuestionEvent supplies one itself, the text always comes from
			// SearchEventUtil.constructNormalizeText.
			if ((questionEvent.getNormalizedText() == null) || (questionEvent.getNormalizedText().length() <= 0)) {
				questionEvent.setNormalizedText(SearchEventUtil.constructNormalizeText(searchEvent));
			}
			
			questionEvent.setLocale(searchEvent.getStringFromKey("LOCALE"));
			questionEvent.setSessionId(searchEvent.getStringFromKey("SESSION_ID"));
			questionEvent.setTimestamp(searchEvent.getDateFromKey("TIMESTAMP"));
            questionEvent.setStartDate(searchEvent.getDateFromKey("START_TIME"));
            questionEvent.setEndDate(searchEvent.getDateFromKey("END_TIME"));

            // The type must be set after the text fields because InitialContact blanks both text
            // and normalized text set above. Any qType other than the two contact types, such as
            // CCAAnswerQuestion, becomes "AnswerQuestion".
            if (qType.equalsIgnoreCase("AnswerContact")) {
                questionEvent.setType("AnswerContact");
            } else if (qType.equalsIgnoreCase("InitialContact")) {
                 questionEvent.setType("InitialContact");
                 questionEvent.setText("");
                 questionEvent.setNormalizedText("");
            } else {
			    questionEvent.setType("AnswerQuestion");
            }                         	
			
			// Any exception from this trace call, including the toString on the end date, sends
			// the method to its catch, and publishEvent then drops the whole question.
			SearchEvents.recordSearchEventQuestion(String.valueOf(questionEvent.getTransactionId()), 
					questionEvent.getSessionId(), questionEvent.getText(), questionEvent.getNormalizedText(), questionEvent.getIpAddress(),
	                questionEvent.getLocale(), questionEvent.getQuerySource(), questionEvent.getTimestampStr(), questionEvent.getEndDate().toString());
			
			return questionEvent;
		} catch (Exception ex) {
			SearchEvents.recordSearchEvent("Question Event Exception:" + ex.getMessage());
			return null;
		}
	}
		
	/**
	 * Converts null to an empty string so collection name and locale are never stored as null on
	 * an answer.
	 */
	private static String getDefaultStr(String str) {
		return str != null ? str : "";
	}
	
	/**
	 * Maps one result object to an Answer by its runtime type. The caller shares one MD5 across
	 * answers, and the digest is reset at the end of the try so the next answer starts fresh. On
	 * an exception the Answer is still returned with whatever fields were already set.
	 */
	private static Answer logSingleAnswer(Object singleAnswer, MD5 objMD5) {
        Answer answer = new Answer();
		try {
            String purpose = "";
            String type="";
			String url = null;
			String text = null;
			String title = null;
			// Any Result first gets a title from determineTextForAnalytics; the type-specific
			// branches below may replace it, and an object that is not a Result keeps a null title
			// and URL unless a branch sets them.
			if (singleAnswer instanceof Result) {
				Result result = (Result)singleAnswer;
				title = SearchEventUtil.determineTextForAnalytics(result);
			}

			// Unstructured results set collection name, locale and content source type, with
			// "Default" used when the source type is null. The document id is the MD5 hex of the
			// URL, unless the IM rule below replaces it.
			if (singleAnswer instanceof UnstructuredResult) {
				UnstructuredResult result = (UnstructuredResult)singleAnswer;
				answer.setCollectionName(getDefaultStr( ((UnstructuredResult)singleAnswer).getCollectionName()) );
				answer.setLocale(getDefaultStr( ((UnstructuredResult)singleAnswer).getLanguage().getLocale()) );	
				title = SearchEventUtil.determineTextForAnalytics((UnstructuredResult)singleAnswer);
	            url = result.getURL();
	            // MD5 of URL
				answer.setContentSourceType( ((UnstructuredResult)singleAnswer).getContentSourceType()!=null?((UnstructuredResult)singleAnswer).getContentSourceType().getName():"Default");
				if (url != null) {				
					objMD5.update(url);
					answer.setDocumentId(objMD5.valueString() );
				} else if (text != null) {
					objMD5.update(text);
					answer.setDocumentId(objMD5.valueString() );
				}
	            // If content source type is IM and ContentSrcDocumentID is not blank then ContentSrcDocumentID will be document Id.
	            if(answer.getContentSourceType().equals(ContentSourceType.IM.getName()) && !((UnstructuredResult)singleAnswer).getContentSrcDocumentID().equals("")){
		            answer.setDocumentId(((UnstructuredResult)singleAnswer).getContentSrcDocumentID());
	            }
	            
                // The type label "Unstructured" goes to analytics as stored text, so renaming it
                // changes how reports group these answers.
                answer.setId(result.getId());
                answer.setType("Unstructured");
                purpose = result.getSectionName();
			} else if (singleAnswer instanceof CustomTextResult) {
				// Managed answers use the rule name when title or URL is null or blank. For
				// example, title "   " with rule name "faq1" gives title "faq1", and the document
				// id is then the digest of whichever value url ends up holding.
				CustomTextResult result = (CustomTextResult)singleAnswer;
	            text = result.getResultText();
	            String ruleName = result.getRuleName();
	            // Title and URL can be null or empty, so the rule name is used instead
	            title = (result.getTitle() != null && result.getTitle().trim().length() > 0)?result.getTitle():ruleName;
	            url = (result.getURL() != null && result.getURL().trim().length() > 0)?result.getURL():ruleName;
	            // MD5 of URL
				if (url != null) {				
					objMD5.update(url);
					answer.setDocumentId(objMD5.valueString() );
				} else if (text != null) {
					objMD5.update(text);
					answer.setDocumentId(objMD5.valueString() );
				}
                answer.setId(result.getId());
                // Stored type label for custom text results; analytics sees this string as is.
                answer.setType("Managed Answer");
                purpose = result.getSectionName();
	        } else if (singleAnswer instanceof TemplateResult) {
				TemplateResult result = (TemplateResult)singleAnswer;
		        text = result.getResultText();
		        String intentName = result.getRuleName();
		        String resultTitle = result.getTitle();
		        title = (resultTitle != null && resultTitle.trim().length() > 0)?resultTitle:intentName;
		        String resultUrl = result.getURL();
		        url = (resultUrl != null && resultUrl.trim().length() > 0)?resultUrl:intentName;
		        // MD5 of URL
				if (url != null) {				
					objMD5.update(url);
					answer.setDocumentId(objMD5.valueString() );
				} else if (intentName != null) {
					objMD5.update(intentName);
					answer.setDocumentId(objMD5.valueString() );
				}				
				answer.setId(result.getId());
	            answer.setType("Intent Response");
	            purpose = result.getSectionName();
	        } else if (singleAnswer instanceof GlossaryResult) {
	            GlossaryResult result = (GlossaryResult) singleAnswer;
	            text = result.getResultText();
	            if (text != null)
	                title = text;
	            if (result.getDefinition() != null)
	                url = result.getDefinition();
	            answer.setScore(result.getScore());
	            answer.setType(result.getResultType());
	            answer.setId(result.getId());
	            purpose = result.getSectionName();

	        } else if (singleAnswer instanceof DecisionTreeActionGenerator.DecisionTreeResult) {
	            DecisionTreeActionGenerator.DecisionTreeResult result = (DecisionTreeActionGenerator.DecisionTreeResult) singleAnswer;
	            title = result.getResultText();
	            if (title == null)
	                title = result.getRuleName();
	            url = title;
	            answer.setScore(result.getScore());
	            answer.setType(result.getResultType());
	            answer.setId(result.getId());
	            purpose = result.getSectionName();

	        }			

			// Title and URL are copied last, so every branch only needs to fill the locals.
			answer.setText(title);
            answer.setUrl(url);
            singleAnswer = null;
            objMD5.reset();
            
        } catch(Exception ex) {
            SearchEvents.recordSearchEvent("Answer Event Exception:" + ex.getMessage());
        }	
		return answer;
	}

	
	// iterate over all responses, finding all unstructured, all IR Modules, all GlossaryResults and all
	// DecisionTreeActionGenerator.DecisionTreeResults  
    private static AnswerEvents logAddAnswers(SearchEventInfo searchEvent, int questionId) {
       
        // Builds the answer list for one question, grouping results by purpose and giving each a
        // page-relative position. Returns null when SearchResults is absent or on any exception,
        // in which case the caller attaches no answers.
        AnswerEvents answerEvent= new AnswerEvents();
        MD5 objMD5 = new MD5();
        List searchResults = new ArrayList();
        // SearchResults must be a List; a null value returns null early, before any purpose
        // handling.
        searchResults = (List)searchEvent.get("SearchResults");
        try {
            answerEvent.setQuestionId(questionId);           
            answerEvent.setSessionId(searchEvent.getStringFromKey("SESSION_ID"));
            answerEvent.setTimestamp(searchEvent.getDateFromKey("TIMESTAMP"));

            List answerList = new ArrayList();
            if(null == searchResults) {
            	return null;
            }
            // PURPOSES_STORE maps a purpose label to a map holding "max_per_page" and
            // "page_number" as strings. When it is absent, the event is still returned with an
            // empty answer list.
            Map purposeMap = (Map)searchEvent.get("PURPOSES_STORE");
            if(null != purposeMap) {
            	
            	Iterator entries = purposeMap.entrySet().iterator();
	            while (entries.hasNext()) {
	                Map.Entry entry = (Map.Entry) entries.next();
	                Map eachTypeMap =(Map) entry.getValue();                                
	                int pageNumber=0, pageStart=0, pageSize=0;

	                // Both values are parsed with Integer.valueOf, so a missing or non-numeric
	                // entry throws and the whole answer event is lost. Positions start at
	                // pageNumber*pageSize; for example, page 2 with 10 per page starts at 20.
	                pageSize = Integer.valueOf((String)eachTypeMap.get("max_per_page"));
	                pageNumber = Integer.valueOf((String)eachTypeMap.get("page_number")); 
	                pageStart=pageNumber*pageSize;
	                int actualPos=0;
	
	                // The full result list is scanned once per purpose, so answers are grouped in
	                // the order the purpose map iterates, and the work grows with purposes times
	                // results.
	                for (int i = 0; i < searchResults.size(); i++) {

	                    Object searchResult = searchResults.get(i);
	                    int position=-1;
	                    String purpose = "";
	                    int pageNo=0;
	                    int purposeKey = -1, displayOrder = -1;
	                    
	                    if (searchResult instanceof Result) {
	        				Result result = (Result)searchResult;
	        				purpose = result.getSectionName();
	        			}

	                    // Only Result objects carry a section name; other objects keep purpose ""
	                    // and can only match an empty key. The match ignores case, and a null
	                    // section name never matches.
	                    if (purpose!=null && purpose.equalsIgnoreCase((String)entry.getKey())) {
	                        Answer answer = logSingleAnswer(searchResult, objMD5);
	                                                    
	                        // Turns the purpose label into a numeric key through AnswerPart, then
	                        // uses that key to look up the display position stored on the answer.
	                        purposeKey = com.renrevia.dictionary.rules.userdata.AnswerPart.getPurposeFromLabel(purpose);
	                        displayOrder = com.renrevia.dictionary.rules.userdata.AnswerPart.getDisplayPosition(purposeKey);
	                        
							// actualPos counts only results that matched this purpose. With
							// pageStart 20, the third match gets position 22, whatever its index
							// in the full list.
							position = pageStart+actualPos;
							actualPos++;

	                        // Question text is copied only when the key exists and its value is
	                        // non-empty; contains is checked first, so an absent key is never
	                        // read.
	                        if(searchEvent.contains("QUESTION_TEXT") && !searchEvent.getStringFromKey("QUESTION_TEXT").isEmpty()){
	                            answer.setQuestionText(searchEvent.getStringFromKey("QUESTION_TEXT"));
	                        }
	                        if(searchEvent.contains("NORMALIZED_QUESTION_TEXT") && !searchEvent.getStringFromKey("NORMALIZED_QUESTION_TEXT").isEmpty()){
	                        	answer.setQuestionNormalizedText(searchEvent.getStringFromKey("NORMALIZED_QUESTION_TEXT"));
	                        }
	                        answer.setPageNo(pageNumber);
	                        answer.setPosition(position);
	                        answer.setDisplayOrder(displayOrder);
	                        answer.setPurpose(purposeKey);	                       
	                        // The locale list of the question is stored as the answer's question
	                        // locale id, separate from the answer's own locale set in
	                        // logSingleAnswer.
	                        answer.setQuestionLocaleId( searchEvent.getStringFromKey("QUESTION_LOCALES") );
	                        answer.setQuestionQuerySource(searchEvent.getStringFromKey("QUERY_SOURCE"));
	                        answerList.add(answer);


	                       
	                        // One trace line per answer, written as the answer is added; the
	                        // position value fills two of its slots.
	                        SearchEvents.recordSearchEventAnswers(String.valueOf(answerEvent.getQuestionId()), 
	                                answerEvent.getSessionId(), answerEvent.getTimestamp().toString(),
	                                String.valueOf(answer.getId()), String.valueOf(answer.getPosition()), answer.getCollectionName(), 
	                                answer.getDocumentId(), answer.getLocale(), String.valueOf(answer.getScore()), answer.getText(),
	                                answer.getUrl(), answer.getType(), answerEvent.getTimestampStr(), String.valueOf(answer.getPageNo()), 
	                                String.valueOf(answer.getPosition()), String.valueOf(answer.getDisplayOrder()));  

	                        searchResult = null;
	                    }
	                }    
	            }		
            }
            // The list is set even when empty, so a question with no matching results still
            // publishes an answer event with zero answers.
            answerEvent.setAnswerList(answerList);
            answerEvent.setFacetClickthruId(searchEvent.getIntFromKey("FACETCLICKTHRU_ID"));
            answerEvent.setIpAddress(searchEvent.getStringFromKey("IP_ADDRESS"));
            answerEvent.setSessionUserId(searchEvent.getStringFromKey("SESSION_USER_ID"));
            answerEvent.setSessionReportingId(searchEvent.getStringFromKey("SESSION_USER_REPORTINGGROUP"));
            answerEvent.setReferer(searchEvent.getStringFromKey("REFERRER"));
            objMD5 = null;

            // Summary trace with the answer count, written only after every answer has been added.
            SearchEvents.recordSearchEventAnswerlist(String.valueOf(answerEvent.getQuestionId()), 
                    answerEvent.getSessionId(), answerEvent.getTimestamp().toString(), String.valueOf(answerEvent.getAnswerList().size()),
                    answerEvent.getTimestampStr());
                      
            return answerEvent;
        } catch (Exception ex) {
            SearchEvents.recordSearchEvent("Answer Event List Exception:" + ex.getMessage());
            return null;
        }       
    }	

	/**
	 * Builds and publishes a click-through for the selected answer. The event is created outside
	 * the try and published after it, so a failure part way still sends an event with the fields
	 * set so far.
	 */
	private static void logAddClickthru(SearchEventInfo searchEvent) {
		ClickthruEvent clickthruEvent = new ClickthruEvent();
		try {
			clickthruEvent.setFacetClickthruId(searchEvent.getIntFromKey("FACETCLICKTHRU_ID"));
			clickthruEvent.setIpAddress(searchEvent.getStringFromKey("IP_ADDRESS"));
			clickthruEvent.setQuerySource(searchEvent.getStringFromKey("QUERY_SOURCE"));
			clickthruEvent.setSessionUserId(searchEvent.getStringFromKey("SESSION_USER_ID"));
			clickthruEvent.setSessionReportingId(searchEvent.getStringFromKey("SESSION_USER_REPORTINGGROUP"));
			clickthruEvent.setReferer(searchEvent.getStringFromKey("REFERRER"));
			clickthruEvent.setTransactionId(searchEvent.getIntFromKey("TRANSACTION_ID"));
			clickthruEvent.setLocale(searchEvent.getStringFromKey("LOCALE"));
			clickthruEvent.setAnswerId(searchEvent.getIntFromKey("ANSWER_ID"));
			clickthruEvent.setSessionId(searchEvent.getStringFromKey("SESSION_ID"));
			clickthruEvent.setTimestamp(searchEvent.getDateFromKey("TIMESTAMP"));
			// The type is fixed to the search product regardless of the request type.
			clickthruEvent.setType(Actions.Products.SEARCH);

			// The question id comes from PRIOR_TRANSACTION_ID, not TRANSACTION_ID, so the click is
			// tied to the earlier question request.
			clickthruEvent.setQuestionId(searchEvent.getIntFromKey("PRIOR_TRANSACTION_ID"));
			
			clickthruEvent.setQuestionText(searchEvent.getStringFromKey("QUESTION_TEXT"));
			clickthruEvent.setAnswerText(searchEvent.getStringFromKey("ANSWER_TEXT"));
			clickthruEvent.setAnswerUrl(searchEvent.getStringFromKey("ANSWER_URL"));
			clickthruEvent.setClickthruPosition(searchEvent.getIntFromKey("CLICKTHRU_POSITION"));
			
            SearchEvents.recordSearchEventClickthru(String.valueOf(clickthruEvent.getQuestionId()), clickthruEvent.getSessionId(),
            		clickthruEvent.getTimestamp().toString(), String.valueOf(clickthruEvent.getTransactionId()), String.valueOf(clickthruEvent.getAnswerId()),
                    clickthruEvent.getLocale(), clickthruEvent.getTimestampStr());
		} catch(Exception ex) {
			SearchEvents.recordSearchEvent("Click Thru Event Exception:" + ex.getMessage());
		}
        // Published even if filling in the event failed part way
        publish(clickthruEvent);
    }
	
	/**
	 * Builds one analytics Facet for each navigation Facet in BROWSE_FACETS. An absent list gives
	 * an event with an empty facet list, while an element of another type throws and the method
	 * returns null, so the question goes out without facets.
	 */
	private static FacetEvents logAddBrowsedFacets(SearchEventInfo searchEvent) {
        try {
            FacetEvents facetEvents = new FacetEvents();
            List<com.renrevia.analytics.messages.Facet> facetList =  new ArrayList<com.renrevia.analytics.messages.Facet>();
            com.renrevia.navigate.Facet f;

            facetEvents.setIpAddress(searchEvent.getStringFromKey("IP_ADDRESS"));
            facetEvents.setQuerySource(searchEvent.getStringFromKey("QUERY_SOURCE"));
            facetEvents.setSessionUserId(searchEvent.getStringFromKey("SESSION_USER_ID"));
            facetEvents.setSessionReportingId(searchEvent.getStringFromKey("SESSION_USER_REPORTINGGROUP"));
            facetEvents.setReferer(searchEvent.getStringFromKey("REFERRER"));
            facetEvents.setSessionId(searchEvent.getStringFromKey("SESSION_ID"));
            facetEvents.setQuestionId(searchEvent.getIntFromKey("TRANSACTION_ID"));
            facetEvents.setTimestamp(searchEvent.getDateFromKey("TIMESTAMP"));

            List browseFacetList = (List)searchEvent.get("BROWSE_FACETS");

		    if ( null != browseFacetList ) {
                for (int i = 0; i < browseFacetList.size(); i++) {
                	com.renrevia.analytics.messages.Facet analyticFacet = new com.renrevia.analytics.messages.Facet();
                    // Each element must be a navigation Facet; the cast fails on anything else and
                    // ends the whole method through its catch.
                    f = (com.renrevia.navigate.Facet)browseFacetList.get(i);
		            analyticFacet.setTransactionId( searchEvent.getIntFromKey("TRANSACTION_ID") );
		            analyticFacet.setName( f.getName() );
			        analyticFacet.setFullPath( f.getFullName() );
			        analyticFacet.setType( f.getTopLevelName() );
                    facetList.add( analyticFacet );
                    
		            // Each facet is traced as it is added, using the event's shared session,
		            // timestamp and question id.
		            SearchEvents.recordSearchIntentsMatched(analyticFacet.getName(), analyticFacet.getFullPath(), facetEvents.getSessionId(),
		            		facetEvents.getTimestamp().toString(), String.valueOf(analyticFacet.getTransactionId()),
		                    String.valueOf(facetEvents.getQuestionId()), facetEvents.getTimestampStr());
                }
            }
            facetEvents.setFacetList(facetList);            
            return facetEvents;
        } catch(Exception ex) {
            SearchEvents.recordSearchEvent("Facet Event Exception:" + ex.getMessage());
            return null;
        }
	}
	
    /**
     * Publishes a deflection success or failure for a contact response; a null event returns at
     * once without any trace.
     */
    private static void logAddEscalation(SearchEventInfo searchEvent) {
        try {
            if (searchEvent == null) {
		        return;
            }   
            
            EscalationEvent escalationEvent;
            // Only "SUCCESS", in any case, counts as a successful deflection; any other value
            // gives DEFLECTION_FAILURE. If reading the key throws, the catch records it and no
            // event is published.
            if (searchEvent.getStringFromKey("DEFLECTION"). equalsIgnoreCase("SUCCESS"))
            {
                escalationEvent = new EscalationEvent(EscalationEvent.EscalationAction.DEFLECTION_SUCCESS);
            } else {
                escalationEvent = new EscalationEvent(EscalationEvent.EscalationAction.DEFLECTION_FAILURE);
            }

            escalationEvent.setIpAddress(searchEvent.getStringFromKey("IP_ADDRESS"));
            escalationEvent.setQuerySource(searchEvent.getStringFromKey("QUERY_SOURCE"));
            escalationEvent.setSessionUserId(searchEvent.getStringFromKey("SESSION_USER_ID"));
            escalationEvent.setSessionReportingId(searchEvent.getStringFromKey("SESSION_USER_REPORTINGGROUP"));
            escalationEvent.setReferer(searchEvent.getStringFromKey("REFERRER"));
            // As with click-throughs, the question id is the prior transaction, while
            // TRANSACTION_ID is kept as this event's own transaction.
            escalationEvent.setQuestionId(searchEvent.getIntFromKey("PRIOR_TRANSACTION_ID"));
            escalationEvent.setSessionId(searchEvent.getStringFromKey("SESSION_ID"));	
            escalationEvent.setTransactionId(searchEvent.getIntFromKey("TRANSACTION_ID"));
            escalationEvent.setTimestamp(searchEvent.getDateFromKey("TIMESTAMP"));
            

            publish(escalationEvent);
		} catch(Exception ex) {
            SearchEvents.recordSearchEvent("Escalation Event Exception:" + ex.getMessage());
		}
    }
	
	/**
	 * Builds the facet selection for a navigate request from the "Facet" value, whose key is
	 * spelled differently from the upper-case keys elsewhere. Returns null when that value is
	 * absent or building fails, and publishEvent then publishes nothing.
	 */
	private static FacetClickthruEvent logAddFacet(SearchEventInfo searchEvent) {

		FacetClickthruEvent facetEvent = new FacetClickthruEvent();
		com.renrevia.navigate.Facet f;
		try {
			f = (com.renrevia.navigate.Facet)searchEvent.get("Facet");
			if (f == null) {
				return null;
			}
			facetEvent.setIpAddress(searchEvent.getStringFromKey("IP_ADDRESS"));
			facetEvent.setQuerySource(searchEvent.getStringFromKey("QUERY_SOURCE"));
			facetEvent.setSessionUserId(searchEvent.getStringFromKey("SESSION_USER_ID"));
			facetEvent.setSessionReportingId(searchEvent.getStringFromKey("SESSION_USER_REPORTINGGROUP"));
			facetEvent.setReferer(searchEvent.getStringFromKey("REFERRER"));
			facetEvent.setTransactionId( searchEvent.getIntFromKey("TRANSACTION_ID") );
	        // Full path and name default to "" when null, but the top-level name is copied as it
	        // is and may be null.
	        facetEvent.setFullPath( f.getFullName() != null ? f.getFullName() : "");			
	        facetEvent.setType( f.getTopLevelName() );
	        facetEvent.setName( f.getName() != null ? f.getName() : "" );
	        facetEvent.setSessionId( searchEvent.getStringFromKey("SESSION_ID") );
	        facetEvent.setTimestamp( searchEvent.getDateFromKey("TIMESTAMP"));
	        // The selection is tied to the question of the prior transaction, not to this
	        // request's own transaction.
	        facetEvent.setQuestionId(searchEvent.getIntFromKey("PRIOR_TRANSACTION_ID"));
	        
            
            SearchEvents.recordFacetEventSelected(String.valueOf(facetEvent.getQuestionId()), facetEvent.getName(), facetEvent.getFullPath(),
            		String.valueOf(facetEvent.getTransactionId()), "", facetEvent.getTimestampStr(), facetEvent.getTimestamp().toString());            

		} catch(Exception ex) {
			SearchEvents.recordSearchEvent("Facet Event Exception:" + ex.getMessage());
			return null;
		}
		return facetEvent;
	}
	
    /**
     * Sends either a rating or a free-text feedback event, never both: a non-null
     * SearchUserRatingFeedBack value picks feedback. A non-String value there throws, and nothing
     * is published.
     */
    private static void logAddRating(SearchEventInfo searchEvent) {      
        String feedback = null;
        try {
            feedback = (String)searchEvent.get("SearchUserRatingFeedBack");
            if (feedback == null) {
                // A rating event always wraps a list with exactly one Rating built from the name
                // and number in this request.
                List<Rating> ratingList = new ArrayList<Rating>();
                RatingEvents ratingEvent = new RatingEvents();
                 
                Rating rating = new Rating(); 
                rating.setLocale(searchEvent.getStringFromKey("LOCALE"));
                rating.setRatingName(searchEvent.getStringFromKey("SearchUserRatingName"));
                rating.setRatingNo(searchEvent.getIntFromKey("SearchUserRatingNumber"));
                rating.setTransactionId(searchEvent.getIntFromKey("TRANSACTION_ID"));
                ratingList.add( rating );

                ratingEvent.setIpAddress(searchEvent.getStringFromKey("IP_ADDRESS"));
                ratingEvent.setQuerySource(searchEvent.getStringFromKey("QUERY_SOURCE"));
                ratingEvent.setSessionUserId(searchEvent.getStringFromKey("SESSION_USER_ID"));
                ratingEvent.setSessionReportingId(searchEvent.getStringFromKey("SESSION_USER_REPORTINGGROUP"));
                ratingEvent.setReferer(searchEvent.getStringFromKey("REFERRER"));
                ratingEvent.setSessionId(searchEvent.getStringFromKey("SESSION_ID"));
                ratingEvent.setTimestamp(searchEvent.getDateFromKey("TIMESTAMP"));
                
                // ORIGINAL_QUESTION_ID is preferred when the key exists, else
                // PRIOR_TRANSACTION_ID, so a rating made after paging still links to the first
                // question.
                if(searchEvent.contains("ORIGINAL_QUESTION_ID")){
                    ratingEvent.setQuestionId(searchEvent.getIntFromKey("ORIGINAL_QUESTION_ID"));
                } else {
                    ratingEvent.setQuestionId(searchEvent.getIntFromKey("PRIOR_TRANSACTION_ID"));
                }
                ratingEvent.setRatingList(ratingList);
                
                // String.valueOf turns a null session id into the text "null" instead of failing;
                // the timestamp toString has no such guard.
                SearchEvents.recordSearchRuntimeRating(rating.getLocale(), rating.getRatingName(), String.valueOf(rating.getRatingNo()),
                        String.valueOf(ratingEvent.getSessionId()), ratingEvent.getTimestamp().toString(),
                        String.valueOf(rating.getTransactionId()), String.valueOf(ratingEvent.getQuestionId()),
                        ratingEvent.getTimestampStr());

                publish(ratingEvent);
                            
            } else {
             
                // Feedback events likewise wrap a single RatingFeedback whose comments are the
                // feedback text.
                List<RatingFeedback> ratingFeedbackList = new ArrayList<RatingFeedback>();
                 
                RatingFeedbackEvents ratingFeedbackEvent = new RatingFeedbackEvents();
                 
                RatingFeedback ratingFeedback = new RatingFeedback();
                 
                ratingFeedback.setTransactionId(searchEvent.getIntFromKey("TRANSACTION_ID"));
                ratingFeedback.setComments(feedback);
                ratingFeedbackList.add(ratingFeedback);
                            
                ratingFeedbackEvent.setIpAddress(searchEvent.getStringFromKey("IP_ADDRESS"));
                ratingFeedbackEvent.setQuerySource(searchEvent.getStringFromKey("QUERY_SOURCE"));
                ratingFeedbackEvent.setSessionUserId(searchEvent.getStringFromKey("SESSION_USER_ID"));
                ratingFeedbackEvent.setSessionReportingId(searchEvent.getStringFromKey("SESSION_USER_REPORTINGGROUP"));
                ratingFeedbackEvent.setReferer(searchEvent.getStringFromKey("REFERRER"));
                ratingFeedbackEvent.setSessionId(searchEvent.getStringFromKey("SESSION_ID"));
                ratingFeedbackEvent.setTimestamp(searchEvent.getDateFromKey("TIMESTAMP"));
            
                // Same question id rule as the rating branch: ORIGINAL_QUESTION_ID when the key
                // exists, otherwise PRIOR_TRANSACTION_ID.
                if(searchEvent.contains("ORIGINAL_QUESTION_ID")){
                    ratingFeedbackEvent.setQuestionId(searchEvent.getIntFromKey("ORIGINAL_QUESTION_ID"));
                } else {
                    ratingFeedbackEvent.setQuestionId(searchEvent.getIntFromKey("PRIOR_TRANSACTION_ID"));
                }
                ratingFeedbackEvent.setRatingFeedbackList(ratingFeedbackList);
         
                SearchEvents.recordSearchRuntimeRatingFeedback(feedback, String.valueOf(ratingFeedbackEvent.getSessionId()),
                        ratingFeedbackEvent.getTimestamp().toString(), String.valueOf(ratingFeedback.getTransactionId()),
                        String.valueOf(ratingFeedbackEvent.getQuestionId()), ratingFeedbackEvent.getTimestampStr());
             
                publish(ratingFeedbackEvent);
            }
         
        } catch (Exception ex) {
            SearchEvents.recordSearchEvent("Rating Event Exception:" + ex.getMessage());
        }
     
    }
	
	/**
	 * Turns MATCHED_INTENT_HIERARCHY, a map from intent name to hierarchy path, into one Intent
	 * per entry. A missing map throws inside the try, so the method returns null and the question
	 * is published without intent events.
	 */
	private static IntentEvents logAddMatchedIntent(SearchEventInfo searchEvent) {

		try {
	        IntentEvents intentEvent =  new IntentEvents();	        
	        List<Intent> intentList = new ArrayList<Intent>();
	        
	        intentEvent.setIpAddress(searchEvent.getStringFromKey("IP_ADDRESS"));
	        intentEvent.setQuerySource(searchEvent.getStringFromKey("QUERY_SOURCE"));
	        intentEvent.setSessionUserId(searchEvent.getStringFromKey("SESSION_USER_ID"));
	        intentEvent.setSessionReportingId(searchEvent.getStringFromKey("SESSION_USER_REPORTINGGROUP"));
	        intentEvent.setReferer(searchEvent.getStringFromKey("REFERRER"));
	        intentEvent.setSessionId(searchEvent.getStringFromKey("SESSION_ID"));
	        intentEvent.setQuestionId(searchEvent.getIntFromKey("TRANSACTION_ID"));
	        intentEvent.setTimestamp(searchEvent.getDateFromKey("TIMESTAMP"));

            Map<String, String> intentHierarchies = (Map<String, String>)searchEvent.get("MATCHED_INTENT_HIERARCHY");

            for (Map.Entry<String, String> entry : intentHierarchies.entrySet()) {
				Intent analyticIntent = new Intent();
				analyticIntent.setTransactionId( searchEvent.getIntFromKey("TRANSACTION_ID") );
			 	analyticIntent.setName( entry.getKey() );
		        // An empty path falls back to the intent name; for example, "Billing" mapped to ""
		        // is stored with full path "Billing". A null path throws and loses the whole
		        // intent event.
		        analyticIntent.setFullPath( entry.getValue().length() > 0 ? entry.getValue() : entry.getKey() );
                intentList.add( analyticIntent );
		        SearchEvents.recordSearchIntentsMatched(analyticIntent.getName(), analyticIntent.getFullPath(),
		        		intentEvent.getSessionId(), intentEvent.getTimestamp().toString(),
		        		String.valueOf(analyticIntent.getTransactionId()), String.valueOf(intentEvent.getQuestionId()),
		        		intentEvent.getTimestampStr());
            }

		    intentEvent.setIntentList( intentList );                    		
            return intentEvent;		
		} catch(Exception ex) {
			SearchEvents.recordSearchEvent("Intent Event Exception:" + ex.getMessage());
			return null;
		}
	}	
	
	/**
	 * Publishes one ADD locale event per Language in LOCALES, all sharing one session id taken
	 * from the execution context.
	 */
	private static void logAddLocale(SearchEventInfo searchEvent)
    {
        // The session id starts at "0" and is replaced by the request info's session id, from a
        // fresh request info when the context holds none.
        String iqSessionID = "0";
        try
        {
            RequestInfo requestInfo = ArchExecution.assureContext().getRequestInfo();
            if (requestInfo == null)
            {
                requestInfo = new RequestInfoImpl();
            }
            iqSessionID = requestInfo.getSessionId();
            if ((iqSessionID == null) || (iqSessionID.length() == 0))
	            iqSessionID = Execution.context().getUUID().toString()  != null ? Execution.context().getUUID().toString() : "0";
        } catch (Exception ex) {
            SearchEvents.recordSearchEvent("Locale Event Exception:"  + ex.getMessage());
        }

        // A null LOCALES list publishes nothing. Each locale has its own try, so one failing
        // locale does not stop the rest.
        List<Language> locales = (List<Language>)searchEvent.get("LOCALES");
        if (locales != null) {
            for (Language lang : locales) {
                try {
                    // Every event is marked active and not default; the locale name becomes the id
                    // and the label becomes the name.
                    LocaleEvent localeEvent = new LocaleEvent(com.renrevia.analytics.messages.Actions.LocaleAction.ADD);
			        localeEvent.setIpAddress(searchEvent.getStringFromKey("IP_ADDRESS"));
			        localeEvent.setQuerySource(searchEvent.getStringFromKey("QUERY_SOURCE"));
			        localeEvent.setSessionUserId(searchEvent.getStringFromKey("SESSION_USER_ID"));
			        localeEvent.setSessionReportingId(searchEvent.getStringFromKey("SESSION_USER_REPORTINGGROUP"));
			        localeEvent.setReferer(searchEvent.getStringFromKey("REFERRER"));			       
			        localeEvent.setSessionId( iqSessionID );
			        localeEvent.setId( lang.getName() );
			        localeEvent.setName( lang.getLabel() );
                    localeEvent.setTimestamp( searchEvent.getDateFromKey("TIMESTAMP") );
			        localeEvent.setType( Actions.Products.SEARCH );
                    localeEvent.setIsActive( 'Y' );
                    localeEvent.setIsDefault( 'N' );
                                        
                    SearchEvents.recordSearchLocales(localeEvent.getSessionId(), String.valueOf(localeEvent.getId()), localeEvent.getName(),
                    	localeEvent.getTimestamp().toString(), localeEvent.getTimestampStr());

			        publish(localeEvent);
                } catch (Exception ex) {
                    SearchEvents.recordSearchEvent("Locale Event Exception:" + ex.getMessage());
                }
            }
        }
	}

    /**
     * Builds the segment event from USER_SEGMENT. Both question id and transaction id come from
     * TRANSACTION_ID, because the segment belongs to the question being asked. Returns null on any
     * exception.
     */
    private static UserSegmentEvent logAddUserSegment(SearchEventInfo searchEvent) {
        try
        {
            UserSegmentEvent userSegmentEvent = new UserSegmentEvent(); 
            userSegmentEvent.setIpAddress(searchEvent.getStringFromKey("IP_ADDRESS"));
            userSegmentEvent.setQuerySource(searchEvent.getStringFromKey("QUERY_SOURCE"));
            userSegmentEvent.setSessionUserId(searchEvent.getStringFromKey("SESSION_USER_ID"));
            userSegmentEvent.setSessionReportingId(searchEvent.getStringFromKey("SESSION_USER_REPORTINGGROUP"));
            userSegmentEvent.setReferer(searchEvent.getStringFromKey("REFERRER"));
			
            userSegmentEvent.setSessionId( searchEvent.getStringFromKey("SESSION_ID") );
	        userSegmentEvent.setName( searchEvent.getStringFromKey("USER_SEGMENT") );			
            userSegmentEvent.setQuestionId(searchEvent.getIntFromKey("TRANSACTION_ID"));
            
		    userSegmentEvent.setTransactionId(searchEvent.getIntFromKey("TRANSACTION_ID"));                    
		    userSegmentEvent.setTimestamp( searchEvent.getDateFromKey("TIMESTAMP"));

            SearchEvents.recordSearchUserSegment(userSegmentEvent.getSessionId(), 
					    					     userSegmentEvent.getName(),
					    					     String.valueOf(userSegmentEvent.getQuestionId()),
					    					     String.valueOf(userSegmentEvent.getTransactionId()),
					    					     userSegmentEvent.getTimestamp().toString(),
					    					     userSegmentEvent.getTimestampStr() );

            return userSegmentEvent;

        } catch(Exception ex) {
            SearchEvents.recordSearchEvent("User Segment Event Exception:" + ex.getMessage());
            return null;
        }
    }	
	
	/**
	 * Turns MATCHED_CONCEPTS, a list of concept names as strings, into one Concept each. The list
	 * is read before the try but used inside it, so a null list returns null rather than throwing.
	 */
	private static ConceptEvents logAddMatchedConcept(SearchEventInfo searchEvent) {
				
		List matchedConcepts = (List)searchEvent.get("MATCHED_CONCEPTS");
        ConceptEvents conceptEvents = new ConceptEvents();
		String conceptName = "";
						
		try {
		        conceptEvents.setIpAddress(searchEvent.getStringFromKey("IP_ADDRESS"));
		        conceptEvents.setQuerySource(searchEvent.getStringFromKey("QUERY_SOURCE"));
		        conceptEvents.setSessionUserId(searchEvent.getStringFromKey("SESSION_USER_ID"));
		        conceptEvents.setSessionReportingId(searchEvent.getStringFromKey("SESSION_USER_REPORTINGGROUP"));
		        conceptEvents.setReferer(searchEvent.getStringFromKey("REFERRER"));
		        conceptEvents.setSessionId(searchEvent.getStringFromKey("SESSION_ID"));
		        conceptEvents.setQuestionId(searchEvent.getIntFromKey("TRANSACTION_ID"));
		        conceptEvents.setTimestamp(searchEvent.getDateFromKey("TIMESTAMP"));
		        List<Concept> conceptList = new ArrayList<Concept>();
		        for (int i = 0; i < matchedConcepts.size(); i++) {
		               conceptName = (String)matchedConcepts.get(i);
		               Concept analyticConcept = new Concept();
		               analyticConcept.setTransactionId(searchEvent.getIntFromKey("TRANSACTION_ID"));
		               // A negative question id is replaced by the concept's transaction id, so
		               // the id recorded for later concepts can differ from the one read at the
		               // start.
		               if( conceptEvents.getQuestionId() < 0 ) {		
		                   conceptEvents.setQuestionId(analyticConcept.getTransactionId());
		               }		               
		               analyticConcept.setName( conceptName );
                       conceptList.add( analyticConcept );
                       
                       SearchEvents.recordSearchConceptsMatched(conceptName, conceptEvents.getSessionId(),
	                           conceptEvents.getTimestamp().toString(), String.valueOf(analyticConcept.getTransactionId()),
	                           String.valueOf(conceptEvents.getQuestionId()), conceptEvents.getTimestampStr());
		        }		

                conceptEvents.setConceptList(conceptList);

                return conceptEvents;
		} catch(Exception ex) {
			SearchEvents.recordSearchEvent("Concept Event Exception:" + ex.getMessage());
			return null;
		}
	}
	
	/**
	 * Builds the paging event. PageNumber is parsed with Integer.valueOf, so a missing or
	 * non-numeric value returns null, and publishEvent then publishes neither the page nor its
	 * answers.
	 */
	private static PagingEvent logAddPaging(SearchEventInfo searchEvent) {
		PagingEvent pagingEvent = new PagingEvent();
		try {
	        pagingEvent.setIpAddress(searchEvent.getStringFromKey("IP_ADDRESS"));
	        pagingEvent.setQuerySource(searchEvent.getStringFromKey("QUERY_SOURCE"));
	        pagingEvent.setSessionUserId(searchEvent.getStringFromKey("SESSION_USER_ID"));
	        pagingEvent.setSessionReportingId(searchEvent.getStringFromKey("SESSION_USER_REPORTINGGROUP"));
	        pagingEvent.setReferer(searchEvent.getStringFromKey("REFERRER"));	        	        
	        pagingEvent.setTransactionId(searchEvent.getIntFromKey("TRANSACTION_ID"));
	        pagingEvent.setPageNo(Integer.valueOf(searchEvent.getStringFromKey("PageNumber")));
	        pagingEvent.setQuestionText(searchEvent.getStringFromKey("QUESTION_TEXT")); 
	        pagingEvent.setSessionId(searchEvent.getStringFromKey("SESSION_ID"));        
	        pagingEvent.setTimestamp(searchEvent.getDateFromKey("TIMESTAMP"));
	        // Paging is tied to ORIGINAL_QUESTION_ID, the same id publishEvent uses for the
	        // answers attached to this page.
	        pagingEvent.setQuestionId(searchEvent.getIntFromKey("ORIGINAL_QUESTION_ID"));
	        
                       
            SearchEvents.recordSearchEventPaging(String.valueOf(pagingEvent.getQuestionId()), pagingEvent.getSessionId(),
                    pagingEvent.getTimestampStr(), String.valueOf(pagingEvent.getTransactionId()),
                    String.valueOf(pagingEvent.getPageNo()), pagingEvent.getTimestamp().toString());          
                                            
            return pagingEvent;
		} catch (Exception ex) {
			SearchEvents.recordSearchEvent("Paging Event Exception:" + ex.getMessage());
            return null;
		}
	}
	
	/**
	 * Sends the portlet list from SearchEventUtil.getPortlets; only TIMESTAMP is read from the
	 * event. Each portlet is traced, and any failure, including a null list, is recorded and
	 * nothing is published.
	 */
	public static void publishPortlet(SearchEventInfo searchEvent) {
		
		try {
            PortletEvents portletEvents = new PortletEvents();
            Portlet portlet;
            List portletList = SearchEventUtil.getPortlets();
            for (int i = 0; i < portletList.size(); i++) {
                portlet = (Portlet)portletList.get(i);
                SearchEvents.recordSearchPortlet(String.valueOf(portlet.getKey()), portlet.getValue());
            }
            portletEvents.setTimestamp(searchEvent.getDateFromKey("TIMESTAMP"));
            portletEvents.setPortletList(portletList);          
            publish(portletEvents);
		} catch (Exception ex) {
			SearchEvents.recordSearchEvent("Portlet Event Exception:" + ex.getMessage());
		}
	}
	
    /**
     * Sends any event object through the client manager. LoggableList is checked first, so an
     * object that is both kinds goes through the list overload. Catching Throwable keeps transport
     * errors from reaching the search request, and an object of neither kind is only recorded as
     * unsupported.
     */
    private static void publish(Object event) {
    	try {
    		if(event instanceof com.renrevia.analytics.messages.log.LoggableList) {
    			clientManager.getInstance().log((com.renrevia.analytics.messages.log.LoggableList)event);
    		} else if(event instanceof com.renrevia.analytics.messages.log.Loggable) {
    			clientManager.getInstance().log((com.renrevia.analytics.messages.log.Loggable)event);    		
    		} else {
    			SearchEvents.recordSearchEvent("Event : " + event.toString() + " Warning : Unsupported event");
    		}
    	} catch(Throwable ex) {
    		SearchEvents.recordSearchEvent("Error publishing to JMS queue, exception : " + ex);
    	}
    }
}

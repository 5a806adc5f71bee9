/*
 * Defines a fixed set of search-analytics event types as static EventDefinition constants, and
 * offers a pair of static record methods for each type that hand caller-supplied string values to
 * an EventManager. Each definition pairs a positional list of field names with a MessageDefinition
 * built under the same module string. Every record method packs its arguments into an Object array
 * in exactly the order of that definition's name list, so position, not name, links a value to its
 * field. The overload without an EventManager takes one from Execution.context() and delegates to
 * the overload that accepts it. endEvent follows the same two-step pattern for ending an instance.
 */
package com.renrevia.analytics.event.message;

import com.renrevia.event.EventConstants;
import com.renrevia.event.EventDefinition;
import com.renrevia.event.EventHelper;
import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;
import com.renrevia.infra.Execution;
import com.renrevia.log.MessageConstants;
import com.renrevia.log.MessageDefinition;

/**
 * Holds only static members, so no per-instance state exists. All definitions are built once, in
 * declaration order, when the class is initialized, before any record method can use them.
 */
public class SearchEvents
	implements MessageConstants, EventConstants
{
	private static final String __ident = "$Revision: 39171 $";

	/**
	 * Module name shared by every EventDefinition and MessageDefinition below. It equals this
	 * class's package name, and each definition pairs it with its own event name string.
	 */
	private static final String ANALYTICS_EVENTS_MANAGER_MODULE = "com.renrevia.analytics.event.message";

	/**
	 * A single field named Event. In every definition in this class, the middle integer given to
	 * MessageDefinition.create equals the length of the field-name array: 1 here, 9 for
	 * SEARCH_EVENT_QUESTION and 16 for SEARCH_EVENT_ANSWERS. When a field is added or removed,
	 * both are kept in step.
	 */
	public static final EventDefinition SEARCH_EVENT = EventHelper.createAtomic( ANALYTICS_EVENTS_MANAGER_MODULE, "SEARCH_EVENT", 0, 0,

		new String[] { "Event" },

		MessageDefinition.create( ANALYTICS_EVENTS_MANAGER_MODULE, "SEARCH_EVENT", 3, 1, 8 ) );

	/**
	 * This field order fixes the argument order of recordSearchEventQuestion. TimeStampStr comes
	 * before TimeStamp here, the reverse of several later definitions, so an argument list copied
	 * from another event type cannot be assumed to fit.
	 */
	public static final EventDefinition SEARCH_EVENT_QUESTION = EventHelper.createAtomic( ANALYTICS_EVENTS_MANAGER_MODULE, "SEARCH_EVENT_QUESTION", 0, 0,

		new String[] { "TransId", "SessionId", "Text", "NormalizedText", "IpAddress", "Locale", "QuerySource", "TimeStampStr", "TimeStamp" },

		MessageDefinition.create( ANALYTICS_EVENTS_MANAGER_MODULE, "SEARCH_EVENT_QUESTION", 3, 9, 8 ) );

	/**
	 * PageNo is carried as a String like every other value. Nothing in this class parses or checks
	 * it, so whatever text the caller passes is what gets recorded.
	 */
	public static final EventDefinition SEARCH_EVENT_PAGING = EventHelper.createAtomic( ANALYTICS_EVENTS_MANAGER_MODULE, "SEARCH_EVENT_PAGING", 0, 0,

		new String[] { "QuestionId", "SessionId", "TimeStampStr", "TransId", "PageNo", "TimeStamp" },

		MessageDefinition.create( ANALYTICS_EVENTS_MANAGER_MODULE, "SEARCH_EVENT_PAGING", 3, 6, 8 ) );

	/**
	 * TimeStamp is third and TimeStampStr is last here, an order that differs from
	 * SEARCH_EVENT_PAGING even though both begin with QuestionId and SessionId.
	 */
	public static final EventDefinition SEARCH_EVENT_CLICKTHRU = EventHelper.createAtomic( ANALYTICS_EVENTS_MANAGER_MODULE, "SEARCH_EVENT_CLICKTHRU", 0, 0,

		new String[] { "QuestionId", "SessionId", "TimeStamp", "TransId", "AnswerId", "Locale", "TimeStampStr" },

		MessageDefinition.create( ANALYTICS_EVENTS_MANAGER_MODULE, "SEARCH_EVENT_CLICKTHRU", 3, 7, 8 ) );

	/**
	 * The widest definition, with 16 names matching the 16 given to MessageDefinition.create.
	 * AnswerPosition, Position and DisplayOrder are three separate string fields, each filled from
	 * its own parameter.
	 */
	public static final EventDefinition SEARCH_EVENT_ANSWERS = EventHelper.createAtomic( ANALYTICS_EVENTS_MANAGER_MODULE, "SEARCH_EVENT_ANSWERS", 0, 0,

		new String[] { "QuestionId", "SessionId", "TimeStamp", "AnswerId", "AnswerPosition", "CollectionName", "DocumentId", "Locale ", "Score", "Text", "Url", "Type", "TimeStampStr", "PageNo", "Position", "DisplayOrder" },

		MessageDefinition.create( ANALYTICS_EVENTS_MANAGER_MODULE, "SEARCH_EVENT_ANSWERS", 3, 16, 8 ) );

	/**
	 * NoOfAnswers is a count passed as text. The definition has five names, and the matching
	 * record methods take five value parameters in the same order.
	 */
	public static final EventDefinition SEARCH_EVENT_ANSWERLIST = EventHelper.createAtomic( ANALYTICS_EVENTS_MANAGER_MODULE, "SEARCH_EVENT_ANSWERLIST", 0, 0,

		new String[] { "QuestionId", "SessionId", "TimeStamp", "NoOfAnswers", "TimeStampStr" },

		MessageDefinition.create( ANALYTICS_EVENTS_MANAGER_MODULE, "SEARCH_EVENT_ANSWERLIST", 3, 5, 8 ) );

	/**
	 * Uses TransactionId rather than TransId and has no SessionId field, unlike the search events
	 * above. recordFacetEventSelected follows this list exactly.
	 */
	public static final EventDefinition FACET_EVENT_SELECTED = EventHelper.createAtomic( ANALYTICS_EVENTS_MANAGER_MODULE, "FACET_EVENT_SELECTED", 0, 0,

		new String[] { "QuestionId", "FacetName", "FacetFullPath", "TransactionId", "Locale", "TimeStampStr", "TimeStamp" },

		MessageDefinition.create( ANALYTICS_EVENTS_MANAGER_MODULE, "FACET_EVENT_SELECTED", 3, 7, 8 ) );

	/**
	 * TransactionId and PrevTransactionId are separate positions, sixth and seventh. Since every
	 * parameter is a String, swapping the two arguments in a call would silently store each value
	 * under the other's name.
	 */
	public static final EventDefinition SEARCH_RUNTIME_RATING = EventHelper.createAtomic( ANALYTICS_EVENTS_MANAGER_MODULE, "SEARCH_RUNTIME_RATING", 0, 0,

		new String[] { "Locale", "RatingName", "RatingNum", "SessionId", "TimeStamp", "TransactionId", "PrevTransactionId", "TimeStampStr" },

		MessageDefinition.create( ANALYTICS_EVENTS_MANAGER_MODULE, "SEARCH_RUNTIME_RATING", 3, 8, 8 ) );

	/**
	 * The last five names match the last five of SEARCH_RUNTIME_RATING in the same order. Only the
	 * leading Feedback field differs.
	 */
	public static final EventDefinition SEARCH_RUNTIME_RATING_FEEDBACK = EventHelper.createAtomic( ANALYTICS_EVENTS_MANAGER_MODULE, "SEARCH_RUNTIME_RATING_FEEDBACK", 0, 0,

		new String[] { "Feedback", "SessionId", "TimeStamp", "TransactionId", "PrevTransactionId", "TimeStampStr" },

		MessageDefinition.create( ANALYTICS_EVENTS_MANAGER_MODULE, "SEARCH_RUNTIME_RATING_FEEDBACK", 3, 6, 8 ) );

	/**
	 * Seven names, the same count as SEARCH_EVENT_CLICKTHRU and FACET_EVENT_SELECTED, each with 7
	 * given to MessageDefinition.create. FullPath is second and QuestionId sixth.
	 */
	public static final EventDefinition SEARCH_INTENTS_MATCHED = EventHelper.createAtomic( ANALYTICS_EVENTS_MANAGER_MODULE, "SEARCH_INTENTS_MATCHED", 0, 0,

		new String[] { "IntentName", "FullPath", "SessionId", "TimeStamp", "TransactionId", "QuestionId", "TimeStampStr" },

		MessageDefinition.create( ANALYTICS_EVENTS_MANAGER_MODULE, "SEARCH_INTENTS_MATCHED", 3, 7, 8 ) );

	/**
	 * Its tail of SessionId, TimeStamp, TransactionId, QuestionId and TimeStampStr is the same as
	 * in SEARCH_INTENTS_MATCHED, with no FullPath field.
	 */
	public static final EventDefinition SEARCH_CONCEPTS_MATCHED = EventHelper.createAtomic( ANALYTICS_EVENTS_MANAGER_MODULE, "SEARCH_CONCEPTS_MATCHED", 0, 0,

		new String[] { "ConceptName", "SessionId", "TimeStamp", "TransactionId", "QuestionId", "TimeStampStr" },

		MessageDefinition.create( ANALYTICS_EVENTS_MANAGER_MODULE, "SEARCH_CONCEPTS_MATCHED", 3, 6, 8 ) );

	/**
	 * Starts with SessionId and keeps LocaleId and LocaleName as separate strings. It has no
	 * QuestionId or TransactionId field.
	 */
	public static final EventDefinition SEARCH_LOCALES = EventHelper.createAtomic( ANALYTICS_EVENTS_MANAGER_MODULE, "SEARCH_LOCALES", 0, 0,

		new String[] { "SessionId", "LocaleId", "LocaleName", "TimeStamp", "TimeStampStr" },

		MessageDefinition.create( ANALYTICS_EVENTS_MANAGER_MODULE, "SEARCH_LOCALES", 3, 5, 8 ) );

	/**
	 * QuestionId comes before TransactionId here, while the concept and intent definitions put
	 * TransactionId first.
	 */
	public static final EventDefinition SEARCH_USER_SEGMENT = EventHelper.createAtomic( ANALYTICS_EVENTS_MANAGER_MODULE, "SEARCH_USER_SEGMENT", 0, 0,

		new String[] { "SessionId", "Name", "QuestionId", "TransactionId", "TimeStamp", "TimeStampStr" },

		MessageDefinition.create( ANALYTICS_EVENTS_MANAGER_MODULE, "SEARCH_USER_SEGMENT", 3, 6, 8 ) );

	/**
	 * A plain Key and Value pair, the smallest definition after SEARCH_EVENT. This class attaches
	 * no session or timestamp field to it.
	 */
	public static final EventDefinition SEARCH_PORTLET = EventHelper.createAtomic( ANALYTICS_EVENTS_MANAGER_MODULE, "SEARCH_PORTLET", 0, 0,

		new String[] { "Key", "Value" },

		MessageDefinition.create( ANALYTICS_EVENTS_MANAGER_MODULE, "SEARCH_PORTLET", 3, 2, 8 ) );

	/**
	 * Looks up the manager from Execution.context() on every call rather than caching it, then
	 * delegates. The result is whatever the manager's record call returns.
	 */
	public static final EventInstance recordSearchEvent(String Event)
	{
		EventManager eventManager = Execution.context().eventManager();

		return recordSearchEvent( eventManager,Event );
	}

	/**
	 * Wraps the single string in a one-element array, matching the one field name of SEARCH_EVENT.
	 */
	public static final EventInstance recordSearchEvent(EventManager eventManager, String Event)
	{
		return eventManager.record(SEARCH_EVENT,

			new Object[] { Event });
	}

	/**
	 * Nine String parameters in the order of the SEARCH_EVENT_QUESTION names. The compiler cannot
	 * catch two swapped arguments, because every parameter has the same type.
	 */
	public static final EventInstance recordSearchEventQuestion(String TransId, String SessionId, String Text, String NormalizedText, String IpAddress, String Locale, String QuerySource, String TimeStampStr, String TimeStamp)
	{
		EventManager eventManager = Execution.context().eventManager();

		return recordSearchEventQuestion( eventManager,TransId, SessionId, Text, NormalizedText, IpAddress, Locale, QuerySource, TimeStampStr, TimeStamp );
	}

	/**
	 * Array position i holds the value for name i of SEARCH_EVENT_QUESTION; for example, position
	 * 0 is TransId and position 8 is TimeStamp.
	 */
	public static final EventInstance recordSearchEventQuestion(EventManager eventManager, String TransId, String SessionId, String Text, String NormalizedText, String IpAddress, String Locale, String QuerySource, String TimeStampStr, String TimeStamp)
	{
		return eventManager.record(SEARCH_EVENT_QUESTION,

			new Object[] { TransId, SessionId, Text, NormalizedText, IpAddress, Locale, QuerySource, TimeStampStr, TimeStamp });
	}

	public static final EventInstance recordSearchEventPaging(String QuestionId, String SessionId, String TimeStampStr, String TransId, String PageNo, String TimeStamp)
	{
		EventManager eventManager = Execution.context().eventManager();

		return recordSearchEventPaging( eventManager,QuestionId, SessionId, TimeStampStr, TransId, PageNo, TimeStamp );
	}

	/**
	 * The array order QuestionId, SessionId, TimeStampStr, TransId, PageNo, TimeStamp mirrors
	 * SEARCH_EVENT_PAGING, so PageNo lands at index 4.
	 */
	public static final EventInstance recordSearchEventPaging(EventManager eventManager, String QuestionId, String SessionId, String TimeStampStr, String TransId, String PageNo, String TimeStamp)
	{
		return eventManager.record(SEARCH_EVENT_PAGING,

			new Object[] { QuestionId, SessionId, TimeStampStr, TransId, PageNo, TimeStamp });
	}

	public static final EventInstance recordSearchEventClickthru(String QuestionId, String SessionId, String TimeStamp, String TransId, String AnswerId, String Locale, String TimeStampStr)
	{
		EventManager eventManager = Execution.context().eventManager();

		return recordSearchEventClickthru( eventManager,QuestionId, SessionId, TimeStamp, TransId, AnswerId, Locale, TimeStampStr );
	}

	/**
	 * TimeStamp goes at index 2 and TimeStampStr at index 6, matching SEARCH_EVENT_CLICKTHRU
	 * rather than the question event's order.
	 */
	public static final EventInstance recordSearchEventClickthru(EventManager eventManager, String QuestionId, String SessionId, String TimeStamp, String TransId, String AnswerId, String Locale, String TimeStampStr)
	{
		return eventManager.record(SEARCH_EVENT_CLICKTHRU,

			new Object[] { QuestionId, SessionId, TimeStamp, TransId, AnswerId, Locale, TimeStampStr });
	}

	/**
	 * Sixteen positional strings. A list this long is where a misplaced argument is easiest to
	 * make, and the values pass through without any check.
	 */
	public static final EventInstance recordSearchEventAnswers(String QuestionId, String SessionId, String TimeStamp, String AnswerId, String AnswerPosition, String CollectionName, String DocumentId, String Locale, String Score, String Text, String Url, String Type, String TimeStampStr, String PageNo, String Position, String DisplayOrder)
	{
		EventManager eventManager = Execution.context().eventManager();

		return recordSearchEventAnswers( eventManager,QuestionId, SessionId, TimeStamp, AnswerId, AnswerPosition, CollectionName, DocumentId, Locale, Score, Text, Url, Type, TimeStampStr, PageNo, Position, DisplayOrder );
	}

	/**
	 * The value array mirrors the SEARCH_EVENT_ANSWERS names one for one, so index 7 carries the
	 * Locale parameter and index 15 carries DisplayOrder.
	 */
	public static final EventInstance recordSearchEventAnswers(EventManager eventManager, String QuestionId, String SessionId, String TimeStamp, String AnswerId, String AnswerPosition, String CollectionName, String DocumentId, String Locale, String Score, String Text, String Url, String Type, String TimeStampStr, String PageNo, String Position, String DisplayOrder)
	{
		return eventManager.record(SEARCH_EVENT_ANSWERS,

			new Object[] { QuestionId, SessionId, TimeStamp, AnswerId, AnswerPosition, CollectionName, DocumentId, Locale, Score, Text, Url, Type, TimeStampStr, PageNo, Position, DisplayOrder });
	}

	public static final EventInstance recordSearchEventAnswerlist(String QuestionId, String SessionId, String TimeStamp, String NoOfAnswers, String TimeStampStr)
	{
		EventManager eventManager = Execution.context().eventManager();

		return recordSearchEventAnswerlist( eventManager,QuestionId, SessionId, TimeStamp, NoOfAnswers, TimeStampStr );
	}

	/**
	 * Five values in definition order; NoOfAnswers sits at index 3, between TimeStamp and
	 * TimeStampStr.
	 */
	public static final EventInstance recordSearchEventAnswerlist(EventManager eventManager, String QuestionId, String SessionId, String TimeStamp, String NoOfAnswers, String TimeStampStr)
	{
		return eventManager.record(SEARCH_EVENT_ANSWERLIST,

			new Object[] { QuestionId, SessionId, TimeStamp, NoOfAnswers, TimeStampStr });
	}

	/**
	 * Takes no SessionId because FACET_EVENT_SELECTED has none. TimeStampStr comes before
	 * TimeStamp, as in SEARCH_EVENT_QUESTION.
	 */
	public static final EventInstance recordFacetEventSelected(String QuestionId, String FacetName, String FacetFullPath, String TransactionId, String Locale, String TimeStampStr, String TimeStamp)
	{
		EventManager eventManager = Execution.context().eventManager();

		return recordFacetEventSelected( eventManager,QuestionId, FacetName, FacetFullPath, TransactionId, Locale, TimeStampStr, TimeStamp );
	}

	public static final EventInstance recordFacetEventSelected(EventManager eventManager, String QuestionId, String FacetName, String FacetFullPath, String TransactionId, String Locale, String TimeStampStr, String TimeStamp)
	{
		return eventManager.record(FACET_EVENT_SELECTED,

			new Object[] { QuestionId, FacetName, FacetFullPath, TransactionId, Locale, TimeStampStr, TimeStamp });
	}

	public static final EventInstance recordSearchRuntimeRating(String Locale, String RatingName, String RatingNum, String SessionId, String TimeStamp, String TransactionId, String PrevTransactionId, String TimeStampStr)
	{
		EventManager eventManager = Execution.context().eventManager();

		return recordSearchRuntimeRating( eventManager,Locale, RatingName, RatingNum, SessionId, TimeStamp, TransactionId, PrevTransactionId, TimeStampStr );
	}

	/**
	 * PrevTransactionId sits at index 6, right after TransactionId at index 5. Locale leads at
	 * index 0.
	 */
	public static final EventInstance recordSearchRuntimeRating(EventManager eventManager, String Locale, String RatingName, String RatingNum, String SessionId, String TimeStamp, String TransactionId, String PrevTransactionId, String TimeStampStr)
	{
		return eventManager.record(SEARCH_RUNTIME_RATING,

			new Object[] { Locale, RatingName, RatingNum, SessionId, TimeStamp, TransactionId, PrevTransactionId, TimeStampStr });
	}

	public static final EventInstance recordSearchRuntimeRatingFeedback(String Feedback, String SessionId, String TimeStamp, String TransactionId, String PrevTransactionId, String TimeStampStr)
	{
		EventManager eventManager = Execution.context().eventManager();

		return recordSearchRuntimeRatingFeedback( eventManager,Feedback, SessionId, TimeStamp, TransactionId, PrevTransactionId, TimeStampStr );
	}

	/**
	 * Feedback is at index 0, and the remaining five values follow the order shared with the
	 * rating event.
	 */
	public static final EventInstance recordSearchRuntimeRatingFeedback(EventManager eventManager, String Feedback, String SessionId, String TimeStamp, String TransactionId, String PrevTransactionId, String TimeStampStr)
	{
		return eventManager.record(SEARCH_RUNTIME_RATING_FEEDBACK,

			new Object[] { Feedback, SessionId, TimeStamp, TransactionId, PrevTransactionId, TimeStampStr });
	}

	public static final EventInstance recordSearchIntentsMatched(String IntentName, String FullPath, String SessionId, String TimeStamp, String TransactionId, String QuestionId, String TimeStampStr)
	{
		EventManager eventManager = Execution.context().eventManager();

		return recordSearchIntentsMatched( eventManager,IntentName, FullPath, SessionId, TimeStamp, TransactionId, QuestionId, TimeStampStr );
	}

	/**
	 * IntentName and FullPath fill indexes 0 and 1, ahead of the session and transaction
	 * identifiers.
	 */
	public static final EventInstance recordSearchIntentsMatched(EventManager eventManager, String IntentName, String FullPath, String SessionId, String TimeStamp, String TransactionId, String QuestionId, String TimeStampStr)
	{
		return eventManager.record(SEARCH_INTENTS_MATCHED,

			new Object[] { IntentName, FullPath, SessionId, TimeStamp, TransactionId, QuestionId, TimeStampStr });
	}

	public static final EventInstance recordSearchConceptsMatched(String ConceptName, String SessionId, String TimeStamp, String TransactionId, String QuestionId, String TimeStampStr)
	{
		EventManager eventManager = Execution.context().eventManager();

		return recordSearchConceptsMatched( eventManager,ConceptName, SessionId, TimeStamp, TransactionId, QuestionId, TimeStampStr );
	}

	/**
	 * The same value order as the intent array with FullPath removed, so QuestionId moves from
	 * index 5 to index 4.
	 */
	public static final EventInstance recordSearchConceptsMatched(EventManager eventManager, String ConceptName, String SessionId, String TimeStamp, String TransactionId, String QuestionId, String TimeStampStr)
	{
		return eventManager.record(SEARCH_CONCEPTS_MATCHED,

			new Object[] { ConceptName, SessionId, TimeStamp, TransactionId, QuestionId, TimeStampStr });
	}

	public static final EventInstance recordSearchLocales(String SessionId, String LocaleId, String LocaleName, String TimeStamp, String TimeStampStr)
	{
		EventManager eventManager = Execution.context().eventManager();

		return recordSearchLocales( eventManager,SessionId, LocaleId, LocaleName, TimeStamp, TimeStampStr );
	}

	/**
	 * SessionId leads at index 0, and TimeStampStr closes the array at index 4.
	 */
	public static final EventInstance recordSearchLocales(EventManager eventManager, String SessionId, String LocaleId, String LocaleName, String TimeStamp, String TimeStampStr)
	{
		return eventManager.record(SEARCH_LOCALES,

			new Object[] { SessionId, LocaleId, LocaleName, TimeStamp, TimeStampStr });
	}

	public static final EventInstance recordSearchUserSegment(String SessionId, String Name, String QuestionId, String TransactionId, String TimeStamp, String TimeStampStr)
	{
		EventManager eventManager = Execution.context().eventManager();

		return recordSearchUserSegment( eventManager,SessionId, Name, QuestionId, TransactionId, TimeStamp, TimeStampStr );
	}

	/**
	 * Name is at index 1 and QuestionId at index 2, ahead of TransactionId at index 3.
	 */
	public static final EventInstance recordSearchUserSegment(EventManager eventManager, String SessionId, String Name, String QuestionId, String TransactionId, String TimeStamp, String TimeStampStr)
	{
		return eventManager.record(SEARCH_USER_SEGMENT,

			new Object[] { SessionId, Name, QuestionId, TransactionId, TimeStamp, TimeStampStr });
	}

	/**
	 * Uses the context manager and delegates, like every other overload without a manager.
	 */
	public static final EventInstance recordSearchPortlet(String Key, String Value)
	{
		EventManager eventManager = Execution.context().eventManager();

		return recordSearchPortlet( eventManager,Key, Value );
	}

	/**
	 * A two-element array with Key at index 0 and Value at index 1.
	 */
	public static final EventInstance recordSearchPortlet(EventManager eventManager, String Key, String Value)
	{
		return eventManager.record(SEARCH_PORTLET,

			new Object[] { Key, Value });
	}

	/**
	 * Ends an instance on the manager from the current Execution context. For an instance recorded
	 * through an explicit-manager overload, the two-argument endEvent lets the caller end it on
	 * that same manager instead.
	 */
	public static void endEvent(EventInstance eventInstance)
	{
		EventManager eventManager = Execution.context().eventManager();

		endEvent( eventManager,eventInstance );
	}

	/**
	 * Only forwards to EventManager.end. There is no null check here, so the result of passing a
	 * null instance depends on the manager.
	 */
	public static void endEvent(EventManager eventManager, EventInstance eventInstance)
	{
		eventManager.end(eventInstance);
	}
}

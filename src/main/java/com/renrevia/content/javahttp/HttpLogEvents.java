/*
 * Defines the HTTP crawler's log messages and events as static constants, each paired with static
 * helpers that build its argument array in a fixed order. Every message has two overloads: one
 * fetches the LogWriter from Execution.context() on each call and passes it to the other, which
 * builds the array and calls forceWrite only after shouldWrite accepts that definition. Event
 * helpers use the same two-overload shape around EventManager. Most call record once, but
 * START_CRAWLING_STARTING_POINT is opened with start and closed by handing its returned instance
 * to endEvent. All fields are static finals set at class initialization, so the helpers keep no
 * mutable state of their own.
 */
package com.renrevia.content.javahttp;

import com.renrevia.event.EventConstants;
import com.renrevia.event.EventDefinition;
import com.renrevia.event.EventHelper;
import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;
import com.renrevia.infra.Execution;
import com.renrevia.log.LogWriter;
import com.renrevia.log.MessageConstants;
import com.renrevia.log.MessageDefinition;

/**
 * Holds only static members, so it is used through the class name. The helpers further down follow
 * the order of the constants: one overload pair per message, then one pair per event. That order
 * shows where a new entry belongs.
 */
public class HttpLogEvents implements MessageConstants, EventConstants 
{
    private static final String __ident =
	"$Revision: 53937 $";

    private static final String WEB_CRAWLER_MODULE = "com.renrevia.content.javahttp";

    /**
     * Each definition is built once at class load from the module string, its own name and three
     * numbers. In every definition in this class the middle number equals the count of arguments
     * its helper passes: 1 here for urlToCheck, 0 for the empty-array messages, 4 for
     * WORKER_THREADS_STATUS. The message definitions nested in the events match the length of
     * their field-name arrays the same way. Changing a helper's arguments without its definition
     * would break that match.
     */
    public static final MessageDefinition URLCHECK = MessageDefinition.create("com.renrevia.content.javahttp", "URLCHECK", 4, 1, 0);

    /**
     * Url allowed, starting point
     */
    public static final MessageDefinition URL_ALLOWED_STARTING_POINT = MessageDefinition.create("com.renrevia.content.javahttp", "URL_ALLOWED_STARTING_POINT", 3, 1, 0);

    /**
     * URL not allowed by URLCHECK {0}
     */
    public static final MessageDefinition URL_NOT_ALLOWED_BY_URLCHECK = MessageDefinition.create("com.renrevia.content.javahttp", "URL_NOT_ALLOWED_BY_URLCHECK", 4, 1, 0);

    /**
     * URL allowed (ignored by Robots.txt settings) : {0}
     */
    public static final MessageDefinition URL_ALLOWED_IGNORED_BY_ROBOTS = MessageDefinition.create("com.renrevia.content.javahttp", "URL_ALLOWED_IGNORED_BY_ROBOTS", 4, 1, 0);

    /**
     * URL not allowed by Robots.txt setting : {0}
     */
    public static final MessageDefinition URL_NOT_ALLOWED_BY_ROBOTS = MessageDefinition.create("com.renrevia.content.javahttp", "URL_NOT_ALLOWED_BY_ROBOTS", 3, 1, 0);

    /**
     * URL : {0}
     */
    public static final MessageDefinition DOC_PROCESSING_NOT_ALLOWED_BY_URLCHECK = MessageDefinition.create("com.renrevia.content.javahttp", "DOC_PROCESSING_NOT_ALLOWED_BY_URLCHECK", 4, 1, 0);

    /**
     * URL : {0}
     */
    public static final MessageDefinition DOC_PROCESSING_NOT_ALLOWED_BY_RULESET = MessageDefinition.create("com.renrevia.content.javahttp", "DOC_PROCESSING_NOT_ALLOWED_BY_RULESET", 4, 1, 0);

    /**
     * Crawler pausing after reaching max cache size
     */
    public static final MessageDefinition CRAWLER_PAUSE_CACHE_SIZE = MessageDefinition.create("com.renrevia.content.javahttp", "CRAWLER_PAUSE_CACHE_SIZE", 4, 0, 1);

    /**
     * Takes no arguments, matching its middle number 0. logAllWorkerThreadsBusy still passes an
     * empty Object array rather than null, as does every zero-argument helper in this class.
     */
    public static final MessageDefinition ALL_WORKER_THREADS_BUSY = MessageDefinition.create("com.renrevia.content.javahttp", "ALL_WORKER_THREADS_BUSY", 3, 0, 1);

    public static final MessageDefinition WORKER_THREADS_STATUS = MessageDefinition.create("com.renrevia.content.javahttp", "WORKER_THREADS_STATUS", 3, 4, 1);

    /**
     * Same shape as URL_FILTERED_OUT below, with one URL argument. The two differ only in name and
     * in their first number, 4 here against 5 there. A caller chooses between them by which helper
     * it calls for a filtered URL.
     */
    public static final MessageDefinition URL_FILTERED_DUPLICATE = MessageDefinition.create("com.renrevia.content.javahttp", "URL_FILTERED_DUPLICATE", 4, 1, 0);

    public static final MessageDefinition URL_FILTERED_OUT = MessageDefinition.create("com.renrevia.content.javahttp", "URL_FILTERED_OUT", 5, 1, 0);

    /**
     * Empty task found; ignoring.
     */
    public static final MessageDefinition EMPTY_TASK_FOUND_INGORING = MessageDefinition.create("com.renrevia.content.javahttp", "EMPTY_TASK_FOUND_INGORING", 5, 0, 0);

    /**
     * Takes no arguments. MAX_SEARCH_DEPTH_REACHED_URL just below carries a URL instead. The two
     * share the first and last numbers, 3 and 0, and differ only in argument count.
     */
    public static final MessageDefinition MAX_SEARCH_DEPTH_REACHED = MessageDefinition.create("com.renrevia.content.javahttp", "MAX_SEARCH_DEPTH_REACHED", 3, 0, 0);

    public static final MessageDefinition MAX_SEARCH_DEPTH_REACHED_URL = MessageDefinition.create("com.renrevia.content.javahttp", "MAX_SEARCH_DEPTH_REACHED_URL", 3, 1, 0);

    /**
     * Malformed URL error: {0}
     */
    public static final MessageDefinition MALFORMED_URL_ERROR = MessageDefinition.create("com.renrevia.content.javahttp", "MALFORMED_URL_ERROR", 1, 1, 0);

    /**
     * Its one argument is the URL string from logProcessingRetrievedUrl. Like several download and
     * retry messages, it ends in 1 rather than 0.
     */
    public static final MessageDefinition PROCESSING_RETRIEVED_URL = MessageDefinition.create("com.renrevia.content.javahttp", "PROCESSING_RETRIEVED_URL", 3, 1, 1);

    /**
     * Takes two arguments: the url, then retryNumber boxed as Integer. A url u with retryNumber 2
     * is written as {u, Integer 2}.
     */
    public static final MessageDefinition ADDING_URL_FOR_RETRY = MessageDefinition.create("com.renrevia.content.javahttp", "ADDING_URL_FOR_RETRY", 3, 2, 1);

    public static final MessageDefinition URL_NOT_DOWNLOADED = MessageDefinition.create("com.renrevia.content.javahttp", "URL_NOT_DOWNLOADED", 3, 1, 0);

    /**
     * Takes two URLs, url first and duplicateURL second. DUPLICATE_CONTENT_CACHE below has the
     * same shape. Both arguments are Strings, so a caller that swaps them logs the pair in reverse
     * and the compiler does not catch it.
     */
    public static final MessageDefinition DUPLICATE_CONTENT = MessageDefinition.create("com.renrevia.content.javahttp", "DUPLICATE_CONTENT", 3, 2, 0);

    public static final MessageDefinition DUPLICATE_CONTENT_CACHE = MessageDefinition.create("com.renrevia.content.javahttp", "DUPLICATE_CONTENT_CACHE", 3, 2, 0);

    /**
     * Carries only the duplicate URL, not the original url that DUPLICATE_CONTENT logs next to it.
     */
    public static final MessageDefinition ADD_DUPLICATE_CONTENT_TO_TASK_LIST = MessageDefinition.create("com.renrevia.content.javahttp", "ADD_DUPLICATE_CONTENT_TO_TASK_LIST", 3, 1, 0);
    /**
     * web unauthorized url: {0}
     */
    public static final MessageDefinition HTTP_UNAUTHORIZED = MessageDefinition.create("com.renrevia.content.javahttp", "HTTP_UNAUTHORIZED", 3, 1, 1);

    /**
     * Takes a single URL argument. It has the same numbers, 3, 1, 1, as DOCUMENT_NOT_MODIFIED and
     * HEADER_NOT_MODIFIED.
     */
    public static final MessageDefinition HEAD_UPDATED_DOC =  MessageDefinition.create("com.renrevia.content.javahttp", "HEAD_UPDATED_DOC", 3, 1, 1);

    public static final MessageDefinition DOCUMENT_NOT_MODIFIED = MessageDefinition.create("com.renrevia.content.javahttp", "DOCUMENT_NOT_MODIFIED", 3, 1, 1);

    /**
     * Carries the Throwable itself rather than its message string, so the writer receives the
     * whole exception object at index 0.
     */
    public static final MessageDefinition ERROR_COMPARING_MOD_TIMES = MessageDefinition.create("com.renrevia.content.javahttp", "ERROR_COMPARING_MOD_TIMES", 1, 1, 0);

    /**
     * Takes two arguments: url at index 0 and the Throwable at index 1.
     * ERROR_EXTRACTING_LINKS_FROM_DOC below uses the same order.
     */
    public static final MessageDefinition POTENIAL_ERROR_ACTUAL_URL_STRING = MessageDefinition.create("com.renrevia.content.javahttp", "POTENIAL_ERROR_ACTUAL_URL_STRING", 1, 2, 1);

    public static final MessageDefinition ERROR_EXTRACTING_LINKS_FROM_DOC = MessageDefinition.create("com.renrevia.content.javahttp", "ERROR_EXTRACTING_LINKS_FROM_DOC", 1, 2, 0);

    public static final MessageDefinition NO_FILTERS_DEFINED = MessageDefinition.create("com.renrevia.content.javahttp", "NO_FILTERS_DEFINED", 5, 0, 0);

    /**
     * Its one argument is the Throwable. No URL is passed, so any link to a document has to come
     * from the exception itself.
     */
    public static final MessageDefinition COULD_NOT_PROCESS_DOCUMENT_ERROR = MessageDefinition.create("com.renrevia.content.javahttp", "COULD_NOT_PROCESS_DOCUMENT_ERROR", 1, 1, 1);

    /**
     * {0}
     */
    public static final MessageDefinition GENERAL_FILTER_ERROR = MessageDefinition.create("com.renrevia.content.javahttp", "GENERAL_FILTER_ERROR", 1, 1, 0);

    /**
     * Takes one string, named refURL in its helper. REDIRECT_FOLLOW further down also takes one
     * string, newLocation, with the same numbers 3, 1, 1.
     */
    public static final MessageDefinition GOT_REDIRECT = MessageDefinition.create("com.renrevia.content.javahttp", "GOT_REDIRECT", 3, 1, 1);

    /**
     * Takes the fetch URL. Its numbers, 5, 1, 0, match LINK_ALREADY_VISITED except for the last,
     * which is 1 there.
     */
    public static final MessageDefinition REJECT_DOC_ALREADY_NOTED = MessageDefinition.create("com.renrevia.content.javahttp", "REJECT_DOC_ALREADY_NOTED", 5, 1, 0);

    public static final MessageDefinition LINK_ALREADY_VISITED = MessageDefinition.create("com.renrevia.content.javahttp", "LINK_ALREADY_VISITED", 5, 1, 1);

    /**
     * Its one argument is a message string, not a Throwable, so callers turn the failure into text
     * before calling logRejectedDocStoreError.
     */
    public static final MessageDefinition REJECTED_DOC_STORE_ERROR = MessageDefinition.create("com.renrevia.content.javahttp", "REJECTED_DOC_STORE_ERROR", 1, 1, 1);

    /**
     * Takes no arguments, and its helper receives no task value of any kind.
     */
    public static final MessageDefinition NULL_TASK_NOT_ALLOWED = MessageDefinition.create("com.renrevia.content.javahttp", "NULL_TASK_NOT_ALLOWED", 3, 0, 0);

    /**
     * The BASIC_URL_CHECK definitions from here through BASIC_URL_CHECK_FAIL all have first number
     * 5 and last number 0. Three of them take arguments: two URLs, two hosts, and one URL. The
     * rest take none.
     */
    public static final MessageDefinition BASIC_URL_CHECK_ALLOWED_BY_OTHER_HOSTS = MessageDefinition.create("com.renrevia.content.javahttp", "BASIC_URL_CHECK_ALLOWED_BY_OTHER_HOSTS", 5, 0, 0);

    public static final MessageDefinition BASIC_URL_CHECK_ALLOWED_OTHER_HOSTS_OFF = MessageDefinition.create("com.renrevia.content.javahttp", "BASIC_URL_CHECK_ALLOWED_OTHER_HOSTS_OFF", 5, 0, 0);

    /**
     * Takes the current URL first and the start URL second. logBasicUrlCheckCompareToStartUrl(c,
     * s) writes {c, s}.
     */
    public static final MessageDefinition BASIC_URL_CHECK_COMPARE_TO_START_URL = MessageDefinition.create("com.renrevia.content.javahttp", "BASIC_URL_CHECK_COMPARE_TO_START_URL", 5, 2, 0);

    public static final MessageDefinition BASIC_URL_CHECK_ALLOWED_FLEX_HOST_CHECK = MessageDefinition.create("com.renrevia.content.javahttp", "BASIC_URL_CHECK_ALLOWED_FLEX_HOST_CHECK", 5, 0, 0);

    /**
     * Takes the current host first and the start host second, the same order as
     * BASIC_URL_CHECK_COMPARE_TO_START_URL uses for URLs.
     */
    public static final MessageDefinition BASIC_URL_CHECK_NOT_ALLOWED_FLEX_HOST_FAIL = MessageDefinition.create("com.renrevia.content.javahttp", "BASIC_URL_CHECK_NOT_ALLOWED_FLEX_HOST_FAIL", 5, 2, 0);

    public static final MessageDefinition BASIC_URL_CHECK_FLEX_HOST_CHECK_OFF = MessageDefinition.create("com.renrevia.content.javahttp", "BASIC_URL_CHECK_FLEX_HOST_CHECK_OFF", 5, 0, 0);

    public static final MessageDefinition BASIC_URL_CHECK_MATCHES_START_HOST = MessageDefinition.create("com.renrevia.content.javahttp", "BASIC_URL_CHECK_MATCHES_START_HOST", 5, 0, 0);

    public static final MessageDefinition BASIC_URL_CHECK_FAIL = MessageDefinition.create("com.renrevia.content.javahttp", "BASIC_URL_CHECK_FAIL", 5, 1, 0);

    /**
     * Takes the URL, then the int oldDocSizeK boxed as Integer. The helper passes the size
     * unchanged, so any unit conversion has to happen in the caller.
     */
    public static final MessageDefinition DOCMGR_MARK_DOC_DELETED = MessageDefinition.create("com.renrevia.content.javahttp", "DOCMGR_MARK_DOC_DELETED", 3, 2, 1);

    /**
     * Takes one fetch URL and ends in 0, unlike the two DOCMGR definitions on either side of it,
     * which take two arguments and end in 1.
     */
    public static final MessageDefinition DOCMGR_DOC_INDEXING_NOT_ALLOWED = MessageDefinition.create("com.renrevia.content.javahttp", "DOCMGR_DOC_INDEXING_NOT_ALLOWED", 3, 1, 0);

    /**
     * Same shape as DOCMGR_MARK_DOC_DELETED: a URL, then a size boxed as Integer. A URL u with
     * newDocSizeK 250 is written as {u, 250}.
     */
    public static final MessageDefinition DOCMGR_STORING_NEW_DOC = MessageDefinition.create("com.renrevia.content.javahttp", "DOCMGR_STORING_NEW_DOC", 3, 2, 1);

    public static final MessageDefinition NO_MIME_TYPE_IN_RESPONSE_ERROR = MessageDefinition.create("com.renrevia.content.javahttp", "NO_MIME_TYPE_IN_RESPONSE_ERROR", 1, 1, 1);

    /**
     * Takes three strings in the order rule, allowingOrNotMessage, url. The caller supplies the
     * middle string, so one definition can carry different wording on each call.
     */
    public static final MessageDefinition DOWNLOAD_RULE_ALLOWING_URL_TO_DOWNLOAD = MessageDefinition.create("com.renrevia.content.javahttp", "DOWNLOAD_RULE_ALLOWING_URL_TO_DOWNLOAD", 5, 3, 0);

    /**
     * Cookie: {0}
     */
    public static final MessageDefinition COOKIE_CREATION_ERROR = MessageDefinition.create("com.renrevia.content.javahttp", "COOKIE_CREATION_ERROR", 1, 1, 0);

    /**
     * BEGIN_LINK_EXTRACTION and END_LINK_EXTRACTION take no arguments and share the numbers 5, 0,
     * 1. Nothing passed to them names the document being processed.
     */
    public static final MessageDefinition BEGIN_LINK_EXTRACTION = MessageDefinition.create("com.renrevia.content.javahttp", "BEGIN_LINK_EXTRACTION", 5, 0, 1);

    /**
     * Takes no arguments and ends in 0, unlike the begin and end pair on either side of it.
     */
    public static final MessageDefinition LINK_EXTRACT_ERROR_NULL_ELEMENT = MessageDefinition.create("com.renrevia.content.javahttp", "LINK_EXTRACT_ERROR_NULL_ELEMENT", 1, 0, 0);

    public static final MessageDefinition END_LINK_EXTRACTION = MessageDefinition.create("com.renrevia.content.javahttp", "END_LINK_EXTRACTION", 5, 0, 1);

    /**
     * MagicDoctypeDetector error: {0}
     */
    public static final MessageDefinition MAGIC_DOCTYPE_DETECTOR_ERROR = MessageDefinition.create("com.renrevia.content.javahttp", "MAGIC_DOCTYPE_DETECTOR_ERROR", 1, 1, 0);

    /**
     * Robots directive:nofollow
     */
    public static final MessageDefinition NOT_FOLLOWING_LINKS_ROBOTS = MessageDefinition.create("com.renrevia.content.javahttp", "NOT_FOLLOWING_LINKS_ROBOTS", 5, 0, 0);

    /**
     * No robot patterns applied so URL allowed.
     */
    public static final MessageDefinition ROBOT_URL_ALLOWED = MessageDefinition.create("com.renrevia.content.javahttp", "ROBOT_URL_ALLOWED", 5, 0, 0);

    /**
     * Robot pattern disallows URL
     */
    public static final MessageDefinition ROBOT_PATTERN_DISALLOWS_URL = MessageDefinition.create("com.renrevia.content.javahttp", "ROBOT_PATTERN_DISALLOWS_URL", 5, 0, 0);

    /**
     * fileString = {0}; pattern = {1}
     */
    public static final MessageDefinition ROBOT_COMPARING_FILE_TO_PATTERN = MessageDefinition.create("com.renrevia.content.javahttp", "ROBOT_COMPARING_FILE_TO_PATTERN", 5, 2, 0);

    /**
     * Its one argument is the URL being fetched. CANNOT_READ_ROBOTS_TXT_FILE below carries a
     * Throwable instead and has no URL.
     */
    public static final MessageDefinition RETRIEVING_ROBOTS_TXT_FILE = MessageDefinition.create("com.renrevia.content.javahttp", "RETRIEVING_ROBOTS_TXT_FILE", 3, 1, 1);

    /**
     * Error reading robots txt file: {0}
     */
    public static final MessageDefinition CANNOT_READ_ROBOTS_TXT_FILE = MessageDefinition.create("com.renrevia.content.javahttp", "CANNOT_READ_ROBOTS_TXT_FILE", 5, 1, 0);

    /**
     * Takes one pattern string per call. ROBOT_DISALLOW_SUMMARY_INFO below takes a key and an int
     * size instead.
     */
    public static final MessageDefinition ROBOTS_DISALLOW_ADDED = MessageDefinition.create("com.renrevia.content.javahttp", "ROBOTS_DISALLOW_ADDED", 5, 1, 0);

    /**
     * Takes key first, then size boxed as Integer. A call with key k and size 7 writes {k, 7}.
     */
    public static final MessageDefinition ROBOT_DISALLOW_SUMMARY_INFO = MessageDefinition.create("com.renrevia.content.javahttp", "ROBOT_DISALLOW_SUMMARY_INFO", 5, 2, 0);

    /**
     * Carries a message string rather than a Throwable, like ERROR_CALCULATING_URL further down.
     */
    public static final MessageDefinition FILL_FORM_MALFORMED_URL = MessageDefinition.create("com.renrevia.content.javahttp", "FILL_FORM_MALFORMED_URL", 1, 1, 0);

    /**
     * FILL_FORM_NOT_A_FORM_MSG, COLLECT_INPUT_FIELDS_NULL_ELEMENT and
     * LINK_EXTRACT_ERROR_NULL_ELEMENT all take no arguments and have the numbers 1, 0, 0.
     */
    public static final MessageDefinition FILL_FORM_NOT_A_FORM_MSG = MessageDefinition.create("com.renrevia.content.javahttp", "FILL_FORM_NOT_A_FORM_MSG", 1, 0, 0);

    /**
     * Fill form for url: {0}
     */
    public static final MessageDefinition NO_FORM_HANDLER_FOR_URL = MessageDefinition.create("com.renrevia.content.javahttp", "NO_FORM_HANDLER_FOR_URL", 5, 1, 0);

    /**
     * Fill form for url={0}
     */
    public static final MessageDefinition FORM_HANDLER_FOR_URL = MessageDefinition.create("com.renrevia.content.javahttp", "FORM_HANDLER_FOR_URL", 5, 1, 0);

    /**
     * Form action type is unknown for {0}
     */
    public static final MessageDefinition FORM_ACTION_TYPE_UNKNOWN = MessageDefinition.create("com.renrevia.content.javahttp", "FORM_ACTION_TYPE_UNKNOWN", 1, 1, 0);

    public static final MessageDefinition ERROR_CALCULATING_URL = MessageDefinition.create("com.renrevia.content.javahttp", "ERROR_CALCULATING_URL", 1, 1, 0);

    public static final MessageDefinition COLLECT_INPUT_FIELDS_NULL_ELEMENT = MessageDefinition.create("com.renrevia.content.javahttp", "COLLECT_INPUT_FIELDS_NULL_ELEMENT", 1, 0, 0);

    /**
     * DOWNLOAD_THREAD_PAUSE, WAIT_NOTIFY and WAKE_FOR_WORK take no arguments. Only PAUSE has 4 and
     * 1 as its outer numbers; the other two are 5, 0, 0.
     */
    public static final MessageDefinition DOWNLOAD_THREAD_PAUSE = MessageDefinition.create("com.renrevia.content.javahttp", "DOWNLOAD_THREAD_PAUSE", 4, 0, 1);

    public static final MessageDefinition DOWNLOAD_THREAD_WAIT_NOTIFY = MessageDefinition.create("com.renrevia.content.javahttp", "DOWNLOAD_THREAD_WAIT_NOTIFY", 5, 0, 0);

    public static final MessageDefinition DOWNLOAD_THREAD_WAKE_FOR_WORK = MessageDefinition.create("com.renrevia.content.javahttp", "DOWNLOAD_THREAD_WAKE_FOR_WORK", 5, 0, 0);
    /**
     * Downloading document: {0}
     */
    public static final MessageDefinition DOWNLOAD_THREAD_DOWNLOADING_DOC = MessageDefinition.create("com.renrevia.content.javahttp", "DOWNLOAD_THREAD_DOWNLOADING_DOC", 3, 1, 1);

    /**
     * Shares the numbers 3, 1, 1 with DOWNLOAD_THREAD_DOWNLOADING_DOC above. Both take the task as
     * a String, so a caller passes a text form of the task rather than the task object.
     */
    public static final MessageDefinition DOWNLOAD_THREAD_DOWNLOADING_DOC_DONE = MessageDefinition.create("com.renrevia.content.javahttp", "DOWNLOAD_THREAD_DOWNLOADING_DOC_DONE", 3, 1, 1);
    /**
     * temporary error from server: {0}
     */
    public static final MessageDefinition DOWNLOAD_THREAD_ERROR_RETRY = MessageDefinition.create("com.renrevia.content.javahttp", "DOWNLOAD_THREAD_ERROR_RETRY", 3, 1, 1);
    /**
     * unrecoverable error, dropping: {0}
     */
    public static final MessageDefinition DOWNLOAD_THREAD_UNRECOVERABLE_ERROR = MessageDefinition.create("com.renrevia.content.javahttp", "DOWNLOAD_THREAD_UNRECOVERABLE_ERROR", 1, 1, 1);

    /**
     * Recoverable error {0} or {1}, try again: {2}
     */
    public static final MessageDefinition DOWNLOAD_THREAD_RECOVERABLE_RETRY = MessageDefinition.create("com.renrevia.content.javahttp", "DOWNLOAD_THREAD_RECOVERABLE_RETRY", 1, 3, 1);

    /**
     * Takes remainingTries boxed as Integer, then the task string. TRIES_REMAINING below takes the
     * same pair in the same order.
     */
    public static final MessageDefinition DOWNLOAD_THREAD_TIMEOUT = MessageDefinition.create("com.renrevia.content.javahttp", "DOWNLOAD_THREAD_TIMEOUT", 1, 2, 1);

    /**
     * Takes the task string at index 0 and the Throwable at index 1.
     */
    public static final MessageDefinition HTTP_EXCEPTION_FOR_DOC = MessageDefinition.create("com.renrevia.content.javahttp", "HTTP_EXCEPTION_FOR_DOC", 1, 2, 1);

    /**
     * {0} tries remaining for {1}
     */
    public static final MessageDefinition TRIES_REMAINING = MessageDefinition.create("com.renrevia.content.javahttp", "TRIES_REMAINING", 1, 2, 1);

    /**
     * Takes only the task string; no attempt count is passed.
     */
    public static final MessageDefinition ALL_RETRIES_FAILED = MessageDefinition.create("com.renrevia.content.javahttp", "ALL_RETRIES_FAILED", 1, 1, 1);

    /**
     * An unhandled throwable occurred in the HttpCrawler:
     */
    public static final MessageDefinition HTTP_CRAWLER_UNHANDLED_THROWABLE = MessageDefinition.create("com.renrevia.content.javahttp", "HTTP_CRAWLER_UNHANDLED_THROWABLE", 1, 1, 1);

    /**
     * Takes the starting-point URL as its one argument, and its last number is 0.
     */
    public static final MessageDefinition UNABLED_TO_SET_STARTPOINT_COOKIES = MessageDefinition.create("com.renrevia.content.javahttp", "UNABLED_TO_SET_STARTPOINT_COOKIES", 1, 1, 0);

    /**
     * Download timeout: timeMillis: {0}, Continuing crawl but not processing document: {1}
     */
    public static final MessageDefinition HTTP_CRAWLER_DOWNLOAD_TIMEOUT_CONTINUE = MessageDefinition.create("com.renrevia.content.javahttp", "HTTP_CRAWLER_DOWNLOAD_TIMEOUT_CONTINUE", 3, 2, 1);

    /**
     * Download timeout: timeMillis: {0} URL: {1}
     */
    public static final MessageDefinition HTTP_CRAWLER_DOWNLOAD_TIMEOUT = MessageDefinition.create("com.renrevia.content.javahttp", "HTTP_CRAWLER_DOWNLOAD_TIMEOUT", 1, 2, 1);

    /**
     * HTTP_CRAWLER_DOWNLOAD_TIME, TIMEOUT and TIMEOUT_CONTINUE all take a long followed by a URL.
     * TIME and TIMEOUT_CONTINUE share the numbers 3, 2, 1, while TIMEOUT starts with 1.
     */
    public static final MessageDefinition HTTP_CRAWLER_DOWNLOAD_TIME = MessageDefinition.create("com.renrevia.content.javahttp", "HTTP_CRAWLER_DOWNLOAD_TIME", 3, 2, 1);

    /**
     * Takes no arguments. It is the only argument-free message here with the numbers 1, 0, 1.
     */
    public static final MessageDefinition HTTP_CRAWLER_DOWNLOAD_THREAD_SHUTDOWN = MessageDefinition.create("com.renrevia.content.javahttp", "HTTP_CRAWLER_DOWNLOAD_THREAD_SHUTDOWN", 1, 0, 1);

    /**
     * Takes the cookie string exactly as the caller built it. COOKIE_RECEIVED below adds the URL
     * as a second argument.
     */
    public static final MessageDefinition COOKIE_REQUEST_HEADER = MessageDefinition.create("com.renrevia.content.javahttp", "COOKIE_REQUEST_HEADER", 5, 1, 0);

    /**
     * Takes cookieString at index 0 and url at index 1.
     */
    public static final MessageDefinition COOKIE_RECEIVED = MessageDefinition.create("com.renrevia.content.javahttp", "COOKIE_RECEIVED", 3, 2, 0);

    /**
     *  name: {0}
     */
    public static final MessageDefinition COOKIE_INFO_NAME = MessageDefinition.create("com.renrevia.content.javahttp", "COOKIE_INFO_NAME", 5, 1, 0);

    /**
     *  domain: {0}
     */
    public static final MessageDefinition COOKIE_INFO_DOMAIN = MessageDefinition.create("com.renrevia.content.javahttp", "COOKIE_INFO_DOMAIN", 5, 1, 0);

    /**
     *  value: {0}
     */
    public static final MessageDefinition COOKIE_INFO_VALUE = MessageDefinition.create("com.renrevia.content.javahttp", "COOKIE_INFO_VALUE", 5, 1, 0);

    /**
     * Carries a message string rather than a Throwable, so the caller formats the failure first.
     */
    public static final MessageDefinition HTTP_CRAWLER_DOWNLOAD_ERROR = MessageDefinition.create("com.renrevia.content.javahttp", "HTTP_CRAWLER_DOWNLOAD_ERROR", 1, 1, 1);

    /**
     * Carries the retrieval method name as a plain string.
     */
    public static final MessageDefinition HTTP_METHOD_NOT_SUPPORTED = MessageDefinition.create("com.renrevia.content.javahttp", "HTTP_METHOD_NOT_SUPPORTED", 1, 1, 0);

    public static final MessageDefinition REDIRECT_FOLLOW = MessageDefinition.create("com.renrevia.content.javahttp", "REDIRECT_FOLLOW", 3, 1, 1);

    /**
     * 304 not modifed success: {0}
     */
    public static final MessageDefinition IF_NOT_MODIFIED_SUCCESSFULL = MessageDefinition.create("com.renrevia.content.javahttp", "IF_NOT_MODIFIED_SUCCESSFULL", 3, 1, 0);

    public static final MessageDefinition HEADER_NOT_MODIFIED = MessageDefinition.create("com.renrevia.content.javahttp", "HEADER_NOT_MODIFIED", 3, 1, 1);

    /**
     * download rule does not allow download checkbox downloading.
     */
    public static final MessageDefinition DOWNLOAD_NOT_ALLOWED_BY_DOWNLOAD_RULE = MessageDefinition.create("com.renrevia.content.javahttp", "DOWNLOAD_NOT_ALLOWED_BY_DOWNLOAD_RULE", 3, 0, 0);

    /**
     * Its one argument is docSize as a long, boxed to Long at index 0.
     */
    public static final MessageDefinition ATTEMPTING_TO_DOWNLOAD_BYTES = MessageDefinition.create("com.renrevia.content.javahttp", "ATTEMPTING_TO_DOWNLOAD_BYTES", 3, 1, 1);

    /**
     * Takes no arguments, so this message does not include the header value that failed to parse.
     */
    public static final MessageDefinition MALFORMED_CONTENT_LENGTH_HEADER = MessageDefinition.create("com.renrevia.content.javahttp", "MALFORMED_CONTENT_LENGTH_HEADER", 1, 0, 0);



    /* -- Events -- */

    /**
        SSL encountered an expired certificate
     */
    public static final EventDefinition EXPIRED_SSL_CERTIFICATE = EventHelper.createAtomic("com.renrevia.content.javahttp",
                             "EXPIRED_SSL_CERTIFICATE", 4, 0, new String[] { "StartingPointURI", "Cause" },
                             MessageDefinition.create("com.renrevia.content.javahttp",
                                                      "EXPIRED_SSL_CERTIFICATE",
                                                      3, 2, 8));

    /**
        SSL encountered an invalid certificate
     */
    public static final EventDefinition INVALID_SSL_CERTIFICATE = EventHelper.createAtomic("com.renrevia.content.javahttp",
                             "INVALID_SSL_CERTIFICATE", 4, 0, new String[] { "StartingPointURI", "Cause" },
                             MessageDefinition.create("com.renrevia.content.javahttp",
                                                      "INVALID_SSL_CERTIFICATE",
                                                      3, 2, 8));

    /**
        SSL encountered an unknown failure
     */
    public static final EventDefinition UNKNOWN_SSL_FAILURE = EventHelper.createAtomic("com.renrevia.content.javahttp",
                             "UNKNOWN_SSL_FAILURE", 4, 0, new String[] { "StartingPointURI", "Cause" },
                             MessageDefinition.create("com.renrevia.content.javahttp",
                                                      "UNKNOWN_SSL_FAILURE",
                                                      3, 2, 8));

    /**
        Crawling the given starting point
     */
    public static final EventDefinition START_CRAWLING_STARTING_POINT = EventHelper.create("com.renrevia.content.javahttp",
                             "START_CRAWLING_STARTING_POINT", 0, new String[] { "startingPointURL" },
                             MessageDefinition.create("com.renrevia.content.javahttp",
                                                      "START_CRAWLING_STARTING_POINT",
                                                      3, 1, 8));

    /**
        Displays the info regarding the pages crawled from a given starting point
     */
    public static final EventDefinition DISPLAY_CRAWLED_INFO_FOR_STARTING_POINT =
        EventHelper.createAtomic("com.renrevia.content.javahttp",
                                 "DISPLAY_CRAWLED_INFO_FOR_STARTING_POINT", 0, 0,
                                 new String[] {"countWeb", "countCache", "countRefresh", "countNoRefresh", "countStored"},
                                 MessageDefinition.create("com.renrevia.content.javahttp",
                                                          "DISPLAY_CRAWLED_INFO_FOR_STARTING_POINT",
                                                          3, 5, 8));

    /**
        This event captures info about the Java VM memory usage.
     */
    public static final EventDefinition HTTP_CRAWLER_MEMORY_USAGE = EventHelper.createAtomic("com.renrevia.content.javahttp",
                             "HTTP_CRAWLER_MEMORY_USAGE", 0, 0, new String[] { "memoryUsageInfo", },
                             MessageDefinition.create("com.renrevia.content.javahttp",
                                                      "HTTP_CRAWLER_MEMORY_USAGE",
                                                      3, 1, 8));

    /**
     * Built with createAtomic like the other recorded events, with one field name, Cause.
     * recordHttpCrawlerOomError fills that field with its Throwable. The nested MessageDefinition
     * reuses the event's name and has middle number 1 for that single field.
     */
    public static final EventDefinition HTTP_CRAWLER_OOM_ERROR =
        EventHelper.createAtomic("com.renrevia.content.javahttp",
                                 "HTTP_CRAWLER_OOM_ERROR", 4, 0,
                                 new String[] { "Cause" },
                                 MessageDefinition.create("com.renrevia.content.javahttp",
                                                          "HTTP_CRAWLER_OOM_ERROR",
                                                          3, 1, 8));

    /**
        This event indicates that the HttpCrawler task thread had an unclean
        exit. As part of shutdown, we expect to see a graceful exit of this
        thread.
     */
    public static final EventDefinition HTTP_CRAWLER_TASK_THREAD_EXITING = EventHelper.createAtomic("com.renrevia.content.javahttp",
                             "HTTP_CRAWLER_TASK_THREAD_EXITING", 0, 0, new String[] { "threadName", },
                             MessageDefinition.create("com.renrevia.content.javahttp",
                                                      "HTTP_CRAWLER_TASK_THREAD_EXITING",
                                                      3, 1, 8));

    /**
        This event indicates a failure to parse an HTML document
     */
    public static final EventDefinition UNABLE_TO_PARSE_HTML_DOCUMENT = EventHelper.createAtomic("com.renrevia.content.javahttp",
                             "UNABLE_TO_PARSE_HTML_DOCUMENT", 1, 0, new String[] { "fetchURL", "Reason" },
                             MessageDefinition.create("com.renrevia.content.javahttp",
                                                      "UNABLE_TO_PARSE_HTML_DOCUMENT",
                                                      3, 2, 8));


    /**
     * Convenience overload that fetches the current context's LogWriter on each call and
     * delegates, so the check and the write for each message live only in the writer-taking
     * overload.
     */
    public static final void logUrlcheck(String urlToCheck)
    {
        LogWriter __log = Execution.context().log();
        logUrlcheck(__log, urlToCheck);
    }

    /**
     * Callers that already hold a LogWriter call this overload directly and skip the context
     * lookup, for example when logging many URLs in a loop.
     */
    public static final void logUrlcheck(LogWriter __log, String urlToCheck)
    {
        // shouldWrite is asked first, so the argument array is built only for messages the writer
        // will accept. When it returns false, the method returns without allocating anything.
        if (__log.shouldWrite(URLCHECK))
        {
            // A null urlToCheck is not checked here; it goes into the array as a null element.
            __log.forceWrite(URLCHECK, new Object[] {urlToCheck});
        }
    }

    public static final void logUrlAllowedStartingPoint(String url)
    {
        // Execution.context() is called again on every call, so the writer used is whichever one
        // the context returns at that moment.
        LogWriter __log = Execution.context().log();
        logUrlAllowedStartingPoint(__log, url);
    }

    public static final void logUrlAllowedStartingPoint(LogWriter __log, String url)
    {
        // Checks URL_ALLOWED_STARTING_POINT rather than URLCHECK, so the writer can accept or drop
        // each message independently.
        if (__log.shouldWrite(URL_ALLOWED_STARTING_POINT))
        {
            __log.forceWrite(URL_ALLOWED_STARTING_POINT, new Object[] {url});
        }
    }

    public static final void logUrlNotAllowedByUrlcheck(String url)
    {
        LogWriter __log = Execution.context().log();
        logUrlNotAllowedByUrlcheck(__log, url);
    }

    public static final void logUrlNotAllowedByUrlcheck(LogWriter __log, String url)
    {
        // The guard and the write name the same definition. When copying this pair for a new
        // message, change both references, or the check and the write would apply to different
        // messages.
        if (__log.shouldWrite(URL_NOT_ALLOWED_BY_URLCHECK))
        {
            __log.forceWrite(URL_NOT_ALLOWED_BY_URLCHECK, new Object[] {url});
        }
    }

    public static final void logUrlAllowedIgnoredByRobots(String url)
    {
        // Resolves the writer at call time, as the other context-based overloads do; the result is
        // not cached in a field.
        LogWriter __log = Execution.context().log();
        logUrlAllowedIgnoredByRobots(__log, url);
    }

    public static final void logUrlAllowedIgnoredByRobots(LogWriter __log, String url)
    {
        if (__log.shouldWrite(URL_ALLOWED_IGNORED_BY_ROBOTS))
        {
            __log.forceWrite(URL_ALLOWED_IGNORED_BY_ROBOTS, new Object[] {url});
        }
    }

    public static final void logUrlNotAllowedByRobots(String url)
    {
        LogWriter __log = Execution.context().log();
        logUrlNotAllowedByRobots(__log, url);
    }

    public static final void logUrlNotAllowedByRobots(LogWriter __log, String url)
    {
        // Another one-URL message: the url goes to index 0 of a fresh array on each accepted call.
        if (__log.shouldWrite(URL_NOT_ALLOWED_BY_ROBOTS))
        {
            __log.forceWrite(URL_NOT_ALLOWED_BY_ROBOTS, new Object[] {url});
        }
    }

    public static final void logDocProcessingNotAllowedByUrlcheck(String url)
    {
        LogWriter __log = Execution.context().log();
        logDocProcessingNotAllowedByUrlcheck(__log, url);
    }

    public static final void logDocProcessingNotAllowedByUrlcheck(LogWriter __log, String url)
    {
        // DOC_PROCESSING_NOT_ALLOWED_BY_URLCHECK and the RULESET variant below both pass only the
        // url. The definition they check and write is the only difference between them.
        if (__log.shouldWrite(DOC_PROCESSING_NOT_ALLOWED_BY_URLCHECK))
        {
            __log.forceWrite(DOC_PROCESSING_NOT_ALLOWED_BY_URLCHECK, new Object[] {url});
        }
    }

    public static final void logDocProcessingNotAllowedByRuleset(String url)
    {
        LogWriter __log = Execution.context().log();
        logDocProcessingNotAllowedByRuleset(__log, url);
    }

    public static final void logDocProcessingNotAllowedByRuleset(LogWriter __log, String url)
    {
        // Same single-URL array as the URLCHECK variant above, guarded by this message's own
        // definition.
        if (__log.shouldWrite(DOC_PROCESSING_NOT_ALLOWED_BY_RULESET))
        {
            __log.forceWrite(DOC_PROCESSING_NOT_ALLOWED_BY_RULESET, new Object[] {url});
        }
    }

    public static final void logCrawlerPauseCacheSize()
    {
        LogWriter __log = Execution.context().log();
        logCrawlerPauseCacheSize(__log);
    }

    public static final void logCrawlerPauseCacheSize(LogWriter __log)
    {
        if (__log.shouldWrite(CRAWLER_PAUSE_CACHE_SIZE))
        {
            // Zero-argument messages still pass a new empty array, so forceWrite never receives a
            // null argument list from this class.
            __log.forceWrite(CRAWLER_PAUSE_CACHE_SIZE, new Object[] {});
        }
    }

    public static final void logAllWorkerThreadsBusy()
    {
        LogWriter __log = Execution.context().log();
        logAllWorkerThreadsBusy(__log);
    }

    public static final void logAllWorkerThreadsBusy(LogWriter __log)
    {
        // The empty array is built only after shouldWrite accepts ALL_WORKER_THREADS_BUSY, the
        // same as for the argument-taking messages.
        if (__log.shouldWrite(ALL_WORKER_THREADS_BUSY))
        {
            __log.forceWrite(ALL_WORKER_THREADS_BUSY, new Object[] {});
        }
    }

    public static final void logWorkerThreadsStatus(int todoSize, int processingSize, String printThreadsDownloading, int processed)
    {
        LogWriter __log = Execution.context().log();
        logWorkerThreadsStatus(__log, todoSize, processingSize, printThreadsDownloading, processed);
    }

    public static final void logWorkerThreadsStatus(LogWriter __log, int todoSize, int processingSize, String printThreadsDownloading, int processed)
    {
        if (__log.shouldWrite(WORKER_THREADS_STATUS))
        {
            __log.forceWrite(WORKER_THREADS_STATUS, new Object[] {new Integer(todoSize), new Integer(processingSize), printThreadsDownloading, new Integer(processed)});
        }
    }

    public static final void logUrlFilteredDuplicate(String url)
    {
        LogWriter __log = Execution.context().log();
        logUrlFilteredDuplicate(__log, url);
    }

    public static final void logUrlFilteredDuplicate(LogWriter __log, String url)
    {
        if (__log.shouldWrite(URL_FILTERED_DUPLICATE))
        {
            // The url is passed through unchanged at index 0; this helper does no filtering
            // itself.
            __log.forceWrite(URL_FILTERED_DUPLICATE, new Object[] {url});
        }
    }

    public static final void logUrlFilteredOut(String url)
    {
        LogWriter __log = Execution.context().log();
        logUrlFilteredOut(__log, url);
    }

    public static final void logUrlFilteredOut(LogWriter __log, String url)
    {
        if (__log.shouldWrite(URL_FILTERED_OUT))
        {
            // Same single-URL array as logUrlFilteredDuplicate, but under URL_FILTERED_OUT, whose
            // first number is 5 rather than 4.
            __log.forceWrite(URL_FILTERED_OUT, new Object[] {url});
        }
    }

    public static final void logEmptyTaskFoundIngoring()
    {
        LogWriter __log = Execution.context().log();
        logEmptyTaskFoundIngoring(__log);
    }

    public static final void logEmptyTaskFoundIngoring(LogWriter __log)
    {
        if (__log.shouldWrite(EMPTY_TASK_FOUND_INGORING))
        {
            // No values are passed, so the written message is the same on every call.
            __log.forceWrite(EMPTY_TASK_FOUND_INGORING, new Object[] {});
        }
    }

    public static final void logMaxSearchDepthReached()
    {
        LogWriter __log = Execution.context().log();
        logMaxSearchDepthReached(__log);
    }

    public static final void logMaxSearchDepthReached(LogWriter __log)
    {
        if (__log.shouldWrite(MAX_SEARCH_DEPTH_REACHED))
        {
            // Argument-free form; use logMaxSearchDepthReachedUrl below when a URL should be
            // included.
            __log.forceWrite(MAX_SEARCH_DEPTH_REACHED, new Object[] {});
        }
    }

    public static final void logMaxSearchDepthReachedUrl(String url)
    {
        LogWriter __log = Execution.context().log();
        logMaxSearchDepthReachedUrl(__log, url);
    }

    public static final void logMaxSearchDepthReachedUrl(LogWriter __log, String url)
    {
        if (__log.shouldWrite(MAX_SEARCH_DEPTH_REACHED_URL))
        {
            // The url lands at index 0, the only position this definition's middle number allows
            // for.
            __log.forceWrite(MAX_SEARCH_DEPTH_REACHED_URL, new Object[] {url});
        }
    }

    /**
     * Takes a Throwable rather than a URL, and the whole exception object is passed on.
     */
    public static final void logMalformedUrlError(Throwable t)
    {
        LogWriter __log = Execution.context().log();
        logMalformedUrlError(__log, t);
    }

    public static final void logMalformedUrlError(LogWriter __log, Throwable t)
    {
        if (__log.shouldWrite(MALFORMED_URL_ERROR))
        {
            // A null t is stored as a null element; no check is made here.
            __log.forceWrite(MALFORMED_URL_ERROR, new Object[] {t});
        }
    }

    public static final void logProcessingRetrievedUrl(String url)
    {
        LogWriter __log = Execution.context().log();
        logProcessingRetrievedUrl(__log, url);
    }

    public static final void logProcessingRetrievedUrl(LogWriter __log, String url)
    {
        if (__log.shouldWrite(PROCESSING_RETRIEVED_URL))
        {
            // Passes the url at index 0 once PROCESSING_RETRIEVED_URL is accepted.
            __log.forceWrite(PROCESSING_RETRIEVED_URL, new Object[] {url});
        }
    }

    /**
     * retryNumber is an int and is boxed only inside the guarded block of the overload below, so
     * rejected calls cost no allocation.
     */
    public static final void logAddingUrlForRetry(String url, int retryNumber)
    {
        LogWriter __log = Execution.context().log();
        logAddingUrlForRetry(__log, url, retryNumber);
    }

    public static final void logAddingUrlForRetry(LogWriter __log, String url, int retryNumber)
    {
        if (__log.shouldWrite(ADDING_URL_FOR_RETRY))
        {
            // A url u with retryNumber 2 yields {u, Integer 2}. Values are placed by position, so
            // swapping them would attach each value to the wrong slot.
            __log.forceWrite(ADDING_URL_FOR_RETRY, new Object[] {url, new Integer(retryNumber)});
        }
    }

    public static final void logUrlNotDownloaded(String url)
    {
        LogWriter __log = Execution.context().log();
        logUrlNotDownloaded(__log, url);
    }

    public static final void logUrlNotDownloaded(LogWriter __log, String url)
    {
        if (__log.shouldWrite(URL_NOT_DOWNLOADED))
        {
            // Passes the url of the document that was not downloaded, unchanged.
            __log.forceWrite(URL_NOT_DOWNLOADED, new Object[] {url});
        }
    }

    /**
     * url comes first and duplicateURL second in both overloads.
     */
    public static final void logDuplicateContent(String url, String duplicateURL)
    {
        LogWriter __log = Execution.context().log();
        logDuplicateContent(__log, url, duplicateURL);
    }

    public static final void logDuplicateContent(LogWriter __log, String url, String duplicateURL)
    {
        if (__log.shouldWrite(DUPLICATE_CONTENT))
        {
            __log.forceWrite(DUPLICATE_CONTENT, new Object[] {url, duplicateURL});
        }
    }

    public static final void logDuplicateContentCache(String url, String duplicateURL)
    {
        LogWriter __log = Execution.context().log();
        logDuplicateContentCache(__log, url, duplicateURL);
    }

    public static final void logDuplicateContentCache(LogWriter __log, String url, String duplicateURL)
    {
        if (__log.shouldWrite(DUPLICATE_CONTENT_CACHE))
        {
            // Same two-URL order as logDuplicateContent; only the definition checked and written
            // differs.
            __log.forceWrite(DUPLICATE_CONTENT_CACHE, new Object[] {url, duplicateURL});
        }
    }

    public static final void logAddDuplicateContentToTaskList(String duplicateURL)
    {
        LogWriter __log = Execution.context().log();
        logAddDuplicateContentToTaskList(__log, duplicateURL);
    }

    public static final void logAddDuplicateContentToTaskList(LogWriter __log, String duplicateURL)
    {
        if (__log.shouldWrite(ADD_DUPLICATE_CONTENT_TO_TASK_LIST))
        {
            // Passes only duplicateURL at index 0.
            __log.forceWrite(ADD_DUPLICATE_CONTENT_TO_TASK_LIST, new Object[] {duplicateURL});
        }
    }

    public static final void logHttpUnauthorized(String url)
    {
        LogWriter __log = Execution.context().log();
        logHttpUnauthorized(__log, url);
    }

    public static final void logHttpUnauthorized(LogWriter __log, String url)
    {
        if (__log.shouldWrite(HTTP_UNAUTHORIZED))
        {
            // Passes the url as the single value, under a definition whose last number is 1.
            __log.forceWrite(HTTP_UNAUTHORIZED, new Object[] {url});
        }
    }

    public static final void logHeadUpdatedDoc(String url)
    {
        LogWriter __log = Execution.context().log();
        logHeadUpdatedDoc(__log, url);
    }

    public static final void logHeadUpdatedDoc(LogWriter __log, String url)
    {
        if (__log.shouldWrite(HEAD_UPDATED_DOC))
        {
            // Single URL argument; DOCUMENT_NOT_MODIFIED and HEADER_NOT_MODIFIED below are built
            // the same way.
            __log.forceWrite(HEAD_UPDATED_DOC, new Object[] {url});
        }
    }

    public static final void logDocumentNotModified(String url)
    {
        LogWriter __log = Execution.context().log();
        logDocumentNotModified(__log, url);
    }

    public static final void logDocumentNotModified(LogWriter __log, String url)
    {
        if (__log.shouldWrite(DOCUMENT_NOT_MODIFIED))
        {
            // Passes the url at index 0, guarded by DOCUMENT_NOT_MODIFIED.
            __log.forceWrite(DOCUMENT_NOT_MODIFIED, new Object[] {url});
        }
    }

    public static final void logErrorComparingModTimes(Throwable t)
    {
        LogWriter __log = Execution.context().log();
        logErrorComparingModTimes(__log, t);
    }

    public static final void logErrorComparingModTimes(LogWriter __log, Throwable t)
    {
        if (__log.shouldWrite(ERROR_COMPARING_MOD_TIMES))
        {
            // Passes the exception object, not t.getMessage(), so the writer gets the full
            // Throwable.
            __log.forceWrite(ERROR_COMPARING_MOD_TIMES, new Object[] {t});
        }
    }

    /**
     * The argument order is url then Throwable, and the writer-taking overload keeps that order in
     * the array.
     */
    public static final void logPotenialErrorActualUrlString(String url, Throwable t)
    {
        LogWriter __log = Execution.context().log();
        logPotenialErrorActualUrlString(__log, url, t);
    }

    public static final void logPotenialErrorActualUrlString(LogWriter __log, String url, Throwable t)
    {
        if (__log.shouldWrite(POTENIAL_ERROR_ACTUAL_URL_STRING))
        {
            __log.forceWrite(POTENIAL_ERROR_ACTUAL_URL_STRING, new Object[] {url, t});
        }
    }

    public static final void logErrorExtractingLinksFromDoc(String url, Throwable t)
    {
        LogWriter __log = Execution.context().log();
        logErrorExtractingLinksFromDoc(__log, url, t);
    }

    public static final void logErrorExtractingLinksFromDoc(LogWriter __log, String url, Throwable t)
    {
        if (__log.shouldWrite(ERROR_EXTRACTING_LINKS_FROM_DOC))
        {
            // Same url-then-Throwable layout as logPotenialErrorActualUrlString: index 0 is the
            // URL and index 1 the exception.
            __log.forceWrite(ERROR_EXTRACTING_LINKS_FROM_DOC, new Object[] {url, t});
        }
    }

    public static final void logNoFiltersDefined()
    {
        LogWriter __log = Execution.context().log();
        logNoFiltersDefined(__log);
    }

    public static final void logNoFiltersDefined(LogWriter __log)
    {
        if (__log.shouldWrite(NO_FILTERS_DEFINED))
        {
            // Takes no arguments; the empty array is created only on accepted calls.
            __log.forceWrite(NO_FILTERS_DEFINED, new Object[] {});
        }
    }

    public static final void logCouldNotProcessDocumentError(Throwable t)
    {
        LogWriter __log = Execution.context().log();
        logCouldNotProcessDocumentError(__log, t);
    }

    public static final void logCouldNotProcessDocumentError(LogWriter __log, Throwable t)
    {
        if (__log.shouldWrite(COULD_NOT_PROCESS_DOCUMENT_ERROR))
        {
            // Only the Throwable is stored; the array does not include a URL.
            __log.forceWrite(COULD_NOT_PROCESS_DOCUMENT_ERROR, new Object[] {t});
        }
    }

    /**
     * Takes a ready-made message string rather than an exception, so any exception detail must
     * already be in the text.
     */
    public static final void logGeneralFilterError(String message)
    {
        LogWriter __log = Execution.context().log();
        logGeneralFilterError(__log, message);
    }

    public static final void logGeneralFilterError(LogWriter __log, String message)
    {
        if (__log.shouldWrite(GENERAL_FILTER_ERROR))
        {
            __log.forceWrite(GENERAL_FILTER_ERROR, new Object[] {message});
        }
    }

    public static final void logGotRedirect(String refURL)
    {
        LogWriter __log = Execution.context().log();
        logGotRedirect(__log, refURL);
    }

    public static final void logGotRedirect(LogWriter __log, String refURL)
    {
        if (__log.shouldWrite(GOT_REDIRECT))
        {
            // refURL is passed at index 0 unchanged.
            __log.forceWrite(GOT_REDIRECT, new Object[] {refURL});
        }
    }

    public static final void logRejectDocAlreadyNoted(String fetchURL)
    {
        LogWriter __log = Execution.context().log();
        logRejectDocAlreadyNoted(__log, fetchURL);
    }

    public static final void logRejectDocAlreadyNoted(LogWriter __log, String fetchURL)
    {
        if (__log.shouldWrite(REJECT_DOC_ALREADY_NOTED))
        {
            // Passes fetchURL as the one value for REJECT_DOC_ALREADY_NOTED.
            __log.forceWrite(REJECT_DOC_ALREADY_NOTED, new Object[] {fetchURL});
        }
    }

    public static final void logLinkAlreadyVisited(String link)
    {
        LogWriter __log = Execution.context().log();
        logLinkAlreadyVisited(__log, link);
    }

    public static final void logLinkAlreadyVisited(LogWriter __log, String link)
    {
        if (__log.shouldWrite(LINK_ALREADY_VISITED))
        {
            // Passes the link string at index 0 under LINK_ALREADY_VISITED, whose last number is 1
            // rather than 0.
            __log.forceWrite(LINK_ALREADY_VISITED, new Object[] {link});
        }
    }

    public static final void logRejectedDocStoreError(String message)
    {
        LogWriter __log = Execution.context().log();
        logRejectedDocStoreError(__log, message);
    }

    public static final void logRejectedDocStoreError(LogWriter __log, String message)
    {
        if (__log.shouldWrite(REJECTED_DOC_STORE_ERROR))
        {
            // Passes the message string at index 0; a null message becomes a null element.
            __log.forceWrite(REJECTED_DOC_STORE_ERROR, new Object[] {message});
        }
    }

    public static final void logNullTaskNotAllowed()
    {
        LogWriter __log = Execution.context().log();
        logNullTaskNotAllowed(__log);
    }

    public static final void logNullTaskNotAllowed(LogWriter __log)
    {
        if (__log.shouldWrite(NULL_TASK_NOT_ALLOWED))
        {
            // Takes no arguments, so nothing about the task is recorded by this call.
            __log.forceWrite(NULL_TASK_NOT_ALLOWED, new Object[] {});
        }
    }

    public static final void logBasicUrlCheckAllowedByOtherHosts()
    {
        LogWriter __log = Execution.context().log();
        logBasicUrlCheckAllowedByOtherHosts(__log);
    }

    public static final void logBasicUrlCheckAllowedByOtherHosts(LogWriter __log)
    {
        if (__log.shouldWrite(BASIC_URL_CHECK_ALLOWED_BY_OTHER_HOSTS))
        {
            // One of five argument-free BASIC_URL_CHECK messages; each is written with an empty
            // array.
            __log.forceWrite(BASIC_URL_CHECK_ALLOWED_BY_OTHER_HOSTS, new Object[] {});
        }
    }

    public static final void logBasicUrlCheckAllowedOtherHostsOff()
    {
        LogWriter __log = Execution.context().log();
        logBasicUrlCheckAllowedOtherHostsOff(__log);
    }

    public static final void logBasicUrlCheckAllowedOtherHostsOff(LogWriter __log)
    {
        if (__log.shouldWrite(BASIC_URL_CHECK_ALLOWED_OTHER_HOSTS_OFF))
        {
            __log.forceWrite(BASIC_URL_CHECK_ALLOWED_OTHER_HOSTS_OFF, new Object[] {});
        }
    }

    /**
     * Pass the current URL first and the start URL second; the array keeps them at indexes 0 and
     * 1.
     */
    public static final void logBasicUrlCheckCompareToStartUrl(String currURLStr, String startURL)
    {
        LogWriter __log = Execution.context().log();
        logBasicUrlCheckCompareToStartUrl(__log, currURLStr, startURL);
    }

    public static final void logBasicUrlCheckCompareToStartUrl(LogWriter __log, String currURLStr, String startURL)
    {
        if (__log.shouldWrite(BASIC_URL_CHECK_COMPARE_TO_START_URL))
        {
            // With currURLStr c and startURL s, the array is {c, s}.
            __log.forceWrite(BASIC_URL_CHECK_COMPARE_TO_START_URL, new Object[] {currURLStr, startURL});
        }
    }

    public static final void logBasicUrlCheckAllowedFlexHostCheck()
    {
        LogWriter __log = Execution.context().log();
        logBasicUrlCheckAllowedFlexHostCheck(__log);
    }

    public static final void logBasicUrlCheckAllowedFlexHostCheck(LogWriter __log)
    {
        if (__log.shouldWrite(BASIC_URL_CHECK_ALLOWED_FLEX_HOST_CHECK))
        {
            __log.forceWrite(BASIC_URL_CHECK_ALLOWED_FLEX_HOST_CHECK, new Object[] {});
        }
    }

    /**
     * Takes the hosts as strings, current host first and start host second.
     */
    public static final void logBasicUrlCheckNotAllowedFlexHostFail(String currHost, String startHost)
    {
        LogWriter __log = Execution.context().log();
        logBasicUrlCheckNotAllowedFlexHostFail(__log, currHost, startHost);
    }

    public static final void logBasicUrlCheckNotAllowedFlexHostFail(LogWriter __log, String currHost, String startHost)
    {
        if (__log.shouldWrite(BASIC_URL_CHECK_NOT_ALLOWED_FLEX_HOST_FAIL))
        {
            // Stores currHost at index 0 and startHost at index 1, mirroring the URL order of the
            // compare message.
            __log.forceWrite(BASIC_URL_CHECK_NOT_ALLOWED_FLEX_HOST_FAIL, new Object[] {currHost, startHost});
        }
    }

    public static final void logBasicUrlCheckFlexHostCheckOff()
    {
        LogWriter __log = Execution.context().log();
        logBasicUrlCheckFlexHostCheckOff(__log);
    }

    public static final void logBasicUrlCheckFlexHostCheckOff(LogWriter __log)
    {
        if (__log.shouldWrite(BASIC_URL_CHECK_FLEX_HOST_CHECK_OFF))
        {
            __log.forceWrite(BASIC_URL_CHECK_FLEX_HOST_CHECK_OFF, new Object[] {});
        }
    }

    public static final void logBasicUrlCheckMatchesStartHost()
    {
        LogWriter __log = Execution.context().log();
        logBasicUrlCheckMatchesStartHost(__log);
    }

    public static final void logBasicUrlCheckMatchesStartHost(LogWriter __log)
    {
        if (__log.shouldWrite(BASIC_URL_CHECK_MATCHES_START_HOST))
        {
            __log.forceWrite(BASIC_URL_CHECK_MATCHES_START_HOST, new Object[] {});
        }
    }

    public static final void logBasicUrlCheckFail(String currURLStr)
    {
        LogWriter __log = Execution.context().log();
        logBasicUrlCheckFail(__log, currURLStr);
    }

    public static final void logBasicUrlCheckFail(LogWriter __log, String currURLStr)
    {
        if (__log.shouldWrite(BASIC_URL_CHECK_FAIL))
        {
            // Passes only currURLStr, with no start URL to compare against.
            __log.forceWrite(BASIC_URL_CHECK_FAIL, new Object[] {currURLStr});
        }
    }

    /**
     * oldDocSizeK is an int; the overload below boxes it as Integer at index 1, after the URL at
     * index 0.
     */
    public static final void logDocmgrMarkDocDeleted(String oldDocFetchURL, int oldDocSizeK)
    {
        LogWriter __log = Execution.context().log();
        logDocmgrMarkDocDeleted(__log, oldDocFetchURL, oldDocSizeK);
    }

    public static final void logDocmgrMarkDocDeleted(LogWriter __log, String oldDocFetchURL, int oldDocSizeK)
    {
        if (__log.shouldWrite(DOCMGR_MARK_DOC_DELETED))
        {
            __log.forceWrite(DOCMGR_MARK_DOC_DELETED, new Object[] {oldDocFetchURL, new Integer(oldDocSizeK)});
        }
    }

    public static final void logDocmgrDocIndexingNotAllowed(String fetchURL)
    {
        LogWriter __log = Execution.context().log();
        logDocmgrDocIndexingNotAllowed(__log, fetchURL);
    }

    public static final void logDocmgrDocIndexingNotAllowed(LogWriter __log, String fetchURL)
    {
        if (__log.shouldWrite(DOCMGR_DOC_INDEXING_NOT_ALLOWED))
        {
            // Passes fetchURL as the only value.
            __log.forceWrite(DOCMGR_DOC_INDEXING_NOT_ALLOWED, new Object[] {fetchURL});
        }
    }

    public static final void logDocmgrStoringNewDoc(String newDocFetchURL, int newDocSizeK)
    {
        LogWriter __log = Execution.context().log();
        logDocmgrStoringNewDoc(__log, newDocFetchURL, newDocSizeK);
    }

    public static final void logDocmgrStoringNewDoc(LogWriter __log, String newDocFetchURL, int newDocSizeK)
    {
        if (__log.shouldWrite(DOCMGR_STORING_NEW_DOC))
        {
            // A URL u with newDocSizeK 250 gives {u, Integer 250}, the same layout as the
            // mark-deleted message.
            __log.forceWrite(DOCMGR_STORING_NEW_DOC, new Object[] {newDocFetchURL, new Integer(newDocSizeK)});
        }
    }

    public static final void logNoMimeTypeInResponseError(String url)
    {
        LogWriter __log = Execution.context().log();
        logNoMimeTypeInResponseError(__log, url);
    }

    public static final void logNoMimeTypeInResponseError(LogWriter __log, String url)
    {
        if (__log.shouldWrite(NO_MIME_TYPE_IN_RESPONSE_ERROR))
        {
            // Passes the url with no MIME value, since none is a parameter.
            __log.forceWrite(NO_MIME_TYPE_IN_RESPONSE_ERROR, new Object[] {url});
        }
    }

    /**
     * Takes three strings, rule, allowingOrNotMessage and url, passed through in that order
     * unchanged.
     */
    public static final void logDownloadRuleAllowingUrlToDownload(String rule, String allowingOrNotMessage, String url)
    {
        LogWriter __log = Execution.context().log();
        logDownloadRuleAllowingUrlToDownload(__log, rule, allowingOrNotMessage, url);
    }

    public static final void logDownloadRuleAllowingUrlToDownload(LogWriter __log, String rule, String allowingOrNotMessage, String url)
    {
        if (__log.shouldWrite(DOWNLOAD_RULE_ALLOWING_URL_TO_DOWNLOAD))
        {
            // The array has three entries, matching the middle number 3 of
            // DOWNLOAD_RULE_ALLOWING_URL_TO_DOWNLOAD.
            __log.forceWrite(DOWNLOAD_RULE_ALLOWING_URL_TO_DOWNLOAD, new Object[] {rule, allowingOrNotMessage, url});
        }
    }

    public static final void logCookieCreationError(Throwable t)
    {
        LogWriter __log = Execution.context().log();
        logCookieCreationError(__log, t);
    }

    public static final void logCookieCreationError(LogWriter __log, Throwable t)
    {
        if (__log.shouldWrite(COOKIE_CREATION_ERROR))
        {
            // Stores the Throwable at index 0; the cookie itself is not passed.
            __log.forceWrite(COOKIE_CREATION_ERROR, new Object[] {t});
        }
    }

    /**
     * The begin and end helpers take no arguments, so each written line does not say which
     * document it belongs to.
     */
    public static final void logBeginLinkExtraction()
    {
        LogWriter __log = Execution.context().log();
        logBeginLinkExtraction(__log);
    }

    public static final void logBeginLinkExtraction(LogWriter __log)
    {
        if (__log.shouldWrite(BEGIN_LINK_EXTRACTION))
        {
            __log.forceWrite(BEGIN_LINK_EXTRACTION, new Object[] {});
        }
    }

    public static final void logLinkExtractErrorNullElement()
    {
        LogWriter __log = Execution.context().log();
        logLinkExtractErrorNullElement(__log);
    }

    public static final void logLinkExtractErrorNullElement(LogWriter __log)
    {
        if (__log.shouldWrite(LINK_EXTRACT_ERROR_NULL_ELEMENT))
        {
            // Takes no arguments; the element that was null is not identified.
            __log.forceWrite(LINK_EXTRACT_ERROR_NULL_ELEMENT, new Object[] {});
        }
    }

    public static final void logEndLinkExtraction()
    {
        LogWriter __log = Execution.context().log();
        logEndLinkExtraction(__log);
    }

    public static final void logEndLinkExtraction(LogWriter __log)
    {
        if (__log.shouldWrite(END_LINK_EXTRACTION))
        {
            // Written with an empty array, like logBeginLinkExtraction.
            __log.forceWrite(END_LINK_EXTRACTION, new Object[] {});
        }
    }

    public static final void logMagicDoctypeDetectorError(Throwable t)
    {
        LogWriter __log = Execution.context().log();
        logMagicDoctypeDetectorError(__log, t);
    }

    public static final void logMagicDoctypeDetectorError(LogWriter __log, Throwable t)
    {
        if (__log.shouldWrite(MAGIC_DOCTYPE_DETECTOR_ERROR))
        {
            // Passes the Throwable unchanged at index 0.
            __log.forceWrite(MAGIC_DOCTYPE_DETECTOR_ERROR, new Object[] {t});
        }
    }

    public static final void logNotFollowingLinksRobots()
    {
        LogWriter __log = Execution.context().log();
        logNotFollowingLinksRobots(__log);
    }

    public static final void logNotFollowingLinksRobots(LogWriter __log)
    {
        if (__log.shouldWrite(NOT_FOLLOWING_LINKS_ROBOTS))
        {
            // Takes no arguments; the page the directive came from is not passed.
            __log.forceWrite(NOT_FOLLOWING_LINKS_ROBOTS, new Object[] {});
        }
    }

    public static final void logRobotUrlAllowed()
    {
        LogWriter __log = Execution.context().log();
        logRobotUrlAllowed(__log);
    }

    public static final void logRobotUrlAllowed(LogWriter __log)
    {
        if (__log.shouldWrite(ROBOT_URL_ALLOWED))
        {
            // Takes no arguments; ROBOT_PATTERN_DISALLOWS_URL below is the argument-free
            // counterpart for the disallow case.
            __log.forceWrite(ROBOT_URL_ALLOWED, new Object[] {});
        }
    }

    public static final void logRobotPatternDisallowsUrl()
    {
        LogWriter __log = Execution.context().log();
        logRobotPatternDisallowsUrl(__log);
    }

    public static final void logRobotPatternDisallowsUrl(LogWriter __log)
    {
        if (__log.shouldWrite(ROBOT_PATTERN_DISALLOWS_URL))
        {
            __log.forceWrite(ROBOT_PATTERN_DISALLOWS_URL, new Object[] {});
        }
    }

    /**
     * fileString goes to index 0 and patternString to index 1, which matches the {0} and {1} in
     * the comment above ROBOT_COMPARING_FILE_TO_PATTERN.
     */
    public static final void logRobotComparingFileToPattern(String fileString, String patternString)
    {
        LogWriter __log = Execution.context().log();
        logRobotComparingFileToPattern(__log, fileString, patternString);
    }

    public static final void logRobotComparingFileToPattern(LogWriter __log, String fileString, String patternString)
    {
        if (__log.shouldWrite(ROBOT_COMPARING_FILE_TO_PATTERN))
        {
            __log.forceWrite(ROBOT_COMPARING_FILE_TO_PATTERN, new Object[] {fileString, patternString});
        }
    }

    public static final void logRetrievingRobotsTxtFile(String url)
    {
        LogWriter __log = Execution.context().log();
        logRetrievingRobotsTxtFile(__log, url);
    }

    public static final void logRetrievingRobotsTxtFile(LogWriter __log, String url)
    {
        if (__log.shouldWrite(RETRIEVING_ROBOTS_TXT_FILE))
        {
            // Passes the robots file URL at index 0.
            __log.forceWrite(RETRIEVING_ROBOTS_TXT_FILE, new Object[] {url});
        }
    }

    public static final void logCannotReadRobotsTxtFile(Throwable t)
    {
        LogWriter __log = Execution.context().log();
        logCannotReadRobotsTxtFile(__log, t);
    }

    public static final void logCannotReadRobotsTxtFile(LogWriter __log, Throwable t)
    {
        if (__log.shouldWrite(CANNOT_READ_ROBOTS_TXT_FILE))
        {
            // Stores the Throwable, not a URL, at index 0.
            __log.forceWrite(CANNOT_READ_ROBOTS_TXT_FILE, new Object[] {t});
        }
    }

    public static final void logRobotsDisallowAdded(String pattern)
    {
        LogWriter __log = Execution.context().log();
        logRobotsDisallowAdded(__log, pattern);
    }

    public static final void logRobotsDisallowAdded(LogWriter __log, String pattern)
    {
        if (__log.shouldWrite(ROBOTS_DISALLOW_ADDED))
        {
            // Passes one pattern per call, so adding many patterns means one log call for each.
            __log.forceWrite(ROBOTS_DISALLOW_ADDED, new Object[] {pattern});
        }
    }

    /**
     * size is an int and is boxed as Integer after the key string.
     */
    public static final void logRobotDisallowSummaryInfo(String key, int size)
    {
        LogWriter __log = Execution.context().log();
        logRobotDisallowSummaryInfo(__log, key, size);
    }

    public static final void logRobotDisallowSummaryInfo(LogWriter __log, String key, int size)
    {
        if (__log.shouldWrite(ROBOT_DISALLOW_SUMMARY_INFO))
        {
            __log.forceWrite(ROBOT_DISALLOW_SUMMARY_INFO, new Object[] {key, new Integer(size)});
        }
    }

    public static final void logFillFormMalformedUrl(String msg)
    {
        LogWriter __log = Execution.context().log();
        logFillFormMalformedUrl(__log, msg);
    }

    public static final void logFillFormMalformedUrl(LogWriter __log, String msg)
    {
        if (__log.shouldWrite(FILL_FORM_MALFORMED_URL))
        {
            // Passes msg as text; the URL that failed to parse is included only if the caller put
            // it in msg.
            __log.forceWrite(FILL_FORM_MALFORMED_URL, new Object[] {msg});
        }
    }

    public static final void logFillFormNotAFormMsg()
    {
        LogWriter __log = Execution.context().log();
        logFillFormNotAFormMsg(__log);
    }

    public static final void logFillFormNotAFormMsg(LogWriter __log)
    {
        if (__log.shouldWrite(FILL_FORM_NOT_A_FORM_MSG))
        {
            // Takes no arguments; the element that was not a form is not passed.
            __log.forceWrite(FILL_FORM_NOT_A_FORM_MSG, new Object[] {});
        }
    }

    /**
     * NO_FORM_HANDLER_FOR_URL and FORM_HANDLER_FOR_URL each take one url and share the numbers 5,
     * 1, 0. Which helper is called is the only thing that tells them apart.
     */
    public static final void logNoFormHandlerForUrl(String url)
    {
        LogWriter __log = Execution.context().log();
        logNoFormHandlerForUrl(__log, url);
    }

    public static final void logNoFormHandlerForUrl(LogWriter __log, String url)
    {
        if (__log.shouldWrite(NO_FORM_HANDLER_FOR_URL))
        {
            __log.forceWrite(NO_FORM_HANDLER_FOR_URL, new Object[] {url});
        }
    }

    public static final void logFormHandlerForUrl(String url)
    {
        LogWriter __log = Execution.context().log();
        logFormHandlerForUrl(__log, url);
    }

    public static final void logFormHandlerForUrl(LogWriter __log, String url)
    {
        if (__log.shouldWrite(FORM_HANDLER_FOR_URL))
        {
            __log.forceWrite(FORM_HANDLER_FOR_URL, new Object[] {url});
        }
    }

    /**
     * Takes the form action type string, which the comment above FORM_ACTION_TYPE_UNKNOWN places
     * at {0}.
     */
    public static final void logFormActionTypeUnknown(String type)
    {
        LogWriter __log = Execution.context().log();
        logFormActionTypeUnknown(__log, type);
    }

    public static final void logFormActionTypeUnknown(LogWriter __log, String type)
    {
        if (__log.shouldWrite(FORM_ACTION_TYPE_UNKNOWN))
        {
            __log.forceWrite(FORM_ACTION_TYPE_UNKNOWN, new Object[] {type});
        }
    }

    public static final void logErrorCalculatingUrl(String msg)
    {
        LogWriter __log = Execution.context().log();
        logErrorCalculatingUrl(__log, msg);
    }

    public static final void logErrorCalculatingUrl(LogWriter __log, String msg)
    {
        if (__log.shouldWrite(ERROR_CALCULATING_URL))
        {
            // Passes msg unchanged at index 0.
            __log.forceWrite(ERROR_CALCULATING_URL, new Object[] {msg});
        }
    }

    public static final void logCollectInputFieldsNullElement()
    {
        LogWriter __log = Execution.context().log();
        logCollectInputFieldsNullElement(__log);
    }

    public static final void logCollectInputFieldsNullElement(LogWriter __log)
    {
        if (__log.shouldWrite(COLLECT_INPUT_FIELDS_NULL_ELEMENT))
        {
            // Takes no arguments, the same as logLinkExtractErrorNullElement.
            __log.forceWrite(COLLECT_INPUT_FIELDS_NULL_ELEMENT, new Object[] {});
        }
    }

    public static final void logDownloadThreadPause()
    {
        LogWriter __log = Execution.context().log();
        logDownloadThreadPause(__log);
    }

    public static final void logDownloadThreadPause(LogWriter __log)
    {
        if (__log.shouldWrite(DOWNLOAD_THREAD_PAUSE))
        {
            // Takes no arguments; this is the only download-thread message here with first number
            // 4 and last number 1.
            __log.forceWrite(DOWNLOAD_THREAD_PAUSE, new Object[] {});
        }
    }

    public static final void logDownloadThreadWaitNotify()
    {
        LogWriter __log = Execution.context().log();
        logDownloadThreadWaitNotify(__log);
    }

    public static final void logDownloadThreadWaitNotify(LogWriter __log)
    {
        if (__log.shouldWrite(DOWNLOAD_THREAD_WAIT_NOTIFY))
        {
            // Takes no arguments, written with an empty array on accepted calls.
            __log.forceWrite(DOWNLOAD_THREAD_WAIT_NOTIFY, new Object[] {});
        }
    }

    public static final void logDownloadThreadWakeForWork()
    {
        LogWriter __log = Execution.context().log();
        logDownloadThreadWakeForWork(__log);
    }

    public static final void logDownloadThreadWakeForWork(LogWriter __log)
    {
        if (__log.shouldWrite(DOWNLOAD_THREAD_WAKE_FOR_WORK))
        {
            // Takes no arguments; nothing about the work found is passed.
            __log.forceWrite(DOWNLOAD_THREAD_WAKE_FOR_WORK, new Object[] {});
        }
    }

    /**
     * task is a String, so a caller holding a task object must convert it first. The same holds
     * for the other DOWNLOAD_THREAD helpers that take a task.
     */
    public static final void logDownloadThreadDownloadingDoc(String task)
    {
        LogWriter __log = Execution.context().log();
        logDownloadThreadDownloadingDoc(__log, task);
    }

    public static final void logDownloadThreadDownloadingDoc(LogWriter __log, String task)
    {
        if (__log.shouldWrite(DOWNLOAD_THREAD_DOWNLOADING_DOC))
        {
            __log.forceWrite(DOWNLOAD_THREAD_DOWNLOADING_DOC, new Object[] {task});
        }
    }

    public static final void logDownloadThreadDownloadingDocDone(String task)
    {
        LogWriter __log = Execution.context().log();
        logDownloadThreadDownloadingDocDone(__log, task);
    }

    public static final void logDownloadThreadDownloadingDocDone(LogWriter __log, String task)
    {
        if (__log.shouldWrite(DOWNLOAD_THREAD_DOWNLOADING_DOC_DONE))
        {
            // Passes the same task string used for the matching downloading message, unchanged.
            __log.forceWrite(DOWNLOAD_THREAD_DOWNLOADING_DOC_DONE, new Object[] {task});
        }
    }

    /**
     * Takes only the int errorCode, boxed as Integer at index 0; no task or URL is passed.
     */
    public static final void logDownloadThreadErrorRetry(int errorCode)
    {
        LogWriter __log = Execution.context().log();
        logDownloadThreadErrorRetry(__log, errorCode);
    }

    public static final void logDownloadThreadErrorRetry(LogWriter __log, int errorCode)
    {
        if (__log.shouldWrite(DOWNLOAD_THREAD_ERROR_RETRY))
        {
            __log.forceWrite(DOWNLOAD_THREAD_ERROR_RETRY, new Object[] {new Integer(errorCode)});
        }
    }

    public static final void logDownloadThreadUnrecoverableError(String task)
    {
        LogWriter __log = Execution.context().log();
        logDownloadThreadUnrecoverableError(__log, task);
    }

    public static final void logDownloadThreadUnrecoverableError(LogWriter __log, String task)
    {
        if (__log.shouldWrite(DOWNLOAD_THREAD_UNRECOVERABLE_ERROR))
        {
            // Passes the task string at index 0.
            __log.forceWrite(DOWNLOAD_THREAD_UNRECOVERABLE_ERROR, new Object[] {task});
        }
    }

    /**
     * count, maxcount and task fill {0}, {1} and {2} of the comment above
     * DOWNLOAD_THREAD_RECOVERABLE_RETRY. For example, count 2, maxcount 5 and task t give {2, 5,
     * t}.
     */
    public static final void logDownloadThreadRecoverableRetry(int count, int maxcount, String task)
    {
        LogWriter __log = Execution.context().log();
        logDownloadThreadRecoverableRetry(__log, count, maxcount, task);
    }

    public static final void logDownloadThreadRecoverableRetry(LogWriter __log, int count, int maxcount, String task)
    {
        if (__log.shouldWrite(DOWNLOAD_THREAD_RECOVERABLE_RETRY))
        {
            // Both ints are boxed with new Integer and placed before the task string.
            __log.forceWrite(DOWNLOAD_THREAD_RECOVERABLE_RETRY, new Object[] {new Integer(count), new Integer(maxcount), task});
        }
    }

    /**
     * remainingTries comes before task, the same order TRIES_REMAINING uses. The comment above
     * that definition shows {0} as the tries and {1} as the task.
     */
    public static final void logDownloadThreadTimeout(int remainingTries, String task)
    {
        LogWriter __log = Execution.context().log();
        logDownloadThreadTimeout(__log, remainingTries, task);
    }

    public static final void logDownloadThreadTimeout(LogWriter __log, int remainingTries, String task)
    {
        if (__log.shouldWrite(DOWNLOAD_THREAD_TIMEOUT))
        {
            __log.forceWrite(DOWNLOAD_THREAD_TIMEOUT, new Object[] {new Integer(remainingTries), task});
        }
    }

    /**
     * Takes task first and the Throwable second, opposite to a Throwable-last URL pair only in the
     * name of the first value.
     */
    public static final void logHttpExceptionForDoc(String task, Throwable t)
    {
        LogWriter __log = Execution.context().log();
        logHttpExceptionForDoc(__log, task, t);
    }

    public static final void logHttpExceptionForDoc(LogWriter __log, String task, Throwable t)
    {
        if (__log.shouldWrite(HTTP_EXCEPTION_FOR_DOC))
        {
            __log.forceWrite(HTTP_EXCEPTION_FOR_DOC, new Object[] {task, t});
        }
    }

    public static final void logTriesRemaining(int remainingTries, String task)
    {
        LogWriter __log = Execution.context().log();
        logTriesRemaining(__log, remainingTries, task);
    }

    public static final void logTriesRemaining(LogWriter __log, int remainingTries, String task)
    {
        if (__log.shouldWrite(TRIES_REMAINING))
        {
            // Boxes remainingTries at index 0, with the task at index 1; a value of 0 is passed as
            // is.
            __log.forceWrite(TRIES_REMAINING, new Object[] {new Integer(remainingTries), task});
        }
    }

    public static final void logAllRetriesFailed(String task)
    {
        LogWriter __log = Execution.context().log();
        logAllRetriesFailed(__log, task);
    }

    public static final void logAllRetriesFailed(LogWriter __log, String task)
    {
        if (__log.shouldWrite(ALL_RETRIES_FAILED))
        {
            // Passes only the task string, with no count.
            __log.forceWrite(ALL_RETRIES_FAILED, new Object[] {task});
        }
    }

    public static final void logHttpCrawlerUnhandledThrowable(Throwable t)
    {
        LogWriter __log = Execution.context().log();
        logHttpCrawlerUnhandledThrowable(__log, t);
    }

    public static final void logHttpCrawlerUnhandledThrowable(LogWriter __log, Throwable t)
    {
        if (__log.shouldWrite(HTTP_CRAWLER_UNHANDLED_THROWABLE))
        {
            // Stores the Throwable at index 0. Any Throwable is accepted, including Errors.
            __log.forceWrite(HTTP_CRAWLER_UNHANDLED_THROWABLE, new Object[] {t});
        }
    }

    public static final void logUnabledToSetStartpointCookies(String startPointURL)
    {
        LogWriter __log = Execution.context().log();
        logUnabledToSetStartpointCookies(__log, startPointURL);
    }

    public static final void logUnabledToSetStartpointCookies(LogWriter __log, String startPointURL)
    {
        if (__log.shouldWrite(UNABLED_TO_SET_STARTPOINT_COOKIES))
        {
            // Passes the starting-point URL string unchanged.
            __log.forceWrite(UNABLED_TO_SET_STARTPOINT_COOKIES, new Object[] {startPointURL});
        }
    }

    /**
     * endMinusStart is a long; the overload below boxes it as Long at index 0 and puts the url at
     * index 1. For example, 1500 and u give {1500L, u}.
     */
    public static final void logHttpCrawlerDownloadTimeoutContinue(long endMinusStart, String url)
    {
        LogWriter __log = Execution.context().log();
        logHttpCrawlerDownloadTimeoutContinue(__log, endMinusStart, url);
    }

    public static final void logHttpCrawlerDownloadTimeoutContinue(LogWriter __log, long endMinusStart, String url)
    {
        if (__log.shouldWrite(HTTP_CRAWLER_DOWNLOAD_TIMEOUT_CONTINUE))
        {
            __log.forceWrite(HTTP_CRAWLER_DOWNLOAD_TIMEOUT_CONTINUE, new Object[] {new Long(endMinusStart), url});
        }
    }

    /**
     * The three download-time helpers take the same (long, String) pair. Only the definition each
     * one writes decides which message results, so choosing the wrong helper still compiles.
     */
    public static final void logHttpCrawlerDownloadTimeout(long endMinusStart, String url)
    {
        LogWriter __log = Execution.context().log();
        logHttpCrawlerDownloadTimeout(__log, endMinusStart, url);
    }

    public static final void logHttpCrawlerDownloadTimeout(LogWriter __log, long endMinusStart, String url)
    {
        if (__log.shouldWrite(HTTP_CRAWLER_DOWNLOAD_TIMEOUT))
        {
            __log.forceWrite(HTTP_CRAWLER_DOWNLOAD_TIMEOUT, new Object[] {new Long(endMinusStart), url});
        }
    }

    public static final void logHttpCrawlerDownloadTime(long endMinusStart, String url)
    {
        LogWriter __log = Execution.context().log();
        logHttpCrawlerDownloadTime(__log, endMinusStart, url);
    }

    public static final void logHttpCrawlerDownloadTime(LogWriter __log, long endMinusStart, String url)
    {
        if (__log.shouldWrite(HTTP_CRAWLER_DOWNLOAD_TIME))
        {
            // Boxes endMinusStart as Long, in the same layout as the two timeout messages above.
            __log.forceWrite(HTTP_CRAWLER_DOWNLOAD_TIME, new Object[] {new Long(endMinusStart), url});
        }
    }

    public static final void logHttpCrawlerDownloadThreadShutdown()
    {
        LogWriter __log = Execution.context().log();
        logHttpCrawlerDownloadThreadShutdown(__log);
    }

    public static final void logHttpCrawlerDownloadThreadShutdown(LogWriter __log)
    {
        if (__log.shouldWrite(HTTP_CRAWLER_DOWNLOAD_THREAD_SHUTDOWN))
        {
            // Takes no arguments; no thread name is passed.
            __log.forceWrite(HTTP_CRAWLER_DOWNLOAD_THREAD_SHUTDOWN, new Object[] {});
        }
    }

    public static final void logCookieRequestHeader(String cookieString)
    {
        LogWriter __log = Execution.context().log();
        logCookieRequestHeader(__log, cookieString);
    }

    public static final void logCookieRequestHeader(LogWriter __log, String cookieString)
    {
        if (__log.shouldWrite(COOKIE_REQUEST_HEADER))
        {
            // Passes the cookie string exactly as given.
            __log.forceWrite(COOKIE_REQUEST_HEADER, new Object[] {cookieString});
        }
    }

    /**
     * Takes cookieString first and url second in both overloads.
     */
    public static final void logCookieReceived(String cookieString, String url)
    {
        LogWriter __log = Execution.context().log();
        logCookieReceived(__log, cookieString, url);
    }

    public static final void logCookieReceived(LogWriter __log, String cookieString, String url)
    {
        if (__log.shouldWrite(COOKIE_RECEIVED))
        {
            __log.forceWrite(COOKIE_RECEIVED, new Object[] {cookieString, url});
        }
    }

    /**
     * COOKIE_INFO_NAME, DOMAIN and VALUE each take one string, so logging a cookie's details takes
     * three separate calls, one per field.
     */
    public static final void logCookieInfoName(String cookieName)
    {
        LogWriter __log = Execution.context().log();
        logCookieInfoName(__log, cookieName);
    }

    public static final void logCookieInfoName(LogWriter __log, String cookieName)
    {
        if (__log.shouldWrite(COOKIE_INFO_NAME))
        {
            __log.forceWrite(COOKIE_INFO_NAME, new Object[] {cookieName});
        }
    }

    public static final void logCookieInfoDomain(String cookieDomain)
    {
        LogWriter __log = Execution.context().log();
        logCookieInfoDomain(__log, cookieDomain);
    }

    public static final void logCookieInfoDomain(LogWriter __log, String cookieDomain)
    {
        if (__log.shouldWrite(COOKIE_INFO_DOMAIN))
        {
            __log.forceWrite(COOKIE_INFO_DOMAIN, new Object[] {cookieDomain});
        }
    }

    public static final void logCookieInfoValue(String cookieValue)
    {
        LogWriter __log = Execution.context().log();
        logCookieInfoValue(__log, cookieValue);
    }

    public static final void logCookieInfoValue(LogWriter __log, String cookieValue)
    {
        if (__log.shouldWrite(COOKIE_INFO_VALUE))
        {
            // Passes the cookie value as given; no masking or truncation is done here.
            __log.forceWrite(COOKIE_INFO_VALUE, new Object[] {cookieValue});
        }
    }

    public static final void logHttpCrawlerDownloadError(String msg)
    {
        LogWriter __log = Execution.context().log();
        logHttpCrawlerDownloadError(__log, msg);
    }

    public static final void logHttpCrawlerDownloadError(LogWriter __log, String msg)
    {
        if (__log.shouldWrite(HTTP_CRAWLER_DOWNLOAD_ERROR))
        {
            // Passes the message string at index 0.
            __log.forceWrite(HTTP_CRAWLER_DOWNLOAD_ERROR, new Object[] {msg});
        }
    }

    public static final void logHttpMethodNotSupported(String retrievalMethod)
    {
        LogWriter __log = Execution.context().log();
        logHttpMethodNotSupported(__log, retrievalMethod);
    }

    public static final void logHttpMethodNotSupported(LogWriter __log, String retrievalMethod)
    {
        if (__log.shouldWrite(HTTP_METHOD_NOT_SUPPORTED))
        {
            // Passes the retrievalMethod string at index 0.
            __log.forceWrite(HTTP_METHOD_NOT_SUPPORTED, new Object[] {retrievalMethod});
        }
    }

    public static final void logRedirectFollow(String newLocation)
    {
        LogWriter __log = Execution.context().log();
        logRedirectFollow(__log, newLocation);
    }

    public static final void logRedirectFollow(LogWriter __log, String newLocation)
    {
        if (__log.shouldWrite(REDIRECT_FOLLOW))
        {
            // Passes newLocation unchanged.
            __log.forceWrite(REDIRECT_FOLLOW, new Object[] {newLocation});
        }
    }

    public static final void logIfNotModifiedSuccessfull(String fetchURL)
    {
        LogWriter __log = Execution.context().log();
        logIfNotModifiedSuccessfull(__log, fetchURL);
    }

    public static final void logIfNotModifiedSuccessfull(LogWriter __log, String fetchURL)
    {
        if (__log.shouldWrite(IF_NOT_MODIFIED_SUCCESSFULL))
        {
            // Passes fetchURL at index 0 under IF_NOT_MODIFIED_SUCCESSFULL.
            __log.forceWrite(IF_NOT_MODIFIED_SUCCESSFULL, new Object[] {fetchURL});
        }
    }

    public static final void logHeaderNotModified(String fetchURL)
    {
        LogWriter __log = Execution.context().log();
        logHeaderNotModified(__log, fetchURL);
    }

    public static final void logHeaderNotModified(LogWriter __log, String fetchURL)
    {
        if (__log.shouldWrite(HEADER_NOT_MODIFIED))
        {
            // Passes the same single URL as logIfNotModifiedSuccessfull, but under
            // HEADER_NOT_MODIFIED, whose last number is 1.
            __log.forceWrite(HEADER_NOT_MODIFIED, new Object[] {fetchURL});
        }
    }

    public static final void logDownloadNotAllowedByDownloadRule()
    {
        LogWriter __log = Execution.context().log();
        logDownloadNotAllowedByDownloadRule(__log);
    }

    public static final void logDownloadNotAllowedByDownloadRule(LogWriter __log)
    {
        if (__log.shouldWrite(DOWNLOAD_NOT_ALLOWED_BY_DOWNLOAD_RULE))
        {
            // Takes no arguments; the rule and URL involved are not passed.
            __log.forceWrite(DOWNLOAD_NOT_ALLOWED_BY_DOWNLOAD_RULE, new Object[] {});
        }
    }

    /**
     * docSize is a long boxed as Long. Zero or negative values are passed on as is, since no check
     * is made.
     */
    public static final void logAttemptingToDownloadBytes(long docSize)
    {
        LogWriter __log = Execution.context().log();
        logAttemptingToDownloadBytes(__log, docSize);
    }

    public static final void logAttemptingToDownloadBytes(LogWriter __log, long docSize)
    {
        if (__log.shouldWrite(ATTEMPTING_TO_DOWNLOAD_BYTES))
        {
            __log.forceWrite(ATTEMPTING_TO_DOWNLOAD_BYTES, new Object[] {new Long(docSize)});
        }
    }

    public static final void logMalformedContentLengthHeader()
    {
        LogWriter __log = Execution.context().log();
        logMalformedContentLengthHeader(__log);
    }

    public static final void logMalformedContentLengthHeader(LogWriter __log)
    {
        if (__log.shouldWrite(MALFORMED_CONTENT_LENGTH_HEADER))
        {
            // Takes no arguments; the header text is not included.
            __log.forceWrite(MALFORMED_CONTENT_LENGTH_HEADER, new Object[] {});
        }
    }


    /* -- Event recording methods -- */

    /**
      Records the occurrence of the EXPIRED_SSL_CERTIFICATE event.
      
         Certificate chain occured but failed because the expired tag was true
         in one or more of the certificates. This does not check for just the
         end certificate being expired, but when any of the certificates was
         expired.
      
      @return Event instance for the recorded event.
    */
    public static final EventInstance recordExpiredSslCertificate(String startingPointURI, Throwable cause) {
        // Uses the event manager the execution context returns at call time and returns the result
        // of the overload below unchanged.
        EventManager __eventManager = Execution.context().eventManager();
        return recordExpiredSslCertificate(__eventManager, startingPointURI, cause);
     }

    /**
      Records the occurrence of the EXPIRED_SSL_CERTIFICATE event.
      
         Certificate chain occured but failed because the expired tag was true
         in one or more of the certificates. This does not check for just the
         end certificate being expired, but when any of the certificates was
         expired.
      
      @return Event instance for the recorded event.
    */
    public static final EventInstance recordExpiredSslCertificate(EventManager __eventManager, String startingPointURI, Throwable cause) 
    {
        // Values follow the field-name order StartingPointURI then Cause given when
        // EXPIRED_SSL_CERTIFICATE was created. A null cause is placed in the array unchecked.
        return __eventManager.record(EXPIRED_SSL_CERTIFICATE, 
            new Object[] { startingPointURI,
                cause });
    }

    /**
      Records the occurrence of the INVALID_SSL_CERTIFICATE event.
      
         The trust of the certificate chain occured but failed for reasons
         other than expiration.
      
      @return Event instance for the recorded event.
    */
    public static final EventInstance recordInvalidSslCertificate(String startingPointURI, Throwable cause) {
        // Same lookup-and-delegate shape as the expired-certificate recorder.
        EventManager __eventManager = Execution.context().eventManager();
        return recordInvalidSslCertificate(__eventManager, startingPointURI, cause);
     }

    /**
      Records the occurrence of the INVALID_SSL_CERTIFICATE event.
      
         The trust of the certificate chain occured but failed for reasons
         other than expiration.
      
      @return Event instance for the recorded event.
    */
    public static final EventInstance recordInvalidSslCertificate(EventManager __eventManager, String startingPointURI, Throwable cause) 
    {
        // Uses the same two-value order as the expired-certificate event. Only the definition
        // differs, so the caller picks the event by which method it calls.
        return __eventManager.record(INVALID_SSL_CERTIFICATE, 
            new Object[] { startingPointURI,
                cause });
    }

    /**
      Records the occurrence of the UNKNOWN_SSL_FAILURE event.
      
         Some unexpected failure occured with SSL that was not an expired SSL
         certificate and not an invalid SSL certificate (for whatever reason).
         The cause detail should be set to the underlying exception.
      
      @return Event instance for the recorded event.
    */
    public static final EventInstance recordUnknownSslFailure(String startingPointURI, Throwable cause) {
        // Resolves the manager from the context, then records through the overload below.
        EventManager __eventManager = Execution.context().eventManager();
        return recordUnknownSslFailure(__eventManager, startingPointURI, cause);
     }

    /**
      Records the occurrence of the UNKNOWN_SSL_FAILURE event.
      
         Some unexpected failure occured with SSL that was not an expired SSL
         certificate and not an invalid SSL certificate (for whatever reason).
         The cause detail should be set to the underlying exception.
      
      @return Event instance for the recorded event.
    */
    public static final EventInstance recordUnknownSslFailure(EventManager __eventManager, String startingPointURI, Throwable cause) 
    {
        // Same two-value layout as the other SSL recorders: startingPointURI at index 0 and cause
        // at index 1.
        return __eventManager.record(UNKNOWN_SSL_FAILURE, 
            new Object[] { startingPointURI,
                cause });
    }

    /**
      Start the START_CRAWLING_STARTING_POINT event.
      
         This event marks the crawling of the starting point with the given startingPointURL
      
      @return Event instance for the event.
    */
    public static final EventInstance startStartCrawlingStartingPoint(String startingPointURL) {
        // Unlike the record helpers, this one opens the event. The EventInstance it returns is
        // what endEvent later takes.
        EventManager __eventManager = Execution.context().eventManager();
        return startStartCrawlingStartingPoint(__eventManager, startingPointURL);
     }

    /**
      Start the START_CRAWLING_STARTING_POINT event.
      
         This event marks the crawling of the starting point with the given startingPointURL
      
      @return Event instance for the event.
    */
    public static final EventInstance startStartCrawlingStartingPoint(EventManager __eventManager, String startingPointURL) 
    {
        // start is used only here. START_CRAWLING_STARTING_POINT is also the only event built with
        // EventHelper.create rather than createAtomic.
        return __eventManager.start(START_CRAWLING_STARTING_POINT, 
            new Object[] { startingPointURL });
    }

    /**
      Records the occurrence of the DISPLAY_CRAWLED_INFO_FOR_STARTING_POINT event.
      
         This event displays the various stats of the pages crawled from a given starting point
      
      @return Event instance for the recorded event.
    */
    public static final EventInstance recordDisplayCrawledInfoForStartingPoint(long countWeb,
        long countCache, long countRefresh, long countNoRefresh, long countStored) {
        // All five counts are longs, so swapped arguments still compile. Pass them as countWeb,
        // countCache, countRefresh, countNoRefresh, countStored to match the field names.
        EventManager __eventManager = Execution.context().eventManager();
        return recordDisplayCrawledInfoForStartingPoint(__eventManager, countWeb, countCache, countRefresh, countNoRefresh, countStored);
     }

    /**
      Records the occurrence of the DISPLAY_CRAWLED_INFO_FOR_STARTING_POINT event.
      
         This event displays the various stats of the pages crawled from a given starting point
      
      @return Event instance for the recorded event.
    */
    public static final EventInstance recordDisplayCrawledInfoForStartingPoint(EventManager __eventManager,
        long countWeb, long countCache, long countRefresh, long countNoRefresh, long countStored) 
    {
        // Each long is boxed as Long in field-name order. For (120, 30, 10, 5, 100), index 0 is
        // countWeb 120 and index 4 is countStored 100.
        return __eventManager.record(DISPLAY_CRAWLED_INFO_FOR_STARTING_POINT, 
            new Object[] { new Long(countWeb),
                new Long(countCache),
                new Long(countRefresh),
                new Long(countNoRefresh),
                new Long(countStored) });
    }

    /**
      Records the occurrence of the HTTP_CRAWLER_MEMORY_USAGE event.
      
         This event records the given memory usage info.
      
      @return Event instance for the recorded event.
    */
    public static final EventInstance recordHttpCrawlerMemoryUsage(String memoryUsageInfo) {
        // Takes memoryUsageInfo as a ready-made string; this helper gathers no memory figures
        // itself.
        EventManager __eventManager = Execution.context().eventManager();
        return recordHttpCrawlerMemoryUsage(__eventManager, memoryUsageInfo);
     }

    /**
      Records the occurrence of the HTTP_CRAWLER_MEMORY_USAGE event.
      
         This event records the given memory usage info.
      
      @return Event instance for the recorded event.
    */
    public static final EventInstance recordHttpCrawlerMemoryUsage(EventManager __eventManager, String memoryUsageInfo) 
    {
        // Records the string as the single value, matching the field memoryUsageInfo.
        return __eventManager.record(HTTP_CRAWLER_MEMORY_USAGE, 
            new Object[] { memoryUsageInfo });
    }

    /**
      Records the occurrence of the HTTP_CRAWLER_OOM_ERROR event.
      
         This event records the OutOfMemoryError seen in the HttpCrawler, this
         may indicate that the heap size configured is not big enough for
         this content source and that the heap size should be increased.
      
      @return Event instance for the recorded event.
    */
    public static final EventInstance recordHttpCrawlerOomError(Throwable cause) {
        // Takes any Throwable as cause; the helper does not check that it is an OutOfMemoryError.
        EventManager __eventManager = Execution.context().eventManager();
        return recordHttpCrawlerOomError(__eventManager, cause);
     }

    /**
      Records the occurrence of the HTTP_CRAWLER_OOM_ERROR event.
      
         This event records the OutOfMemoryError seen in the HttpCrawler, this
         may indicate that the heap size configured is not big enough for
         this content source and that the heap size should be increased.
      
      @return Event instance for the recorded event.
    */
    public static final EventInstance recordHttpCrawlerOomError(EventManager __eventManager, Throwable cause) 
    {
        // cause is the one value, matching the single field name Cause.
        return __eventManager.record(HTTP_CRAWLER_OOM_ERROR, 
            new Object[] { cause });
    }

    /**
      Records the occurrence of the HTTP_CRAWLER_TASK_THREAD_EXITING event.
      
         This event indicates that the HttpCrawler task thread exited before
         it was expected to. As part of an orderly shutdown, we may expect
         the HttpCrawler task thread to exit and not be recorded with this
         event.
      
      @return Event instance for the recorded event.
    */
    public static final EventInstance recordHttpCrawlerTaskThreadExiting(String threadName) {
        // Resolves the manager from the context and records the thread name.
        EventManager __eventManager = Execution.context().eventManager();
        return recordHttpCrawlerTaskThreadExiting(__eventManager, threadName);
     }

    /**
      Records the occurrence of the HTTP_CRAWLER_TASK_THREAD_EXITING event.
      
         This event indicates that the HttpCrawler task thread exited before
         it was expected to. As part of an orderly shutdown, we may expect
         the HttpCrawler task thread to exit and not be recorded with this
         event.
      
      @return Event instance for the recorded event.
    */
    public static final EventInstance recordHttpCrawlerTaskThreadExiting(EventManager __eventManager, String threadName) 
    {
        // threadName is the one value; the helper does not check which thread is running.
        return __eventManager.record(HTTP_CRAWLER_TASK_THREAD_EXITING, 
            new Object[] { threadName });
    }

    /**
      Records the occurrence of the UNABLE_TO_PARSE_HTML_DOCUMENT event.
      
         This event indicates that the HttpCrawler cannot parse the HTML
         document at the retrieved URL.
      
      @return Event instance for the recorded event.
    */
    public static final EventInstance recordUnableToParseHtmlDocument(String fetchURL, String reason) {
        // Takes fetchURL and reason as strings, passed in that order.
        EventManager __eventManager = Execution.context().eventManager();
        return recordUnableToParseHtmlDocument(__eventManager, fetchURL, reason);
     }

    /**
      Records the occurrence of the UNABLE_TO_PARSE_HTML_DOCUMENT event.
      
         This event indicates that the HttpCrawler cannot parse the HTML
         document at the retrieved URL.
      
      @return Event instance for the recorded event.
    */
    public static final EventInstance recordUnableToParseHtmlDocument(EventManager __eventManager, String fetchURL, String reason) 
    {
        // The array order fetchURL then reason matches the field names fetchURL and Reason in
        // UNABLE_TO_PARSE_HTML_DOCUMENT.
        return __eventManager.record(UNABLE_TO_PARSE_HTML_DOCUMENT, 
            new Object[] { fetchURL,
                reason });
    }


    /**
      Ends an event with the default event manager.
      @param eventInstance Event instance to end
    */
    public static void endEvent(EventInstance eventInstance) {
        // Resolves the manager from the context when endEvent runs, not from the call that started
        // the event. If the two calls can run under different contexts, use the overload that
        // takes the manager.
        endEvent(Execution.context().eventManager(), eventInstance);
    }

    /**
      Ends an event with the given event manager.
      @param eventInstance Event instance to end
    */
    public static void endEvent(EventManager __eventManager, 
            EventInstance eventInstance) 
    {
        // Passes the instance straight to end; a null instance is not checked here.
        __eventManager.end(eventInstance);
    }

}

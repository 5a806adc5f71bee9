/*
 * Defines the log messages and events of the com.renrevia.content.im crawler module and wraps each
 * one in static helper methods. Log helpers come in pairs: one takes the LogWriter from
 * Execution.context() and hands it to a twin, which asks shouldWrite first and only then boxes the
 * arguments and calls forceWrite. Event helpers work the same way with the context's EventManager.
 * Record helpers log a one-off event, and twelve families among them also build a CrawlerException
 * from it, which they return instead of throwing. Start helpers open an event whose instance the
 * caller later passes to endEvent, and every definition they use is built once in the static
 * initializer at the end.
 */
package com.renrevia.content.im;

import com.renrevia.content.CrawlerException;
import com.renrevia.event.EventConstants;
import com.renrevia.event.EventDefinition;
import com.renrevia.event.EventHelper;
import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;
import com.renrevia.infra.Execution;
import com.renrevia.log.LogWriter;
import com.renrevia.log.MessageConstants;
import com.renrevia.log.MessageDefinition;

import java.net.URL;

/**
 * Every member is static, so the class serves only as a holder of definitions and helpers; it
 * implements the MessageConstants and EventConstants interfaces without adding instance methods of
 * its own.
 */
public class IMLogEvents implements MessageConstants, EventConstants {
   private static final String __ident = "$Revision: 38940 $";
   private static final String IM_CRAWLER_MODULE = "com.renrevia.content.im";
   /**
    * Plain log messages. Each final field here is assigned exactly once in the static block and is
    * read only by its own log helper pair, which passes it to both shouldWrite and forceWrite.
    */
   public static final MessageDefinition IM_QUEUE_STATISTICS;
   public static final MessageDefinition IM_DOCUMENT_CONVERTED_TO_IQXML;
   public static final MessageDefinition IM_ATTACHMENT_REJECTED;
   public static final MessageDefinition IM_QUEUE_TERMINATED;
   public static final MessageDefinition IM_REACHED_TEST_MODE_LIMIT;
   public static final MessageDefinition IM_EXCEEDED_TEST_MODE_LIMIT;
   public static final MessageDefinition IM_CRAWLER_MODE_CHANGE;
   public static final MessageDefinition IM_CRAWLER_REPOSITORY_NOTFOUND;
   public static final MessageDefinition IM_CRAWLER_CHANNEL_NOTFOUND;
   public static final MessageDefinition IM_CRAWLER_LANG_SETTING_ISNULL;
   public static final MessageDefinition IM_FULL_CRAWL_REPLACEMENT_TOKENS_CHANGE;
   public static final MessageDefinition IM_FULL_CRAWL_LANGUAGE_CHANGE;
   public static final MessageDefinition IM_CRAWLER_FOUND_DELETED_DOCUMENT;
   public static final MessageDefinition IM_CRAWLER_FOUND_NEW_DOCUMENT;
   public static final MessageDefinition IM_CRAWLER_DELETED_DOCUMENT_FOR_UPDATE;
   public static final MessageDefinition IM_CRAWLER_FOUND_MODIFIED_DOCUMENT;
   public static final MessageDefinition IM_CRAWLER_INTERMEDIATE_COMMIT;
   public static final MessageDefinition IM_CRAWLER_DOWNLOAD_THREAD_EXITING;
   /**
    * Its helper pair is logSkippedDocument, which lacks the Im prefix that most other helpers
    * carry, so searches by the Im prefix will miss it.
    */
   public static final MessageDefinition SKIPPED_DOCUMENT;
   /**
    * Its helper pair is logProcessImDocumentIncomplete, named after this field rather than with
    * the logIm prefix.
    */
   public static final MessageDefinition PROCESS_IM_DOCUMENT_INCOMPLETE;
   public static final MessageDefinition IM_CRAWLER_BINARY_ATTACHMENT_DETECTED;
   public static final MessageDefinition IM_CRAWLER_UNKNOWN_PROTECTION_USER_GROUP_FOUND;
   public static final MessageDefinition IM_CRAWLER_SECURED_CONTENT;
   public static final MessageDefinition IM_CRAWLER_CATEGORY_ATTRIBUTE_TEST;
   public static final MessageDefinition IM_CRAWLER_CATEGORY_ATTRIBUTE_FOUND;
   public static final MessageDefinition IM_CRAWLER_CATEGORY_ATTRIBUTE_IS_NULL;
   public static final MessageDefinition IM_UNKNOWN_EDITOR_GROUP;
   public static final MessageDefinition IM_CRAWLER_BUILD_DOC_TITLE_ERROR;
   public static final MessageDefinition IM_CRAWLER_UNEXPECTED_EXCEPTION;
   public static final MessageDefinition IM_CRAWLER_UNDEFINED_ATTACHMENT_INFO;
   public static final MessageDefinition IM_CRAWLER_UNKNOWN_OBJECT_FOUND;
   public static final MessageDefinition IM_CRAWLER_QUEUE_NO_MORE_DOCUMENTS;
   public static final MessageDefinition IM_CRAWLER_TOO_MANY_ERRORS;
   public static final MessageDefinition IM_CRAWLER_FATAL_ERROR;
   public static final MessageDefinition IM_CRAWLER_DOWNLOAD_THREAD_COMPLETED;
   public static final MessageDefinition IM_CRAWLER_DOWNLOAD_THREAD_ALIVE;
   public static final MessageDefinition IM_DISCUSSION_TOTAL_PROCESSED;
   public static final MessageDefinition IM_DISCUSSION_STATISTICS;
   /**
    * Its helper pair is logDiscussionGetPreviousCountFailed, again without the Im prefix.
    */
   public static final MessageDefinition DISCUSSION_GET_PREVIOUS_COUNT_FAILED;
   public static final MessageDefinition IM_CRAWLER_GET_CONTENT_MSG;
   public static final MessageDefinition IM_CRAWLER_GET_CONTENT_RESPONSE;
   public static final MessageDefinition IM_DISCUSSION_RESET_BY_START_POINT;
   public static final MessageDefinition IM_DISCUSSION_UNABLE_TO_FIND_START_POINT;
   /**
    * Event definitions. Fields built with EventHelper.createAtomic go to EventManager.record, and
    * the seven built with EventHelper.create go to EventManager.start. Each carries a name list
    * whose order must match the values array its helper builds.
    */
   public static final EventDefinition IM_GET_MODIFIED_RECORDS_FAILED;
   public static final EventDefinition IM_CONNECT_FAILURE;
   public static final EventDefinition IM_BAD_REPOSITORY_REFKEY;
   public static final EventDefinition IM_OBJECT_NULL_REFERENCE_KEY;
   public static final EventDefinition IM_OBJECT_REDEFINITION;
   public static final EventDefinition IM_MISSING_OBJECT_DEFINITION;
   public static final EventDefinition IM_BAD_REPOSITORY_DEFINITION;
   public static final EventDefinition IM_LOCAL_NOT_FOUND;
   public static final EventDefinition IM_BAD_CHANNEL_REFKEY;
   public static final EventDefinition IM_IDENTIFY_RECORDS;
   public static final EventDefinition IM_PROCESS_DOCUMENT;
   public static final EventDefinition IM_PROCESS_DELETED_DOCUMENT;
   public static final EventDefinition IM_UNKNOWN_DOCUMENT_TO_DELETE;
   public static final EventDefinition IM_PROCESS_ATTACHMENT;
   public static final EventDefinition IM_DISCUSSION_INVALID_BOARD;
   public static final EventDefinition IM_DISCUSSION_INVALID_BOARD_WITH_FAULT;
   public static final EventDefinition IM_DISCUSSION_INVALID_FORUM_ID;
   public static final EventDefinition IM_DISCUSSION_INVALID_FORUM;
   public static final EventDefinition IM_DISCUSSION_GET_MODIFIED_RECORDS_FAILED;
   public static final EventDefinition IM_DISCUSSION_PROCESS_FORUM;
   public static final EventDefinition IM_DISCUSSION_INCOMPLETE_FORUM_DEFINITION;
   public static final EventDefinition IM_DISCUSSION_NULL_FORUM_DEFINITION;
   public static final EventDefinition IM_UNEXPECTED_EXCEPTION;
   public static final EventDefinition IM_FORUM_ILLEGAL_START_TIME_STRING;
   public static final EventDefinition IM_FORUM_ILLEGAL_START_TIME;
   public static final EventDefinition IM_FORUM_ILLEGAL_END_TIME_STRING;
   public static final EventDefinition IM_FORUM_ILLEGAL_END_TIME;
   public static final EventDefinition IM_FORUM_IDENTIFY_RECORDS;
   public static final EventDefinition IM_PROCESS_POST;
   public static final EventDefinition IM_UNKNOWN_POST_TO_DELETE;
   public static final EventDefinition IM_INCOMPLETE_POST;
   public static final EventDefinition IM_PROCESS_POST_FAILED;
   public static final EventDefinition IM_UNKNOWN_CATEGORY_ATTRIBUTE;

   /**
    * Form for callers that hold no LogWriter. It looks the writer up through Execution.context()
    * on every call and delegates, so it depends on that context supplying a log.
    */
   public static final void logImQueueStatistics(int newCount, int modifiedCount, int deletedCount, int documentCount) {
      LogWriter __log = Execution.context().log();
      logImQueueStatistics(__log, newCount, modifiedCount, deletedCount, documentCount);
   }

   /**
    * Writes the queue counts in the order new, modified, deleted, total. Because shouldWrite is
    * tested first, the array and its four Integer boxes exist only when the message will really be
    * written. For example, 5, 2, 1 and 40 become {5, 2, 1, 40}.
    */
   public static final void logImQueueStatistics(LogWriter __log, int newCount, int modifiedCount, int deletedCount, int documentCount) {
      if(__log.shouldWrite(IM_QUEUE_STATISTICS)) {
         __log.forceWrite(IM_QUEUE_STATISTICS, new Object[]{new Integer(newCount), new Integer(modifiedCount), new Integer(deletedCount), new Integer(documentCount)});
      }

   }

   /**
    * Context-based form. It fetches the writer afresh each time rather than caching it, so it
    * follows whatever context is current when called.
    */
   public static final void logImDocumentConvertedToIqxml(String documentFetchURL) {
      LogWriter __log = Execution.context().log();
      logImDocumentConvertedToIqxml(__log, documentFetchURL);
   }

   /**
    * Logs a converted document's fetch URL as the only argument. Nothing here checks the URL, so a
    * null is placed in the array unchanged.
    */
   public static final void logImDocumentConvertedToIqxml(LogWriter __log, String documentFetchURL) {
      if(__log.shouldWrite(IM_DOCUMENT_CONVERTED_TO_IQXML)) {
         __log.forceWrite(IM_DOCUMENT_CONVERTED_TO_IQXML, new Object[]{documentFetchURL});
      }

   }

   /**
    * Delegates with the writer from the current Execution context.
    */
   public static final void logImAttachmentRejected(String documentFetchURL) {
      LogWriter __log = Execution.context().log();
      logImAttachmentRejected(__log, documentFetchURL);
   }

   /**
    * Reports a rejected attachment by its fetch URL, using the same gate-then-write pattern so a
    * disabled message costs only the shouldWrite call.
    */
   public static final void logImAttachmentRejected(LogWriter __log, String documentFetchURL) {
      if(__log.shouldWrite(IM_ATTACHMENT_REJECTED)) {
         __log.forceWrite(IM_ATTACHMENT_REJECTED, new Object[]{documentFetchURL});
      }

   }

   /**
    * Needs no data, so the context form simply fetches the writer and delegates.
    */
   public static final void logImQueueTerminated() {
      LogWriter __log = Execution.context().log();
      logImQueueTerminated(__log);
   }

   /**
    * Has no arguments, so it writes with an empty Object array rather than null; the shouldWrite
    * gate still applies before anything is written.
    */
   public static final void logImQueueTerminated(LogWriter __log) {
      if(__log.shouldWrite(IM_QUEUE_TERMINATED)) {
         __log.forceWrite(IM_QUEUE_TERMINATED, new Object[0]);
      }

   }

   /**
    * Context form for the test-mode limit message.
    */
   public static final void logImReachedTestModeLimit(String documentFetchURL, int testModeCount) {
      LogWriter __log = Execution.context().log();
      logImReachedTestModeLimit(__log, documentFetchURL, testModeCount);
   }

   /**
    * Passes the URL first and then the count boxed as an Integer. With a URL u and a count of 100,
    * the array is {u, 100}.
    */
   public static final void logImReachedTestModeLimit(LogWriter __log, String documentFetchURL, int testModeCount) {
      if(__log.shouldWrite(IM_REACHED_TEST_MODE_LIMIT)) {
         __log.forceWrite(IM_REACHED_TEST_MODE_LIMIT, new Object[]{documentFetchURL, new Integer(testModeCount)});
      }

   }

   /**
    * Context form of the three-argument exceeded-limit message.
    */
   public static final void logImExceededTestModeLimit(String documentFetchURL, int testModeCount, int maxTestModeCount) {
      LogWriter __log = Execution.context().log();
      logImExceededTestModeLimit(__log, documentFetchURL, testModeCount, maxTestModeCount);
   }

   /**
    * Keeps the current count before the maximum: a call with u, 101 and 100 writes {u, 101, 100}.
    * Swapping the two ints at a call site silently swaps them in the message.
    */
   public static final void logImExceededTestModeLimit(LogWriter __log, String documentFetchURL, int testModeCount, int maxTestModeCount) {
      if(__log.shouldWrite(IM_EXCEEDED_TEST_MODE_LIMIT)) {
         __log.forceWrite(IM_EXCEEDED_TEST_MODE_LIMIT, new Object[]{documentFetchURL, new Integer(testModeCount), new Integer(maxTestModeCount)});
      }

   }

   /**
    * Delegates with the context writer; the single string is taken under the parameter name
    * forumDefinition.
    */
   public static final void logImCrawlerModeChange(String forumDefinition) {
      LogWriter __log = Execution.context().log();
      logImCrawlerModeChange(__log, forumDefinition);
   }

   /**
    * Logs the one forumDefinition string under IM_CRAWLER_MODE_CHANGE, behind the usual
    * shouldWrite gate.
    */
   public static final void logImCrawlerModeChange(LogWriter __log, String forumDefinition) {
      if(__log.shouldWrite(IM_CRAWLER_MODE_CHANGE)) {
         __log.forceWrite(IM_CRAWLER_MODE_CHANGE, new Object[]{forumDefinition});
      }

   }

   /**
    * Context form for the missing-repository message.
    */
   public static final void logImCrawlerRepositoryNotfound(String repository) {
      LogWriter __log = Execution.context().log();
      logImCrawlerRepositoryNotfound(__log, repository);
   }

   /**
    * Logs the repository string as the single argument; no lookup or validation happens here.
    */
   public static final void logImCrawlerRepositoryNotfound(LogWriter __log, String repository) {
      if(__log.shouldWrite(IM_CRAWLER_REPOSITORY_NOTFOUND)) {
         __log.forceWrite(IM_CRAWLER_REPOSITORY_NOTFOUND, new Object[]{repository});
      }

   }

   /**
    * Context form for the missing-channel message.
    */
   public static final void logImCrawlerChannelNotfound(String channel) {
      LogWriter __log = Execution.context().log();
      logImCrawlerChannelNotfound(__log, channel);
   }

   /**
    * Logs the channel string as given, only if shouldWrite allows IM_CRAWLER_CHANNEL_NOTFOUND.
    */
   public static final void logImCrawlerChannelNotfound(LogWriter __log, String channel) {
      if(__log.shouldWrite(IM_CRAWLER_CHANNEL_NOTFOUND)) {
         __log.forceWrite(IM_CRAWLER_CHANNEL_NOTFOUND, new Object[]{channel});
      }

   }

   /**
    * Context form; the string parameter is named collection.
    */
   public static final void logImCrawlerLangSettingIsnull(String collection) {
      LogWriter __log = Execution.context().log();
      logImCrawlerLangSettingIsnull(__log, collection);
   }

   /**
    * Places the collection string in a one-element array for IM_CRAWLER_LANG_SETTING_ISNULL.
    */
   public static final void logImCrawlerLangSettingIsnull(LogWriter __log, String collection) {
      if(__log.shouldWrite(IM_CRAWLER_LANG_SETTING_ISNULL)) {
         __log.forceWrite(IM_CRAWLER_LANG_SETTING_ISNULL, new Object[]{collection});
      }

   }

   /**
    * Context form; argument order is new token, then old token.
    */
   public static final void logImFullCrawlReplacementTokensChange(String newToken, String oldToken) {
      LogWriter __log = Execution.context().log();
      logImFullCrawlReplacementTokensChange(__log, newToken, oldToken);
   }

   /**
    * Writes {newToken, oldToken} in that order, so a caller passing old first would have the
    * values reversed in the output.
    */
   public static final void logImFullCrawlReplacementTokensChange(LogWriter __log, String newToken, String oldToken) {
      if(__log.shouldWrite(IM_FULL_CRAWL_REPLACEMENT_TOKENS_CHANGE)) {
         __log.forceWrite(IM_FULL_CRAWL_REPLACEMENT_TOKENS_CHANGE, new Object[]{newToken, oldToken});
      }

   }

   /**
    * Context form; argument order is new language, then old language.
    */
   public static final void logImFullCrawlLanguageChange(String newLanguage, String oldLanguage) {
      LogWriter __log = Execution.context().log();
      logImFullCrawlLanguageChange(__log, newLanguage, oldLanguage);
   }

   /**
    * Mirrors the token-change helper: the new language goes at index 0 and the old at index 1 of
    * the argument array.
    */
   public static final void logImFullCrawlLanguageChange(LogWriter __log, String newLanguage, String oldLanguage) {
      if(__log.shouldWrite(IM_FULL_CRAWL_LANGUAGE_CHANGE)) {
         __log.forceWrite(IM_FULL_CRAWL_LANGUAGE_CHANGE, new Object[]{newLanguage, oldLanguage});
      }

   }

   /**
    * Context form for the deleted-document message.
    */
   public static final void logImCrawlerFoundDeletedDocument(String document) {
      LogWriter __log = Execution.context().log();
      logImCrawlerFoundDeletedDocument(__log, document);
   }

   /**
    * Logs the document string as the only argument once shouldWrite permits.
    */
   public static final void logImCrawlerFoundDeletedDocument(LogWriter __log, String document) {
      if(__log.shouldWrite(IM_CRAWLER_FOUND_DELETED_DOCUMENT)) {
         __log.forceWrite(IM_CRAWLER_FOUND_DELETED_DOCUMENT, new Object[]{document});
      }

   }

   /**
    * Context form for the new-document message.
    */
   public static final void logImCrawlerFoundNewDocument(String document) {
      LogWriter __log = Execution.context().log();
      logImCrawlerFoundNewDocument(__log, document);
   }

   /**
    * Same shape as the deleted-document helper, but it writes IM_CRAWLER_FOUND_NEW_DOCUMENT.
    */
   public static final void logImCrawlerFoundNewDocument(LogWriter __log, String document) {
      if(__log.shouldWrite(IM_CRAWLER_FOUND_NEW_DOCUMENT)) {
         __log.forceWrite(IM_CRAWLER_FOUND_NEW_DOCUMENT, new Object[]{document});
      }

   }

   /**
    * Context form; the string is a content id rather than a document.
    */
   public static final void logImCrawlerDeletedDocumentForUpdate(String contentId) {
      LogWriter __log = Execution.context().log();
      logImCrawlerDeletedDocumentForUpdate(__log, contentId);
   }

   /**
    * Logs the contentId for IM_CRAWLER_DELETED_DOCUMENT_FOR_UPDATE as the sole argument.
    */
   public static final void logImCrawlerDeletedDocumentForUpdate(LogWriter __log, String contentId) {
      if(__log.shouldWrite(IM_CRAWLER_DELETED_DOCUMENT_FOR_UPDATE)) {
         __log.forceWrite(IM_CRAWLER_DELETED_DOCUMENT_FOR_UPDATE, new Object[]{contentId});
      }

   }

   /**
    * Context form; its parameter is named delDocument, even though the message is the
    * modified-document one.
    */
   public static final void logImCrawlerFoundModifiedDocument(String delDocument) {
      LogWriter __log = Execution.context().log();
      logImCrawlerFoundModifiedDocument(__log, delDocument);
   }

   /**
    * Writes delDocument as the single value of IM_CRAWLER_FOUND_MODIFIED_DOCUMENT.
    */
   public static final void logImCrawlerFoundModifiedDocument(LogWriter __log, String delDocument) {
      if(__log.shouldWrite(IM_CRAWLER_FOUND_MODIFIED_DOCUMENT)) {
         __log.forceWrite(IM_CRAWLER_FOUND_MODIFIED_DOCUMENT, new Object[]{delDocument});
      }

   }

   /**
    * Context form; the document count is an int and the commit size a long.
    */
   public static final void logImCrawlerIntermediateCommit(int docCount, long commitSize) {
      LogWriter __log = Execution.context().log();
      logImCrawlerIntermediateCommit(__log, docCount, commitSize);
   }

   /**
    * Boxes the two numbers differently, docCount as Integer and commitSize as Long, so 12
    * documents and 3000000 give {Integer 12, Long 3000000}. Changing a parameter's type changes
    * the boxed class in the array.
    */
   public static final void logImCrawlerIntermediateCommit(LogWriter __log, int docCount, long commitSize) {
      if(__log.shouldWrite(IM_CRAWLER_INTERMEDIATE_COMMIT)) {
         __log.forceWrite(IM_CRAWLER_INTERMEDIATE_COMMIT, new Object[]{new Integer(docCount), new Long(commitSize)});
      }

   }

   /**
    * Context form for a message with no arguments.
    */
   public static final void logImCrawlerDownloadThreadExiting() {
      LogWriter __log = Execution.context().log();
      logImCrawlerDownloadThreadExiting(__log);
   }

   /**
    * Writes IM_CRAWLER_DOWNLOAD_THREAD_EXITING with an empty array; the thread is not identified,
    * unlike in the completed and alive messages.
    */
   public static final void logImCrawlerDownloadThreadExiting(LogWriter __log) {
      if(__log.shouldWrite(IM_CRAWLER_DOWNLOAD_THREAD_EXITING)) {
         __log.forceWrite(IM_CRAWLER_DOWNLOAD_THREAD_EXITING, new Object[0]);
      }

   }

   /**
    * Context form for SKIPPED_DOCUMENT.
    */
   public static final void logSkippedDocument(String document) {
      LogWriter __log = Execution.context().log();
      logSkippedDocument(__log, document);
   }

   /**
    * Logs the skipped document string as the only argument.
    */
   public static final void logSkippedDocument(LogWriter __log, String document) {
      if(__log.shouldWrite(SKIPPED_DOCUMENT)) {
         __log.forceWrite(SKIPPED_DOCUMENT, new Object[]{document});
      }

   }

   /**
    * Context form for PROCESS_IM_DOCUMENT_INCOMPLETE.
    */
   public static final void logProcessImDocumentIncomplete(String document) {
      LogWriter __log = Execution.context().log();
      logProcessImDocumentIncomplete(__log, document);
   }

   /**
    * Writes the document string once shouldWrite accepts this message.
    */
   public static final void logProcessImDocumentIncomplete(LogWriter __log, String document) {
      if(__log.shouldWrite(PROCESS_IM_DOCUMENT_INCOMPLETE)) {
         __log.forceWrite(PROCESS_IM_DOCUMENT_INCOMPLETE, new Object[]{document});
      }

   }

   /**
    * Context form; the argument names an attachment.
    */
   public static final void logImCrawlerBinaryAttachmentDetected(String attachment) {
      LogWriter __log = Execution.context().log();
      logImCrawlerBinaryAttachmentDetected(__log, attachment);
   }

   /**
    * Logs the attachment string for IM_CRAWLER_BINARY_ATTACHMENT_DETECTED.
    */
   public static final void logImCrawlerBinaryAttachmentDetected(LogWriter __log, String attachment) {
      if(__log.shouldWrite(IM_CRAWLER_BINARY_ATTACHMENT_DETECTED)) {
         __log.forceWrite(IM_CRAWLER_BINARY_ATTACHMENT_DETECTED, new Object[]{attachment});
      }

   }

   /**
    * Context form; the argument is a user group reference key.
    */
   public static final void logImCrawlerUnknownProtectionUserGroupFound(String userGroupRefKey) {
      LogWriter __log = Execution.context().log();
      logImCrawlerUnknownProtectionUserGroupFound(__log, userGroupRefKey);
   }

   /**
    * Writes the userGroupRefKey alone; the group's details are not part of this message.
    */
   public static final void logImCrawlerUnknownProtectionUserGroupFound(LogWriter __log, String userGroupRefKey) {
      if(__log.shouldWrite(IM_CRAWLER_UNKNOWN_PROTECTION_USER_GROUP_FOUND)) {
         __log.forceWrite(IM_CRAWLER_UNKNOWN_PROTECTION_USER_GROUP_FOUND, new Object[]{userGroupRefKey});
      }

   }

   /**
    * Context form; it takes both the key and a descriptive info string.
    */
   public static final void logImCrawlerSecuredContent(String userGroupRefKey, String userGroupInfo) {
      LogWriter __log = Execution.context().log();
      logImCrawlerSecuredContent(__log, userGroupRefKey, userGroupInfo);
   }

   /**
    * Writes {userGroupRefKey, userGroupInfo} in that order for IM_CRAWLER_SECURED_CONTENT.
    */
   public static final void logImCrawlerSecuredContent(LogWriter __log, String userGroupRefKey, String userGroupInfo) {
      if(__log.shouldWrite(IM_CRAWLER_SECURED_CONTENT)) {
         __log.forceWrite(IM_CRAWLER_SECURED_CONTENT, new Object[]{userGroupRefKey, userGroupInfo});
      }

   }

   /**
    * Context form taking a reference key and a display name.
    */
   public static final void logImCrawlerCategoryAttributeTest(String refKey, String displayName) {
      LogWriter __log = Execution.context().log();
      logImCrawlerCategoryAttributeTest(__log, refKey, displayName);
   }

   /**
    * Writes the refKey first and the displayName second.
    */
   public static final void logImCrawlerCategoryAttributeTest(LogWriter __log, String refKey, String displayName) {
      if(__log.shouldWrite(IM_CRAWLER_CATEGORY_ATTRIBUTE_TEST)) {
         __log.forceWrite(IM_CRAWLER_CATEGORY_ATTRIBUTE_TEST, new Object[]{refKey, displayName});
      }

   }

   /**
    * Context form taking a field definition and its value.
    */
   public static final void logImCrawlerCategoryAttributeFound(String fieldDef, String value) {
      LogWriter __log = Execution.context().log();
      logImCrawlerCategoryAttributeFound(__log, fieldDef, value);
   }

   /**
    * Writes {fieldDef, value}; a null value would be placed in the array as is, since only the
    * is-null helper below reports null separately.
    */
   public static final void logImCrawlerCategoryAttributeFound(LogWriter __log, String fieldDef, String value) {
      if(__log.shouldWrite(IM_CRAWLER_CATEGORY_ATTRIBUTE_FOUND)) {
         __log.forceWrite(IM_CRAWLER_CATEGORY_ATTRIBUTE_FOUND, new Object[]{fieldDef, value});
      }

   }

   /**
    * Context form for the null category attribute message.
    */
   public static final void logImCrawlerCategoryAttributeIsNull(String fieldDef) {
      LogWriter __log = Execution.context().log();
      logImCrawlerCategoryAttributeIsNull(__log, fieldDef);
   }

   /**
    * Logs only the field definition, because there is no value to report.
    */
   public static final void logImCrawlerCategoryAttributeIsNull(LogWriter __log, String fieldDef) {
      if(__log.shouldWrite(IM_CRAWLER_CATEGORY_ATTRIBUTE_IS_NULL)) {
         __log.forceWrite(IM_CRAWLER_CATEGORY_ATTRIBUTE_IS_NULL, new Object[]{fieldDef});
      }

   }

   /**
    * Context form; the string passed is a channel.
    */
   public static final void logImUnknownEditorGroup(String channel) {
      LogWriter __log = Execution.context().log();
      logImUnknownEditorGroup(__log, channel);
   }

   /**
    * Logs the channel string under IM_UNKNOWN_EDITOR_GROUP.
    */
   public static final void logImUnknownEditorGroup(LogWriter __log, String channel) {
      if(__log.shouldWrite(IM_UNKNOWN_EDITOR_GROUP)) {
         __log.forceWrite(IM_UNKNOWN_EDITOR_GROUP, new Object[]{channel});
      }

   }

   /**
    * Context form for the title-building error message.
    */
   public static final void logImCrawlerBuildDocTitleError(String document) {
      LogWriter __log = Execution.context().log();
      logImCrawlerBuildDocTitleError(__log, document);
   }

   /**
    * Writes the document string for IM_CRAWLER_BUILD_DOC_TITLE_ERROR.
    */
   public static final void logImCrawlerBuildDocTitleError(LogWriter __log, String document) {
      if(__log.shouldWrite(IM_CRAWLER_BUILD_DOC_TITLE_ERROR)) {
         __log.forceWrite(IM_CRAWLER_BUILD_DOC_TITLE_ERROR, new Object[]{document});
      }

   }

   /**
    * Takes a document string, not a Throwable; to attach an exception, use
    * recordImUnexpectedException instead.
    */
   public static final void logImCrawlerUnexpectedException(String document) {
      LogWriter __log = Execution.context().log();
      logImCrawlerUnexpectedException(__log, document);
   }

   /**
    * Logs only the document string; no exception object reaches the log through this helper.
    */
   public static final void logImCrawlerUnexpectedException(LogWriter __log, String document) {
      if(__log.shouldWrite(IM_CRAWLER_UNEXPECTED_EXCEPTION)) {
         __log.forceWrite(IM_CRAWLER_UNEXPECTED_EXCEPTION, new Object[]{document});
      }

   }

   /**
    * Context form with six values: an index and five channel-definition strings.
    */
   public static final void logImCrawlerUndefinedAttachmentInfo(int infoIndex, String channelDefFullRefKey, String channelDefRefKey, String channelDefFullDisplayValue, String channelDefDisplayValue, String channelDefObjectType) {
      LogWriter __log = Execution.context().log();
      logImCrawlerUndefinedAttachmentInfo(__log, infoIndex, channelDefFullRefKey, channelDefRefKey, channelDefFullDisplayValue, channelDefDisplayValue, channelDefObjectType);
   }

   /**
    * Boxes infoIndex as the first element and keeps the five strings in parameter order. For index
    * 2 the array is {2, fullRefKey, refKey, fullDisplayValue, displayValue, objectType}, so any
    * added parameter must be placed consistently here and in the context form.
    */
   public static final void logImCrawlerUndefinedAttachmentInfo(LogWriter __log, int infoIndex, String channelDefFullRefKey, String channelDefRefKey, String channelDefFullDisplayValue, String channelDefDisplayValue, String channelDefObjectType) {
      if(__log.shouldWrite(IM_CRAWLER_UNDEFINED_ATTACHMENT_INFO)) {
         __log.forceWrite(IM_CRAWLER_UNDEFINED_ATTACHMENT_INFO, new Object[]{new Integer(infoIndex), channelDefFullRefKey, channelDefRefKey, channelDefFullDisplayValue, channelDefDisplayValue, channelDefObjectType});
      }

   }

   /**
    * Context form taking an info tag and three hierarchy strings.
    */
   public static final void logImCrawlerUnknownObjectFound(String infoTag, String hierarchyObjectId, String hierarchyRefKey, String hierarchyDisplayValue) {
      LogWriter __log = Execution.context().log();
      logImCrawlerUnknownObjectFound(__log, infoTag, hierarchyObjectId, hierarchyRefKey, hierarchyDisplayValue);
   }

   /**
    * Writes {infoTag, hierarchyObjectId, hierarchyRefKey, hierarchyDisplayValue} in that order.
    */
   public static final void logImCrawlerUnknownObjectFound(LogWriter __log, String infoTag, String hierarchyObjectId, String hierarchyRefKey, String hierarchyDisplayValue) {
      if(__log.shouldWrite(IM_CRAWLER_UNKNOWN_OBJECT_FOUND)) {
         __log.forceWrite(IM_CRAWLER_UNKNOWN_OBJECT_FOUND, new Object[]{infoTag, hierarchyObjectId, hierarchyRefKey, hierarchyDisplayValue});
      }

   }

   /**
    * Context form with no arguments.
    */
   public static final void logImCrawlerQueueNoMoreDocuments() {
      LogWriter __log = Execution.context().log();
      logImCrawlerQueueNoMoreDocuments(__log);
   }

   /**
    * Writes IM_CRAWLER_QUEUE_NO_MORE_DOCUMENTS with an empty array.
    */
   public static final void logImCrawlerQueueNoMoreDocuments(LogWriter __log) {
      if(__log.shouldWrite(IM_CRAWLER_QUEUE_NO_MORE_DOCUMENTS)) {
         __log.forceWrite(IM_CRAWLER_QUEUE_NO_MORE_DOCUMENTS, new Object[0]);
      }

   }

   /**
    * Context form; the error count is an int.
    */
   public static final void logImCrawlerTooManyErrors(int errorSize) {
      LogWriter __log = Execution.context().log();
      logImCrawlerTooManyErrors(__log, errorSize);
   }

   /**
    * Boxes errorSize as an Integer as the only argument of IM_CRAWLER_TOO_MANY_ERRORS.
    */
   public static final void logImCrawlerTooManyErrors(LogWriter __log, int errorSize) {
      if(__log.shouldWrite(IM_CRAWLER_TOO_MANY_ERRORS)) {
         __log.forceWrite(IM_CRAWLER_TOO_MANY_ERRORS, new Object[]{new Integer(errorSize)});
      }

   }

   /**
    * Context form; identifies the failing thread by name.
    */
   public static final void logImCrawlerFatalError(String threadName) {
      LogWriter __log = Execution.context().log();
      logImCrawlerFatalError(__log, threadName);
   }

   /**
    * Logs the threadName string for IM_CRAWLER_FATAL_ERROR; the error itself is not passed.
    */
   public static final void logImCrawlerFatalError(LogWriter __log, String threadName) {
      if(__log.shouldWrite(IM_CRAWLER_FATAL_ERROR)) {
         __log.forceWrite(IM_CRAWLER_FATAL_ERROR, new Object[]{threadName});
      }

   }

   /**
    * Context form for the thread-completed message.
    */
   public static final void logImCrawlerDownloadThreadCompleted(String threadName) {
      LogWriter __log = Execution.context().log();
      logImCrawlerDownloadThreadCompleted(__log, threadName);
   }

   /**
    * Writes the threadName under IM_CRAWLER_DOWNLOAD_THREAD_COMPLETED.
    */
   public static final void logImCrawlerDownloadThreadCompleted(LogWriter __log, String threadName) {
      if(__log.shouldWrite(IM_CRAWLER_DOWNLOAD_THREAD_COMPLETED)) {
         __log.forceWrite(IM_CRAWLER_DOWNLOAD_THREAD_COMPLETED, new Object[]{threadName});
      }

   }

   /**
    * Context form for the thread-alive message.
    */
   public static final void logImCrawlerDownloadThreadAlive(String threadName) {
      LogWriter __log = Execution.context().log();
      logImCrawlerDownloadThreadAlive(__log, threadName);
   }

   /**
    * Writes the threadName under IM_CRAWLER_DOWNLOAD_THREAD_ALIVE. Because shouldWrite is checked
    * first, a disabled message costs one check and no allocation.
    */
   public static final void logImCrawlerDownloadThreadAlive(LogWriter __log, String threadName) {
      if(__log.shouldWrite(IM_CRAWLER_DOWNLOAD_THREAD_ALIVE)) {
         __log.forceWrite(IM_CRAWLER_DOWNLOAD_THREAD_ALIVE, new Object[]{threadName});
      }

   }

   /**
    * Context form; takes the number of forums.
    */
   public static final void logImDiscussionTotalProcessed(int forumCount) {
      LogWriter __log = Execution.context().log();
      logImDiscussionTotalProcessed(__log, forumCount);
   }

   /**
    * Boxes forumCount as an Integer for IM_DISCUSSION_TOTAL_PROCESSED.
    */
   public static final void logImDiscussionTotalProcessed(LogWriter __log, int forumCount) {
      if(__log.shouldWrite(IM_DISCUSSION_TOTAL_PROCESSED)) {
         __log.forceWrite(IM_DISCUSSION_TOTAL_PROCESSED, new Object[]{new Integer(forumCount)});
      }

   }

   /**
    * Context form of the discussion counterpart to logImQueueStatistics.
    */
   public static final void logImDiscussionStatistics(int addedCount, int modifiedCount, int deletedCount, int documentCount) {
      LogWriter __log = Execution.context().log();
      logImDiscussionStatistics(__log, addedCount, modifiedCount, deletedCount, documentCount);
   }

   /**
    * Writes added, modified, deleted and total counts in that order, matching the layout of the
    * queue statistics helper; counts 3, 0, 1, 22 give {3, 0, 1, 22}.
    */
   public static final void logImDiscussionStatistics(LogWriter __log, int addedCount, int modifiedCount, int deletedCount, int documentCount) {
      if(__log.shouldWrite(IM_DISCUSSION_STATISTICS)) {
         __log.forceWrite(IM_DISCUSSION_STATISTICS, new Object[]{new Integer(addedCount), new Integer(modifiedCount), new Integer(deletedCount), new Integer(documentCount)});
      }

   }

   /**
    * Context form; takes a collection name.
    */
   public static final void logDiscussionGetPreviousCountFailed(String collectionName) {
      LogWriter __log = Execution.context().log();
      logDiscussionGetPreviousCountFailed(__log, collectionName);
   }

   /**
    * Logs the collectionName for DISCUSSION_GET_PREVIOUS_COUNT_FAILED.
    */
   public static final void logDiscussionGetPreviousCountFailed(LogWriter __log, String collectionName) {
      if(__log.shouldWrite(DISCUSSION_GET_PREVIOUS_COUNT_FAILED)) {
         __log.forceWrite(DISCUSSION_GET_PREVIOUS_COUNT_FAILED, new Object[]{collectionName});
      }

   }

   /**
    * Context form; the string is a node.
    */
   public static final void logImCrawlerGetContentMsg(String node) {
      LogWriter __log = Execution.context().log();
      logImCrawlerGetContentMsg(__log, node);
   }

   /**
    * Writes the node string for IM_CRAWLER_GET_CONTENT_MSG.
    */
   public static final void logImCrawlerGetContentMsg(LogWriter __log, String node) {
      if(__log.shouldWrite(IM_CRAWLER_GET_CONTENT_MSG)) {
         __log.forceWrite(IM_CRAWLER_GET_CONTENT_MSG, new Object[]{node});
      }

   }

   /**
    * Context form; the argument is a whole XML response string.
    */
   public static final void logImCrawlerGetContentResponse(String xmlString) {
      LogWriter __log = Execution.context().log();
      logImCrawlerGetContentResponse(__log, xmlString);
   }

   /**
    * Places the XML string in the argument array only after shouldWrite accepts
    * IM_CRAWLER_GET_CONTENT_RESPONSE.
    */
   public static final void logImCrawlerGetContentResponse(LogWriter __log, String xmlString) {
      if(__log.shouldWrite(IM_CRAWLER_GET_CONTENT_RESPONSE)) {
         __log.forceWrite(IM_CRAWLER_GET_CONTENT_RESPONSE, new Object[]{xmlString});
      }

   }

   /**
    * Context form; takes the start point URL as a string.
    */
   public static final void logImDiscussionResetByStartPoint(String startPointURL) {
      LogWriter __log = Execution.context().log();
      logImDiscussionResetByStartPoint(__log, startPointURL);
   }

   /**
    * Logs the startPointURL for IM_DISCUSSION_RESET_BY_START_POINT.
    */
   public static final void logImDiscussionResetByStartPoint(LogWriter __log, String startPointURL) {
      if(__log.shouldWrite(IM_DISCUSSION_RESET_BY_START_POINT)) {
         __log.forceWrite(IM_DISCUSSION_RESET_BY_START_POINT, new Object[]{startPointURL});
      }

   }

   /**
    * Context form; takes a forum definition string.
    */
   public static final void logImDiscussionUnableToFindStartPoint(String forumDefinition) {
      LogWriter __log = Execution.context().log();
      logImDiscussionUnableToFindStartPoint(__log, forumDefinition);
   }

   /**
    * Logs the forumDefinition for IM_DISCUSSION_UNABLE_TO_FIND_START_POINT.
    */
   public static final void logImDiscussionUnableToFindStartPoint(LogWriter __log, String forumDefinition) {
      if(__log.shouldWrite(IM_DISCUSSION_UNABLE_TO_FIND_START_POINT)) {
         __log.forceWrite(IM_DISCUSSION_UNABLE_TO_FIND_START_POINT, new Object[]{forumDefinition});
      }

   }

   /**
    * Shortest form of this four-overload family. It supplies a null cause, then lets the next
    * overload find the EventManager.
    */
   public static final CrawlerException recordImGetModifiedRecordsFailed(URL iMCrawlerURL, String repository, String channel, String faultCode, String faultString) {
      return recordImGetModifiedRecordsFailed(iMCrawlerURL, repository, channel, faultCode, faultString, (Throwable)null);
   }

   /**
    * Takes the EventManager from Execution.context() and passes everything, including the cause,
    * to the full form.
    */
   public static final CrawlerException recordImGetModifiedRecordsFailed(URL iMCrawlerURL, String repository, String channel, String faultCode, String faultString, Throwable _cause) {
      EventManager __eventManager = Execution.context().eventManager();
      return recordImGetModifiedRecordsFailed(__eventManager, iMCrawlerURL, repository, channel, faultCode, faultString, _cause);
   }

   /**
    * For callers that already hold an EventManager but have no cause; it passes null as the cause.
    */
   public static final CrawlerException recordImGetModifiedRecordsFailed(EventManager __eventManager, URL iMCrawlerURL, String repository, String channel, String faultCode, String faultString) {
      return recordImGetModifiedRecordsFailed(__eventManager, iMCrawlerURL, repository, channel, faultCode, faultString, (Throwable)null);
   }

   /**
    * Records the event with the URL, repository, channel, fault code and fault string, followed by
    * the cause as a last element. It then builds the exception from the recorded instance and
    * returns it without throwing, so a caller that wants to stop must throw the result itself.
    */
   public static final CrawlerException recordImGetModifiedRecordsFailed(EventManager __eventManager, URL iMCrawlerURL, String repository, String channel, String faultCode, String faultString, Throwable _cause) {
      EventInstance eventInstance = __eventManager.record(IM_GET_MODIFIED_RECORDS_FAILED, new Object[]{iMCrawlerURL, repository, channel, faultCode, faultString, _cause});
      // The cast depends on createException producing an instance of the class named by the
      // string, so the string and the cast type must be changed together.
      return (CrawlerException)EventHelper.createException("com.renrevia.content.CrawlerException", eventInstance, _cause);
   }

   /**
    * Null-cause, context-manager entry point of the connect-failure family.
    */
   public static final CrawlerException recordImConnectFailure(URL iMCrawlerURL) {
      return recordImConnectFailure(iMCrawlerURL, (Throwable)null);
   }

   /**
    * Fetches the manager from the current context and delegates to the full form.
    */
   public static final CrawlerException recordImConnectFailure(URL iMCrawlerURL, Throwable _cause) {
      EventManager __eventManager = Execution.context().eventManager();
      return recordImConnectFailure(__eventManager, iMCrawlerURL, _cause);
   }

   /**
    * Explicit-manager form without a cause; it delegates with null.
    */
   public static final CrawlerException recordImConnectFailure(EventManager __eventManager, URL iMCrawlerURL) {
      return recordImConnectFailure(__eventManager, iMCrawlerURL, (Throwable)null);
   }

   /**
    * Records the crawler URL with the cause appended, then returns a CrawlerException that carries
    * the event instance and the same cause.
    */
   public static final CrawlerException recordImConnectFailure(EventManager __eventManager, URL iMCrawlerURL, Throwable _cause) {
      EventInstance eventInstance = __eventManager.record(IM_CONNECT_FAILURE, new Object[]{iMCrawlerURL, _cause});
      return (CrawlerException)EventHelper.createException("com.renrevia.content.CrawlerException", eventInstance, _cause);
   }

   /**
    * Entry point without a cause for the bad repository key family.
    */
   public static final CrawlerException recordImBadRepositoryRefkey(String repository, String faultCode, String faultString) {
      return recordImBadRepositoryRefkey(repository, faultCode, faultString, (Throwable)null);
   }

   /**
    * Resolves the EventManager from Execution.context() before delegating.
    */
   public static final CrawlerException recordImBadRepositoryRefkey(String repository, String faultCode, String faultString, Throwable _cause) {
      EventManager __eventManager = Execution.context().eventManager();
      return recordImBadRepositoryRefkey(__eventManager, repository, faultCode, faultString, _cause);
   }

   /**
    * Explicit manager, null cause.
    */
   public static final CrawlerException recordImBadRepositoryRefkey(EventManager __eventManager, String repository, String faultCode, String faultString) {
      return recordImBadRepositoryRefkey(__eventManager, repository, faultCode, faultString, (Throwable)null);
   }

   /**
    * Records repository, fault code and fault string in the order of the event's name list, then
    * wraps the instance and cause in a returned CrawlerException.
    */
   public static final CrawlerException recordImBadRepositoryRefkey(EventManager __eventManager, String repository, String faultCode, String faultString, Throwable _cause) {
      EventInstance eventInstance = __eventManager.record(IM_BAD_REPOSITORY_REFKEY, new Object[]{repository, faultCode, faultString, _cause});
      return (CrawlerException)EventHelper.createException("com.renrevia.content.CrawlerException", eventInstance, _cause);
   }

   /**
    * No-cause entry point; the object is identified by repository, type and id.
    */
   public static final CrawlerException recordImObjectNullReferenceKey(String repository, String objectType, String objectId) {
      return recordImObjectNullReferenceKey(repository, objectType, objectId, (Throwable)null);
   }

   /**
    * Context lookup of the manager, then delegation.
    */
   public static final CrawlerException recordImObjectNullReferenceKey(String repository, String objectType, String objectId, Throwable _cause) {
      EventManager __eventManager = Execution.context().eventManager();
      return recordImObjectNullReferenceKey(__eventManager, repository, objectType, objectId, _cause);
   }

   /**
    * Explicit manager without a cause.
    */
   public static final CrawlerException recordImObjectNullReferenceKey(EventManager __eventManager, String repository, String objectType, String objectId) {
      return recordImObjectNullReferenceKey(__eventManager, repository, objectType, objectId, (Throwable)null);
   }

   /**
    * Records {repository, objectType, objectId, cause} and returns the resulting CrawlerException
    * for the caller to throw or keep.
    */
   public static final CrawlerException recordImObjectNullReferenceKey(EventManager __eventManager, String repository, String objectType, String objectId, Throwable _cause) {
      EventInstance eventInstance = __eventManager.record(IM_OBJECT_NULL_REFERENCE_KEY, new Object[]{repository, objectType, objectId, _cause});
      return (CrawlerException)EventHelper.createException("com.renrevia.content.CrawlerException", eventInstance, _cause);
   }

   /**
    * Unlike the exception families, this helper only records; it has no cause parameter and builds
    * no exception.
    */
   public static final EventInstance recordImObjectRedefinition(String repository, String objectType, String objectId, String existingRefKey, String newRefKey) {
      EventManager __eventManager = Execution.context().eventManager();
      return recordImObjectRedefinition(__eventManager, repository, objectType, objectId, existingRefKey, newRefKey);
   }

   /**
    * Records the existing key before the new one and returns the EventInstance from
    * EventManager.record.
    */
   public static final EventInstance recordImObjectRedefinition(EventManager __eventManager, String repository, String objectType, String objectId, String existingRefKey, String newRefKey) {
      return __eventManager.record(IM_OBJECT_REDEFINITION, new Object[]{repository, objectType, objectId, existingRefKey, newRefKey});
   }

   /**
    * Context form that records a missing object definition.
    */
   public static final EventInstance recordImMissingObjectDefinition(String repository, String objectType, String objectId) {
      EventManager __eventManager = Execution.context().eventManager();
      return recordImMissingObjectDefinition(__eventManager, repository, objectType, objectId);
   }

   /**
    * Records repository, type and id, and returns the instance without creating an exception.
    */
   public static final EventInstance recordImMissingObjectDefinition(EventManager __eventManager, String repository, String objectType, String objectId) {
      return __eventManager.record(IM_MISSING_OBJECT_DEFINITION, new Object[]{repository, objectType, objectId});
   }

   /**
    * No-cause entry point for the bad repository definition family.
    */
   public static final CrawlerException recordImBadRepositoryDefinition(String repository) {
      return recordImBadRepositoryDefinition(repository, (Throwable)null);
   }

   /**
    * Gets the manager from the context and forwards the cause.
    */
   public static final CrawlerException recordImBadRepositoryDefinition(String repository, Throwable _cause) {
      EventManager __eventManager = Execution.context().eventManager();
      return recordImBadRepositoryDefinition(__eventManager, repository, _cause);
   }

   /**
    * Explicit manager, null cause.
    */
   public static final CrawlerException recordImBadRepositoryDefinition(EventManager __eventManager, String repository) {
      return recordImBadRepositoryDefinition(__eventManager, repository, (Throwable)null);
   }

   /**
    * Records only the repository plus the cause and returns a CrawlerException built from that
    * instance.
    */
   public static final CrawlerException recordImBadRepositoryDefinition(EventManager __eventManager, String repository, Throwable _cause) {
      EventInstance eventInstance = __eventManager.record(IM_BAD_REPOSITORY_DEFINITION, new Object[]{repository, _cause});
      return (CrawlerException)EventHelper.createException("com.renrevia.content.CrawlerException", eventInstance, _cause);
   }

   /**
    * No-cause entry point; takes repository, channel and the fault pair.
    */
   public static final CrawlerException recordImLocalNotFound(String repository, String channel, String faultCode, String faultString) {
      return recordImLocalNotFound(repository, channel, faultCode, faultString, (Throwable)null);
   }

   /**
    * Context lookup of the manager, then delegation.
    */
   public static final CrawlerException recordImLocalNotFound(String repository, String channel, String faultCode, String faultString, Throwable _cause) {
      EventManager __eventManager = Execution.context().eventManager();
      return recordImLocalNotFound(__eventManager, repository, channel, faultCode, faultString, _cause);
   }

   /**
    * Explicit manager without a cause.
    */
   public static final CrawlerException recordImLocalNotFound(EventManager __eventManager, String repository, String channel, String faultCode, String faultString) {
      return recordImLocalNotFound(__eventManager, repository, channel, faultCode, faultString, (Throwable)null);
   }

   /**
    * Records the four named values with the cause last and returns the CrawlerException.
    */
   public static final CrawlerException recordImLocalNotFound(EventManager __eventManager, String repository, String channel, String faultCode, String faultString, Throwable _cause) {
      EventInstance eventInstance = __eventManager.record(IM_LOCAL_NOT_FOUND, new Object[]{repository, channel, faultCode, faultString, _cause});
      return (CrawlerException)EventHelper.createException("com.renrevia.content.CrawlerException", eventInstance, _cause);
   }

   /**
    * No-cause entry point for the bad channel key family; its parameters match those of the
    * local-not-found family.
    */
   public static final CrawlerException recordImBadChannelRefkey(String repository, String channel, String faultCode, String faultString) {
      return recordImBadChannelRefkey(repository, channel, faultCode, faultString, (Throwable)null);
   }

   /**
    * Delegates with the manager from Execution.context().
    */
   public static final CrawlerException recordImBadChannelRefkey(String repository, String channel, String faultCode, String faultString, Throwable _cause) {
      EventManager __eventManager = Execution.context().eventManager();
      return recordImBadChannelRefkey(__eventManager, repository, channel, faultCode, faultString, _cause);
   }

   /**
    * Explicit manager, null cause.
    */
   public static final CrawlerException recordImBadChannelRefkey(EventManager __eventManager, String repository, String channel, String faultCode, String faultString) {
      return recordImBadChannelRefkey(__eventManager, repository, channel, faultCode, faultString, (Throwable)null);
   }

   /**
    * Records the event under IM_BAD_CHANNEL_REFKEY, which keeps the repository, channel and fault
    * details apart from IM_LOCAL_NOT_FOUND, and returns the built exception.
    */
   public static final CrawlerException recordImBadChannelRefkey(EventManager __eventManager, String repository, String channel, String faultCode, String faultString, Throwable _cause) {
      EventInstance eventInstance = __eventManager.record(IM_BAD_CHANNEL_REFKEY, new Object[]{repository, channel, faultCode, faultString, _cause});
      return (CrawlerException)EventHelper.createException("com.renrevia.content.CrawlerException", eventInstance, _cause);
   }

   /**
    * Opens the record-identification event for a repository and channel, using the context's
    * manager.
    */
   public static final EventInstance startImIdentifyRecords(String repository, String channel) {
      EventManager __eventManager = Execution.context().eventManager();
      return startImIdentifyRecords(__eventManager, repository, channel);
   }

   /**
    * Calls start instead of record. The returned instance marks an open event, which the caller
    * passes to endEvent when identification ends.
    */
   public static final EventInstance startImIdentifyRecords(EventManager __eventManager, String repository, String channel) {
      return __eventManager.start(IM_IDENTIFY_RECORDS, new Object[]{repository, channel});
   }

   /**
    * Context form that opens the per-document processing event.
    */
   public static final EventInstance startImProcessDocument(String documentFetchURL) {
      EventManager __eventManager = Execution.context().eventManager();
      return startImProcessDocument(__eventManager, documentFetchURL);
   }

   /**
    * Starts IM_PROCESS_DOCUMENT for one fetch URL; the returned instance must reach endEvent to
    * close it.
    */
   public static final EventInstance startImProcessDocument(EventManager __eventManager, String documentFetchURL) {
      return __eventManager.start(IM_PROCESS_DOCUMENT, new Object[]{documentFetchURL});
   }

   /**
    * Context form that opens the deleted-document processing event.
    */
   public static final EventInstance startImProcessDeletedDocument(String documentFetchURL) {
      EventManager __eventManager = Execution.context().eventManager();
      return startImProcessDeletedDocument(__eventManager, documentFetchURL);
   }

   /**
    * Starts IM_PROCESS_DELETED_DOCUMENT; pair it with endEvent on the same instance.
    */
   public static final EventInstance startImProcessDeletedDocument(EventManager __eventManager, String documentFetchURL) {
      return __eventManager.start(IM_PROCESS_DELETED_DOCUMENT, new Object[]{documentFetchURL});
   }

   /**
    * Context form; this is a one-off record, not a start.
    */
   public static final EventInstance recordImUnknownDocumentToDelete(String documentFetchURL) {
      EventManager __eventManager = Execution.context().eventManager();
      return recordImUnknownDocumentToDelete(__eventManager, documentFetchURL);
   }

   /**
    * Records the fetch URL of a document that could not be found for deletion and returns the
    * instance; there is nothing to end.
    */
   public static final EventInstance recordImUnknownDocumentToDelete(EventManager __eventManager, String documentFetchURL) {
      return __eventManager.record(IM_UNKNOWN_DOCUMENT_TO_DELETE, new Object[]{documentFetchURL});
   }

   /**
    * Context form that opens the attachment processing event.
    */
   public static final EventInstance startImProcessAttachment(String documentFetchURL) {
      EventManager __eventManager = Execution.context().eventManager();
      return startImProcessAttachment(__eventManager, documentFetchURL);
   }

   /**
    * Starts IM_PROCESS_ATTACHMENT for the attachment's fetch URL; close it with endEvent.
    */
   public static final EventInstance startImProcessAttachment(EventManager __eventManager, String documentFetchURL) {
      return __eventManager.start(IM_PROCESS_ATTACHMENT, new Object[]{documentFetchURL});
   }

   /**
    * No-cause entry point of the invalid board family.
    */
   public static final CrawlerException recordImDiscussionInvalidBoard(String repository, String board) {
      return recordImDiscussionInvalidBoard(repository, board, (Throwable)null);
   }

   /**
    * Resolves the manager from the context before delegating.
    */
   public static final CrawlerException recordImDiscussionInvalidBoard(String repository, String board, Throwable _cause) {
      EventManager __eventManager = Execution.context().eventManager();
      return recordImDiscussionInvalidBoard(__eventManager, repository, board, _cause);
   }

   /**
    * Explicit manager, null cause.
    */
   public static final CrawlerException recordImDiscussionInvalidBoard(EventManager __eventManager, String repository, String board) {
      return recordImDiscussionInvalidBoard(__eventManager, repository, board, (Throwable)null);
   }

   /**
    * Records repository, board and cause, then returns a CrawlerException built from that
    * instance.
    */
   public static final CrawlerException recordImDiscussionInvalidBoard(EventManager __eventManager, String repository, String board, Throwable _cause) {
      EventInstance eventInstance = __eventManager.record(IM_DISCUSSION_INVALID_BOARD, new Object[]{repository, board, _cause});
      return (CrawlerException)EventHelper.createException("com.renrevia.content.CrawlerException", eventInstance, _cause);
   }

   /**
    * Variant with fault details that only records: it returns the EventInstance and builds no
    * exception, unlike recordImDiscussionInvalidBoard.
    */
   public static final EventInstance recordImDiscussionInvalidBoardWithFault(String repository, String board, String faultCode, String faultString) {
      EventManager __eventManager = Execution.context().eventManager();
      return recordImDiscussionInvalidBoardWithFault(__eventManager, repository, board, faultCode, faultString);
   }

   /**
    * Records {repository, board, faultCode, faultString} in the order of the name list.
    */
   public static final EventInstance recordImDiscussionInvalidBoardWithFault(EventManager __eventManager, String repository, String board, String faultCode, String faultString) {
      return __eventManager.record(IM_DISCUSSION_INVALID_BOARD_WITH_FAULT, new Object[]{repository, board, faultCode, faultString});
   }

   /**
    * No-cause entry point; takes six descriptive strings.
    */
   public static final CrawlerException recordImDiscussionInvalidForumId(String repository, String board, String forum, String forumGUID, String faultCode, String faultString) {
      return recordImDiscussionInvalidForumId(repository, board, forum, forumGUID, faultCode, faultString, (Throwable)null);
   }

   /**
    * Context lookup of the manager, then delegation.
    */
   public static final CrawlerException recordImDiscussionInvalidForumId(String repository, String board, String forum, String forumGUID, String faultCode, String faultString, Throwable _cause) {
      EventManager __eventManager = Execution.context().eventManager();
      return recordImDiscussionInvalidForumId(__eventManager, repository, board, forum, forumGUID, faultCode, faultString, _cause);
   }

   /**
    * Explicit manager, null cause.
    */
   public static final CrawlerException recordImDiscussionInvalidForumId(EventManager __eventManager, String repository, String board, String forum, String forumGUID, String faultCode, String faultString) {
      return recordImDiscussionInvalidForumId(__eventManager, repository, board, forum, forumGUID, faultCode, faultString, (Throwable)null);
   }

   /**
    * Records seven elements, the six named strings followed by the cause, and returns the wrapping
    * CrawlerException.
    */
   public static final CrawlerException recordImDiscussionInvalidForumId(EventManager __eventManager, String repository, String board, String forum, String forumGUID, String faultCode, String faultString, Throwable _cause) {
      EventInstance eventInstance = __eventManager.record(IM_DISCUSSION_INVALID_FORUM_ID, new Object[]{repository, board, forum, forumGUID, faultCode, faultString, _cause});
      return (CrawlerException)EventHelper.createException("com.renrevia.content.CrawlerException", eventInstance, _cause);
   }

   /**
    * No-cause entry point of the invalid forum family, which lacks the fault pair.
    */
   public static final CrawlerException recordImDiscussionInvalidForum(String repository, String board, String forum, String forumGUID) {
      return recordImDiscussionInvalidForum(repository, board, forum, forumGUID, (Throwable)null);
   }

   /**
    * Fetches the manager and forwards the cause.
    */
   public static final CrawlerException recordImDiscussionInvalidForum(String repository, String board, String forum, String forumGUID, Throwable _cause) {
      EventManager __eventManager = Execution.context().eventManager();
      return recordImDiscussionInvalidForum(__eventManager, repository, board, forum, forumGUID, _cause);
   }

   /**
    * Explicit manager without a cause.
    */
   public static final CrawlerException recordImDiscussionInvalidForum(EventManager __eventManager, String repository, String board, String forum, String forumGUID) {
      return recordImDiscussionInvalidForum(__eventManager, repository, board, forum, forumGUID, (Throwable)null);
   }

   /**
    * Records repository, board, forum and forumGUID with the cause last and returns the
    * CrawlerException.
    */
   public static final CrawlerException recordImDiscussionInvalidForum(EventManager __eventManager, String repository, String board, String forum, String forumGUID, Throwable _cause) {
      EventInstance eventInstance = __eventManager.record(IM_DISCUSSION_INVALID_FORUM, new Object[]{repository, board, forum, forumGUID, _cause});
      return (CrawlerException)EventHelper.createException("com.renrevia.content.CrawlerException", eventInstance, _cause);
   }

   /**
    * No-cause entry point; the board and forum take the place of the channel used by
    * recordImGetModifiedRecordsFailed.
    */
   public static final CrawlerException recordImDiscussionGetModifiedRecordsFailed(URL iMCrawlerURL, String repository, String board, String forum, String faultCode, String faultString) {
      return recordImDiscussionGetModifiedRecordsFailed(iMCrawlerURL, repository, board, forum, faultCode, faultString, (Throwable)null);
   }

   /**
    * Delegates with the manager from Execution.context().
    */
   public static final CrawlerException recordImDiscussionGetModifiedRecordsFailed(URL iMCrawlerURL, String repository, String board, String forum, String faultCode, String faultString, Throwable _cause) {
      EventManager __eventManager = Execution.context().eventManager();
      return recordImDiscussionGetModifiedRecordsFailed(__eventManager, iMCrawlerURL, repository, board, forum, faultCode, faultString, _cause);
   }

   /**
    * Explicit manager, null cause.
    */
   public static final CrawlerException recordImDiscussionGetModifiedRecordsFailed(EventManager __eventManager, URL iMCrawlerURL, String repository, String board, String forum, String faultCode, String faultString) {
      return recordImDiscussionGetModifiedRecordsFailed(__eventManager, iMCrawlerURL, repository, board, forum, faultCode, faultString, (Throwable)null);
   }

   /**
    * Records the URL, repository, board, forum and fault pair, then the cause, and returns the
    * created exception.
    */
   public static final CrawlerException recordImDiscussionGetModifiedRecordsFailed(EventManager __eventManager, URL iMCrawlerURL, String repository, String board, String forum, String faultCode, String faultString, Throwable _cause) {
      EventInstance eventInstance = __eventManager.record(IM_DISCUSSION_GET_MODIFIED_RECORDS_FAILED, new Object[]{iMCrawlerURL, repository, board, forum, faultCode, faultString, _cause});
      return (CrawlerException)EventHelper.createException("com.renrevia.content.CrawlerException", eventInstance, _cause);
   }

   /**
    * Context form that opens a forum processing event.
    */
   public static final EventInstance startImDiscussionProcessForum(String repository, String board, String forum) {
      EventManager __eventManager = Execution.context().eventManager();
      return startImDiscussionProcessForum(__eventManager, repository, board, forum);
   }

   /**
    * Starts IM_DISCUSSION_PROCESS_FORUM; the caller keeps the instance for endEvent.
    */
   public static final EventInstance startImDiscussionProcessForum(EventManager __eventManager, String repository, String board, String forum) {
      return __eventManager.start(IM_DISCUSSION_PROCESS_FORUM, new Object[]{repository, board, forum});
   }

   /**
    * Context form for recording an incomplete forum definition.
    */
   public static final EventInstance recordImDiscussionIncompleteForumDefinition(String repository, String board, String forum, String forumName, String forumUUID) {
      EventManager __eventManager = Execution.context().eventManager();
      return recordImDiscussionIncompleteForumDefinition(__eventManager, repository, board, forum, forumName, forumUUID);
   }

   /**
    * Records five strings, ending with forumName and forumUUID, and returns the instance without
    * building an exception.
    */
   public static final EventInstance recordImDiscussionIncompleteForumDefinition(EventManager __eventManager, String repository, String board, String forum, String forumName, String forumUUID) {
      return __eventManager.record(IM_DISCUSSION_INCOMPLETE_FORUM_DEFINITION, new Object[]{repository, board, forum, forumName, forumUUID});
   }

   /**
    * Context form for a forum definition that is null.
    */
   public static final EventInstance recordImDiscussionNullForumDefinition(String repository, String board) {
      EventManager __eventManager = Execution.context().eventManager();
      return recordImDiscussionNullForumDefinition(__eventManager, repository, board);
   }

   /**
    * Records only repository and board, since there is no forum to describe.
    */
   public static final EventInstance recordImDiscussionNullForumDefinition(EventManager __eventManager, String repository, String board) {
      return __eventManager.record(IM_DISCUSSION_NULL_FORUM_DEFINITION, new Object[]{repository, board});
   }

   /**
    * Takes the problem as cause and passes null for the chained cause. So
    * recordImUnexpectedException(e) records {e, null} and builds the exception with a null cause;
    * e appears only as an event value.
    */
   public static final CrawlerException recordImUnexpectedException(Throwable cause) {
      return recordImUnexpectedException(cause, (Throwable)null);
   }

   /**
    * Two Throwables with different roles: cause becomes the event value named Cause, while _cause
    * is chained into the returned exception.
    */
   public static final CrawlerException recordImUnexpectedException(Throwable cause, Throwable _cause) {
      EventManager __eventManager = Execution.context().eventManager();
      return recordImUnexpectedException(__eventManager, cause, _cause);
   }

   /**
    * Explicit manager form that, like the one-argument form, passes null as the chained cause.
    */
   public static final CrawlerException recordImUnexpectedException(EventManager __eventManager, Throwable cause) {
      return recordImUnexpectedException(__eventManager, cause, (Throwable)null);
   }

   /**
    * Records {cause, _cause} and builds the CrawlerException with _cause only, so a caller that
    * wants the original error chained must pass it in both positions.
    */
   public static final CrawlerException recordImUnexpectedException(EventManager __eventManager, Throwable cause, Throwable _cause) {
      EventInstance eventInstance = __eventManager.record(IM_UNEXPECTED_EXCEPTION, new Object[]{cause, _cause});
      return (CrawlerException)EventHelper.createException("com.renrevia.content.CrawlerException", eventInstance, _cause);
   }

   /**
    * Context form; the start time is reported as the raw string.
    */
   public static final EventInstance recordImForumIllegalStartTimeString(String repository, String board, String forum, String timeString) {
      EventManager __eventManager = Execution.context().eventManager();
      return recordImForumIllegalStartTimeString(__eventManager, repository, board, forum, timeString);
   }

   /**
    * Records the time string that could not be used, along with repository, board and forum.
    */
   public static final EventInstance recordImForumIllegalStartTimeString(EventManager __eventManager, String repository, String board, String forum, String timeString) {
      return __eventManager.record(IM_FORUM_ILLEGAL_START_TIME_STRING, new Object[]{repository, board, forum, timeString});
   }

   /**
    * Context form; the start time is given in milliseconds.
    */
   public static final EventInstance recordImForumIllegalStartTime(String repository, String board, String forum, long timeMillis) {
      EventManager __eventManager = Execution.context().eventManager();
      return recordImForumIllegalStartTime(__eventManager, repository, board, forum, timeMillis);
   }

   /**
    * Boxes timeMillis as a Long in the last slot; 0L would be recorded as Long 0.
    */
   public static final EventInstance recordImForumIllegalStartTime(EventManager __eventManager, String repository, String board, String forum, long timeMillis) {
      return __eventManager.record(IM_FORUM_ILLEGAL_START_TIME, new Object[]{repository, board, forum, new Long(timeMillis)});
   }

   /**
    * Context form for an illegal end time string.
    */
   public static final EventInstance recordImForumIllegalEndTimeString(String repository, String board, String forum, String timeString) {
      EventManager __eventManager = Execution.context().eventManager();
      return recordImForumIllegalEndTimeString(__eventManager, repository, board, forum, timeString);
   }

   /**
    * Records the four strings for IM_FORUM_ILLEGAL_END_TIME_STRING.
    */
   public static final EventInstance recordImForumIllegalEndTimeString(EventManager __eventManager, String repository, String board, String forum, String timeString) {
      return __eventManager.record(IM_FORUM_ILLEGAL_END_TIME_STRING, new Object[]{repository, board, forum, timeString});
   }

   /**
    * Context form for an illegal end time in milliseconds.
    */
   public static final EventInstance recordImForumIllegalEndTime(String repository, String board, String forum, long timeMillis) {
      EventManager __eventManager = Execution.context().eventManager();
      return recordImForumIllegalEndTime(__eventManager, repository, board, forum, timeMillis);
   }

   /**
    * Same layout as the start-time helper, with the long boxed as a Long, recorded under
    * IM_FORUM_ILLEGAL_END_TIME.
    */
   public static final EventInstance recordImForumIllegalEndTime(EventManager __eventManager, String repository, String board, String forum, long timeMillis) {
      return __eventManager.record(IM_FORUM_ILLEGAL_END_TIME, new Object[]{repository, board, forum, new Long(timeMillis)});
   }

   /**
    * Context form that opens forum record identification for a repository and board.
    */
   public static final EventInstance startImForumIdentifyRecords(String repository, String board) {
      EventManager __eventManager = Execution.context().eventManager();
      return startImForumIdentifyRecords(__eventManager, repository, board);
   }

   /**
    * Starts IM_FORUM_IDENTIFY_RECORDS; unlike IM_IDENTIFY_RECORDS, its second value is a board,
    * not a channel.
    */
   public static final EventInstance startImForumIdentifyRecords(EventManager __eventManager, String repository, String board) {
      return __eventManager.start(IM_FORUM_IDENTIFY_RECORDS, new Object[]{repository, board});
   }

   /**
    * Context form that opens post processing.
    */
   public static final EventInstance startImProcessPost(String documentFetchURL) {
      EventManager __eventManager = Execution.context().eventManager();
      return startImProcessPost(__eventManager, documentFetchURL);
   }

   /**
    * Starts IM_PROCESS_POST for one fetch URL; end it through endEvent.
    */
   public static final EventInstance startImProcessPost(EventManager __eventManager, String documentFetchURL) {
      return __eventManager.start(IM_PROCESS_POST, new Object[]{documentFetchURL});
   }

   /**
    * Context form; takes the fetch URL and the message id.
    */
   public static final EventInstance recordImUnknownPostToDelete(String documentFetchURL, String messageId) {
      EventManager __eventManager = Execution.context().eventManager();
      return recordImUnknownPostToDelete(__eventManager, documentFetchURL, messageId);
   }

   /**
    * Records the two values in URL-then-id order and returns the instance.
    */
   public static final EventInstance recordImUnknownPostToDelete(EventManager __eventManager, String documentFetchURL, String messageId) {
      return __eventManager.record(IM_UNKNOWN_POST_TO_DELETE, new Object[]{documentFetchURL, messageId});
   }

   /**
    * Context form for an event that carries no data.
    */
   public static final EventInstance recordImIncompletePost() {
      EventManager __eventManager = Execution.context().eventManager();
      return recordImIncompletePost(__eventManager);
   }

   /**
    * Records with an empty array, matching the empty name list given to IM_INCOMPLETE_POST.
    */
   public static final EventInstance recordImIncompletePost(EventManager __eventManager) {
      return __eventManager.record(IM_INCOMPLETE_POST, new Object[0]);
   }

   /**
    * Context form; the Throwable is only an event value here.
    */
   public static final EventInstance recordImProcessPostFailed(Throwable cause) {
      EventManager __eventManager = Execution.context().eventManager();
      return recordImProcessPostFailed(__eventManager, cause);
   }

   /**
    * Records the Throwable as the single Cause value and returns the EventInstance. No
    * CrawlerException is built, so the caller decides how to go on.
    */
   public static final EventInstance recordImProcessPostFailed(EventManager __eventManager, Throwable cause) {
      return __eventManager.record(IM_PROCESS_POST_FAILED, new Object[]{cause});
   }

   /**
    * Context form for an unknown category attribute.
    */
   public static final EventInstance recordImUnknownCategoryAttribute(String repository, String channel, String categoryAttributeRefKey) {
      EventManager __eventManager = Execution.context().eventManager();
      return recordImUnknownCategoryAttribute(__eventManager, repository, channel, categoryAttributeRefKey);
   }

   /**
    * Records repository, channel and the attribute's reference key, in name-list order.
    */
   public static final EventInstance recordImUnknownCategoryAttribute(EventManager __eventManager, String repository, String channel, String categoryAttributeRefKey) {
      return __eventManager.record(IM_UNKNOWN_CATEGORY_ATTRIBUTE, new Object[]{repository, channel, categoryAttributeRefKey});
   }

   /**
    * Closes an event opened by one of the start helpers, using the context's manager.
    */
   public static void endEvent(EventInstance eventInstance) {
      endEvent(Execution.context().eventManager(), eventInstance);
   }

   /**
    * Hands the instance to EventManager.end. Passing an instance from a different manager than the
    * one that started it is not checked here.
    */
   public static void endEvent(EventManager __eventManager, EventInstance eventInstance) {
      __eventManager.end(eventInstance);
   }

   static {
      // Runs once when the class initializes, before any helper can run, and assigns every final
      // definition. Each message is created for the same module string under a name that equals
      // its field name.
      IM_QUEUE_STATISTICS = MessageDefinition.create("com.renrevia.content.im", "IM_QUEUE_STATISTICS", 3, 4, 0);
      IM_DOCUMENT_CONVERTED_TO_IQXML = MessageDefinition.create("com.renrevia.content.im", "IM_DOCUMENT_CONVERTED_TO_IQXML", 3, 1, 0);
      IM_ATTACHMENT_REJECTED = MessageDefinition.create("com.renrevia.content.im", "IM_ATTACHMENT_REJECTED", 3, 1, 0);
      IM_QUEUE_TERMINATED = MessageDefinition.create("com.renrevia.content.im", "IM_QUEUE_TERMINATED", 1, 0, 0);
      IM_REACHED_TEST_MODE_LIMIT = MessageDefinition.create("com.renrevia.content.im", "IM_REACHED_TEST_MODE_LIMIT", 3, 2, 0);
      IM_EXCEEDED_TEST_MODE_LIMIT = MessageDefinition.create("com.renrevia.content.im", "IM_EXCEEDED_TEST_MODE_LIMIT", 4, 3, 0);
      IM_CRAWLER_MODE_CHANGE = MessageDefinition.create("com.renrevia.content.im", "IM_CRAWLER_MODE_CHANGE", 4, 1, 0);
      IM_CRAWLER_REPOSITORY_NOTFOUND = MessageDefinition.create("com.renrevia.content.im", "IM_CRAWLER_REPOSITORY_NOTFOUND", 3, 1, 0);
      IM_CRAWLER_CHANNEL_NOTFOUND = MessageDefinition.create("com.renrevia.content.im", "IM_CRAWLER_CHANNEL_NOTFOUND", 3, 1, 0);
      IM_CRAWLER_LANG_SETTING_ISNULL = MessageDefinition.create("com.renrevia.content.im", "IM_CRAWLER_LANG_SETTING_ISNULL", 3, 1, 0);
      IM_FULL_CRAWL_REPLACEMENT_TOKENS_CHANGE = MessageDefinition.create("com.renrevia.content.im", "IM_FULL_CRAWL_REPLACEMENT_TOKENS_CHANGE", 3, 2, 0);
      IM_FULL_CRAWL_LANGUAGE_CHANGE = MessageDefinition.create("com.renrevia.content.im", "IM_FULL_CRAWL_LANGUAGE_CHANGE", 3, 2, 0);
      IM_CRAWLER_FOUND_DELETED_DOCUMENT = MessageDefinition.create("com.renrevia.content.im", "IM_CRAWLER_FOUND_DELETED_DOCUMENT", 4, 1, 0);
      IM_CRAWLER_FOUND_NEW_DOCUMENT = MessageDefinition.create("com.renrevia.content.im", "IM_CRAWLER_FOUND_NEW_DOCUMENT", 4, 1, 0);
      IM_CRAWLER_DELETED_DOCUMENT_FOR_UPDATE = MessageDefinition.create("com.renrevia.content.im", "IM_CRAWLER_DELETED_DOCUMENT_FOR_UPDATE", 4, 1, 0);
      IM_CRAWLER_FOUND_MODIFIED_DOCUMENT = MessageDefinition.create("com.renrevia.content.im", "IM_CRAWLER_FOUND_MODIFIED_DOCUMENT", 4, 1, 0);
      IM_CRAWLER_INTERMEDIATE_COMMIT = MessageDefinition.create("com.renrevia.content.im", "IM_CRAWLER_INTERMEDIATE_COMMIT", 3, 2, 0);
      IM_CRAWLER_DOWNLOAD_THREAD_EXITING = MessageDefinition.create("com.renrevia.content.im", "IM_CRAWLER_DOWNLOAD_THREAD_EXITING", 3, 0, 0);
      SKIPPED_DOCUMENT = MessageDefinition.create("com.renrevia.content.im", "SKIPPED_DOCUMENT", 3, 1, 0);
      PROCESS_IM_DOCUMENT_INCOMPLETE = MessageDefinition.create("com.renrevia.content.im", "PROCESS_IM_DOCUMENT_INCOMPLETE", 1, 1, 0);
      IM_CRAWLER_BINARY_ATTACHMENT_DETECTED = MessageDefinition.create("com.renrevia.content.im", "IM_CRAWLER_BINARY_ATTACHMENT_DETECTED", 4, 1, 0);
      IM_CRAWLER_UNKNOWN_PROTECTION_USER_GROUP_FOUND = MessageDefinition.create("com.renrevia.content.im", "IM_CRAWLER_UNKNOWN_PROTECTION_USER_GROUP_FOUND", 3, 1, 0);
      IM_CRAWLER_SECURED_CONTENT = MessageDefinition.create("com.renrevia.content.im", "IM_CRAWLER_SECURED_CONTENT", 5, 2, 0);
      IM_CRAWLER_CATEGORY_ATTRIBUTE_TEST = MessageDefinition.create("com.renrevia.content.im", "IM_CRAWLER_CATEGORY_ATTRIBUTE_TEST", 5, 2, 0);
      IM_CRAWLER_CATEGORY_ATTRIBUTE_FOUND = MessageDefinition.create("com.renrevia.content.im", "IM_CRAWLER_CATEGORY_ATTRIBUTE_FOUND", 5, 2, 0);
      IM_CRAWLER_CATEGORY_ATTRIBUTE_IS_NULL = MessageDefinition.create("com.renrevia.content.im", "IM_CRAWLER_CATEGORY_ATTRIBUTE_IS_NULL", 5, 1, 0);
      IM_UNKNOWN_EDITOR_GROUP = MessageDefinition.create("com.renrevia.content.im", "IM_UNKNOWN_EDITOR_GROUP", 5, 1, 0);
      IM_CRAWLER_BUILD_DOC_TITLE_ERROR = MessageDefinition.create("com.renrevia.content.im", "IM_CRAWLER_BUILD_DOC_TITLE_ERROR", 1, 1, 0);
      IM_CRAWLER_UNEXPECTED_EXCEPTION = MessageDefinition.create("com.renrevia.content.im", "IM_CRAWLER_UNEXPECTED_EXCEPTION", 1, 1, 0);
      IM_CRAWLER_UNDEFINED_ATTACHMENT_INFO = MessageDefinition.create("com.renrevia.content.im", "IM_CRAWLER_UNDEFINED_ATTACHMENT_INFO", 3, 6, 0);
      IM_CRAWLER_UNKNOWN_OBJECT_FOUND = MessageDefinition.create("com.renrevia.content.im", "IM_CRAWLER_UNKNOWN_OBJECT_FOUND", 3, 4, 0);
      IM_CRAWLER_QUEUE_NO_MORE_DOCUMENTS = MessageDefinition.create("com.renrevia.content.im", "IM_CRAWLER_QUEUE_NO_MORE_DOCUMENTS", 5, 0, 0);
      IM_CRAWLER_TOO_MANY_ERRORS = MessageDefinition.create("com.renrevia.content.im", "IM_CRAWLER_TOO_MANY_ERRORS", 1, 1, 0);
      IM_CRAWLER_FATAL_ERROR = MessageDefinition.create("com.renrevia.content.im", "IM_CRAWLER_FATAL_ERROR", 1, 1, 0);
      IM_CRAWLER_DOWNLOAD_THREAD_COMPLETED = MessageDefinition.create("com.renrevia.content.im", "IM_CRAWLER_DOWNLOAD_THREAD_COMPLETED", 3, 1, 0);
      IM_CRAWLER_DOWNLOAD_THREAD_ALIVE = MessageDefinition.create("com.renrevia.content.im", "IM_CRAWLER_DOWNLOAD_THREAD_ALIVE", 5, 1, 0);
      IM_DISCUSSION_TOTAL_PROCESSED = MessageDefinition.create("com.renrevia.content.im", "IM_DISCUSSION_TOTAL_PROCESSED", 3, 1, 0);
      IM_DISCUSSION_STATISTICS = MessageDefinition.create("com.renrevia.content.im", "IM_DISCUSSION_STATISTICS", 3, 4, 0);
      DISCUSSION_GET_PREVIOUS_COUNT_FAILED = MessageDefinition.create("com.renrevia.content.im", "DISCUSSION_GET_PREVIOUS_COUNT_FAILED", 3, 1, 0);
      IM_CRAWLER_GET_CONTENT_MSG = MessageDefinition.create("com.renrevia.content.im", "IM_CRAWLER_GET_CONTENT_MSG", 3, 1, 0);
      IM_CRAWLER_GET_CONTENT_RESPONSE = MessageDefinition.create("com.renrevia.content.im", "IM_CRAWLER_GET_CONTENT_RESPONSE", 1, 1, 0);
      IM_DISCUSSION_RESET_BY_START_POINT = MessageDefinition.create("com.renrevia.content.im", "IM_DISCUSSION_RESET_BY_START_POINT", 4, 1, 0);
      IM_DISCUSSION_UNABLE_TO_FIND_START_POINT = MessageDefinition.create("com.renrevia.content.im", "IM_DISCUSSION_UNABLE_TO_FIND_START_POINT", 4, 1, 0);
      // One-off events. Each createAtomic call gives the event's name list and a nested
      // MessageDefinition of the same name, and the list order must match the values array the
      // record helper builds.
      IM_GET_MODIFIED_RECORDS_FAILED = EventHelper.createAtomic("com.renrevia.content.im", "IM_GET_MODIFIED_RECORDS_FAILED", 4, 0, new String[]{"IMCrawlerURL", "Repository", "Channel", "FaultCode", "FaultString"}, MessageDefinition.create("com.renrevia.content.im", "IM_GET_MODIFIED_RECORDS_FAILED", 3, 5, 8));
      IM_CONNECT_FAILURE = EventHelper.createAtomic("com.renrevia.content.im", "IM_CONNECT_FAILURE", 4, 0, new String[]{"IMCrawlerURL"}, MessageDefinition.create("com.renrevia.content.im", "IM_CONNECT_FAILURE", 3, 1, 8));
      IM_BAD_REPOSITORY_REFKEY = EventHelper.createAtomic("com.renrevia.content.im", "IM_BAD_REPOSITORY_REFKEY", 4, 0, new String[]{"Repository", "FaultCode", "FaultString"}, MessageDefinition.create("com.renrevia.content.im", "IM_BAD_REPOSITORY_REFKEY", 3, 3, 8));
      IM_OBJECT_NULL_REFERENCE_KEY = EventHelper.createAtomic("com.renrevia.content.im", "IM_OBJECT_NULL_REFERENCE_KEY", 4, 0, new String[]{"Repository", "ObjectType", "ObjectId"}, MessageDefinition.create("com.renrevia.content.im", "IM_OBJECT_NULL_REFERENCE_KEY", 3, 3, 8));
      IM_OBJECT_REDEFINITION = EventHelper.createAtomic("com.renrevia.content.im", "IM_OBJECT_REDEFINITION", 4, 0, new String[]{"Repository", "ObjectType", "ObjectId", "ExistingRefKey", "NewRefKey"}, MessageDefinition.create("com.renrevia.content.im", "IM_OBJECT_REDEFINITION", 3, 5, 8));
      IM_MISSING_OBJECT_DEFINITION = EventHelper.createAtomic("com.renrevia.content.im", "IM_MISSING_OBJECT_DEFINITION", 4, 0, new String[]{"Repository", "ObjectType", "ObjectId"}, MessageDefinition.create("com.renrevia.content.im", "IM_MISSING_OBJECT_DEFINITION", 3, 3, 8));
      IM_BAD_REPOSITORY_DEFINITION = EventHelper.createAtomic("com.renrevia.content.im", "IM_BAD_REPOSITORY_DEFINITION", 4, 0, new String[]{"Repository"}, MessageDefinition.create("com.renrevia.content.im", "IM_BAD_REPOSITORY_DEFINITION", 3, 1, 8));
      // Built like its neighbours, but note that IM_LOCAL_NOT_FOUND's arguments differ from
      // IM_BAD_CHANNEL_REFKEY's only in their values, not in their names.
      IM_LOCAL_NOT_FOUND = EventHelper.createAtomic("com.renrevia.content.im", "IM_LOCAL_NOT_FOUND", 1, 0, new String[]{"Repository", "Channel", "FaultCode", "FaultString"}, MessageDefinition.create("com.renrevia.content.im", "IM_LOCAL_NOT_FOUND", 3, 4, 8));
      IM_BAD_CHANNEL_REFKEY = EventHelper.createAtomic("com.renrevia.content.im", "IM_BAD_CHANNEL_REFKEY", 4, 0, new String[]{"Repository", "Channel", "FaultCode", "FaultString"}, MessageDefinition.create("com.renrevia.content.im", "IM_BAD_CHANNEL_REFKEY", 3, 4, 8));
      // Events that span work. Each of the seven EventHelper.create calls feeds a start helper,
      // and those instances are closed through endEvent.
      IM_IDENTIFY_RECORDS = EventHelper.create("com.renrevia.content.im", "IM_IDENTIFY_RECORDS", 0, new String[]{"Repository", "Channel"}, MessageDefinition.create("com.renrevia.content.im", "IM_IDENTIFY_RECORDS", 3, 2, 8));
      IM_PROCESS_DOCUMENT = EventHelper.create("com.renrevia.content.im", "IM_PROCESS_DOCUMENT", 0, new String[]{"DocumentFetchURL"}, MessageDefinition.create("com.renrevia.content.im", "IM_PROCESS_DOCUMENT", 3, 1, 8));
      IM_PROCESS_DELETED_DOCUMENT = EventHelper.create("com.renrevia.content.im", "IM_PROCESS_DELETED_DOCUMENT", 0, new String[]{"DocumentFetchURL"}, MessageDefinition.create("com.renrevia.content.im", "IM_PROCESS_DELETED_DOCUMENT", 3, 1, 8));
      // Created with createAtomic although it sits between create calls, because its helper
      // records rather than starts.
      IM_UNKNOWN_DOCUMENT_TO_DELETE = EventHelper.createAtomic("com.renrevia.content.im", "IM_UNKNOWN_DOCUMENT_TO_DELETE", 0, 0, new String[]{"DocumentFetchURL"}, MessageDefinition.create("com.renrevia.content.im", "IM_UNKNOWN_DOCUMENT_TO_DELETE", 3, 1, 8));
      IM_PROCESS_ATTACHMENT = EventHelper.create("com.renrevia.content.im", "IM_PROCESS_ATTACHMENT", 0, new String[]{"DocumentFetchURL"}, MessageDefinition.create("com.renrevia.content.im", "IM_PROCESS_ATTACHMENT", 3, 1, 8));
      IM_DISCUSSION_INVALID_BOARD = EventHelper.createAtomic("com.renrevia.content.im", "IM_DISCUSSION_INVALID_BOARD", 4, 0, new String[]{"Repository", "Board"}, MessageDefinition.create("com.renrevia.content.im", "IM_DISCUSSION_INVALID_BOARD", 3, 2, 8));
      IM_DISCUSSION_INVALID_BOARD_WITH_FAULT = EventHelper.createAtomic("com.renrevia.content.im", "IM_DISCUSSION_INVALID_BOARD_WITH_FAULT", 4, 0, new String[]{"Repository", "Board", "FaultCode", "FaultString"}, MessageDefinition.create("com.renrevia.content.im", "IM_DISCUSSION_INVALID_BOARD_WITH_FAULT", 3, 4, 8));
      IM_DISCUSSION_INVALID_FORUM_ID = EventHelper.createAtomic("com.renrevia.content.im", "IM_DISCUSSION_INVALID_FORUM_ID", 1, 0, new String[]{"Repository", "Board", "Forum", "ForumGUID", "FaultCode", "FaultString"}, MessageDefinition.create("com.renrevia.content.im", "IM_DISCUSSION_INVALID_FORUM_ID", 3, 6, 8));
      IM_DISCUSSION_INVALID_FORUM = EventHelper.createAtomic("com.renrevia.content.im", "IM_DISCUSSION_INVALID_FORUM", 1, 0, new String[]{"Repository", "Board", "Forum", "ForumGUID"}, MessageDefinition.create("com.renrevia.content.im", "IM_DISCUSSION_INVALID_FORUM", 3, 4, 8));
      IM_DISCUSSION_GET_MODIFIED_RECORDS_FAILED = EventHelper.createAtomic("com.renrevia.content.im", "IM_DISCUSSION_GET_MODIFIED_RECORDS_FAILED", 4, 0, new String[]{"IMCrawlerURL", "Repository", "Board", "Forum", "FaultCode", "FaultString"}, MessageDefinition.create("com.renrevia.content.im", "IM_DISCUSSION_GET_MODIFIED_RECORDS_FAILED", 3, 6, 8));
      IM_DISCUSSION_PROCESS_FORUM = EventHelper.create("com.renrevia.content.im", "IM_DISCUSSION_PROCESS_FORUM", 0, new String[]{"Repository", "Board", "Forum"}, MessageDefinition.create("com.renrevia.content.im", "IM_DISCUSSION_PROCESS_FORUM", 3, 3, 8));
      IM_DISCUSSION_INCOMPLETE_FORUM_DEFINITION = EventHelper.createAtomic("com.renrevia.content.im", "IM_DISCUSSION_INCOMPLETE_FORUM_DEFINITION", 1, 0, new String[]{"Repository", "Board", "Forum", "ForumName", "ForumUUID"}, MessageDefinition.create("com.renrevia.content.im", "IM_DISCUSSION_INCOMPLETE_FORUM_DEFINITION", 3, 5, 8));
      IM_DISCUSSION_NULL_FORUM_DEFINITION = EventHelper.createAtomic("com.renrevia.content.im", "IM_DISCUSSION_NULL_FORUM_DEFINITION", 1, 0, new String[]{"Repository", "Board"}, MessageDefinition.create("com.renrevia.content.im", "IM_DISCUSSION_NULL_FORUM_DEFINITION", 3, 2, 8));
      IM_UNEXPECTED_EXCEPTION = EventHelper.createAtomic("com.renrevia.content.im", "IM_UNEXPECTED_EXCEPTION", 4, 0, new String[]{"Cause"}, MessageDefinition.create("com.renrevia.content.im", "IM_UNEXPECTED_EXCEPTION", 3, 1, 8));
      IM_FORUM_ILLEGAL_START_TIME_STRING = EventHelper.createAtomic("com.renrevia.content.im", "IM_FORUM_ILLEGAL_START_TIME_STRING", 1, 0, new String[]{"Repository", "Board", "Forum", "TimeString"}, MessageDefinition.create("com.renrevia.content.im", "IM_FORUM_ILLEGAL_START_TIME_STRING", 3, 4, 8));
      IM_FORUM_ILLEGAL_START_TIME = EventHelper.createAtomic("com.renrevia.content.im", "IM_FORUM_ILLEGAL_START_TIME", 1, 0, new String[]{"Repository", "Board", "Forum", "TimeMillis"}, MessageDefinition.create("com.renrevia.content.im", "IM_FORUM_ILLEGAL_START_TIME", 3, 4, 8));
      IM_FORUM_ILLEGAL_END_TIME_STRING = EventHelper.createAtomic("com.renrevia.content.im", "IM_FORUM_ILLEGAL_END_TIME_STRING", 1, 0, new String[]{"Repository", "Board", "Forum", "TimeString"}, MessageDefinition.create("com.renrevia.content.im", "IM_FORUM_ILLEGAL_END_TIME_STRING", 3, 4, 8));
      IM_FORUM_ILLEGAL_END_TIME = EventHelper.createAtomic("com.renrevia.content.im", "IM_FORUM_ILLEGAL_END_TIME", 1, 0, new String[]{"Repository", "Board", "Forum", "TimeMillis"}, MessageDefinition.create("com.renrevia.content.im", "IM_FORUM_ILLEGAL_END_TIME", 3, 4, 8));
      IM_FORUM_IDENTIFY_RECORDS = EventHelper.create("com.renrevia.content.im", "IM_FORUM_IDENTIFY_RECORDS", 0, new String[]{"Repository", "Board"}, MessageDefinition.create("com.renrevia.content.im", "IM_FORUM_IDENTIFY_RECORDS", 3, 2, 8));
      IM_PROCESS_POST = EventHelper.create("com.renrevia.content.im", "IM_PROCESS_POST", 0, new String[]{"DocumentFetchURL"}, MessageDefinition.create("com.renrevia.content.im", "IM_PROCESS_POST", 3, 1, 8));
      IM_UNKNOWN_POST_TO_DELETE = EventHelper.createAtomic("com.renrevia.content.im", "IM_UNKNOWN_POST_TO_DELETE", 1, 0, new String[]{"DocumentFetchURL", "MessageId"}, MessageDefinition.create("com.renrevia.content.im", "IM_UNKNOWN_POST_TO_DELETE", 3, 2, 8));
      // The empty name array matches recordImIncompletePost, which records an empty values array.
      IM_INCOMPLETE_POST = EventHelper.createAtomic("com.renrevia.content.im", "IM_INCOMPLETE_POST", 2, 0, new String[0], MessageDefinition.create("com.renrevia.content.im", "IM_INCOMPLETE_POST", 3, 0, 8));
      IM_PROCESS_POST_FAILED = EventHelper.createAtomic("com.renrevia.content.im", "IM_PROCESS_POST_FAILED", 4, 0, new String[]{"Cause"}, MessageDefinition.create("com.renrevia.content.im", "IM_PROCESS_POST_FAILED", 3, 1, 8));
      IM_UNKNOWN_CATEGORY_ATTRIBUTE = EventHelper.createAtomic("com.renrevia.content.im", "IM_UNKNOWN_CATEGORY_ATTRIBUTE", 1, 0, new String[]{"Repository", "Channel", "CategoryAttributeRefKey"}, MessageDefinition.create("com.renrevia.content.im", "IM_UNKNOWN_CATEGORY_ATTRIBUTE", 3, 3, 8));
      // Asks EventHelper for the class named by the same string that createException uses. There
      // is one call for each of the twelve record families that return a CrawlerException.
      EventHelper.getClass("com.renrevia.content.CrawlerException");
      EventHelper.getClass("com.renrevia.content.CrawlerException");
      EventHelper.getClass("com.renrevia.content.CrawlerException");
      EventHelper.getClass("com.renrevia.content.CrawlerException");
      EventHelper.getClass("com.renrevia.content.CrawlerException");
      EventHelper.getClass("com.renrevia.content.CrawlerException");
      EventHelper.getClass("com.renrevia.content.CrawlerException");
      EventHelper.getClass("com.renrevia.content.CrawlerException");
      EventHelper.getClass("com.renrevia.content.CrawlerException");
      EventHelper.getClass("com.renrevia.content.CrawlerException");
      EventHelper.getClass("com.renrevia.content.CrawlerException");
      EventHelper.getClass("com.renrevia.content.CrawlerException");
   }
}

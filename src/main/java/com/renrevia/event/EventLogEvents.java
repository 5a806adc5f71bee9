/*
 * Static helpers and definitions for the event module: two log messages, four event definitions,
 * and wrappers that start and end those events. Each helper comes in a pair. One overload takes
 * its LogWriter or EventManager from Execution.context() and forwards to the overload that takes
 * it as a parameter, so callers that already hold one skip the lookup. EventManagerImpl calls the
 * log helpers directly and uses DELEGATE_EVENT, INVOKE_REMOTE and LOCATE_REMOTE for its delegation
 * methods. Argument arrays must follow the order of each definition's attribute names.
 */
package com.renrevia.event;

import com.renrevia.infra.Execution;
import com.renrevia.log.LogWriter;
import com.renrevia.log.MessageConstants;
import com.renrevia.log.MessageDefinition;

public class EventLogEvents implements MessageConstants, EventConstants  {

  private static final String __ident = "$Revision: 40177 $";

  /**
   * Shared module name for every message and event definition below, so they are all registered
   * under one module.
   */
  private static final String EVENT_MANAGER_MODULE = "com.renrevia.event";

  /**
   * Written by EventManagerImpl.start when a new event starts while the current event's previous
   * child is still open. Its four arguments are the open child's code and external id, then the
   * new event's code and external id.
   */
  public static final MessageDefinition UNFINISHED_CHILD_EVENT =
    MessageDefinition.create(EVENT_MANAGER_MODULE, "UNFINISHED_CHILD_EVENT", 2, 4, 16);

  /**
   * Written by EventManagerImpl.end when the event being ended is not the current one. Its
   * arguments are the current event, the requested event and a throwable that records where end
   * was called.
   */
  public static final MessageDefinition ENDING_INVALID_EVENT =
    MessageDefinition.create(EVENT_MANAGER_MODULE, "ENDING_INVALID_EVENT", 1, 3, 0);

  ////////////////////////////////////////
  /// Message Helpers
  ////////////////////////////////////////
  public static final void logUnfinishedChildEvent(String childCode, String childId,
                                              String eventCode, String eventId) {
    LogWriter log = Execution.context().log();
    logUnfinishedChildEvent(log, childCode, childId, eventCode, eventId);

  }

  public static final void logUnfinishedChildEvent(LogWriter log, String childCode, String childId,
                                              String eventCode, String eventId) {
    // The shouldWrite check guards forceWrite, so the argument array is only allocated when the
    // message is enabled.
    if (log.shouldWrite(UNFINISHED_CHILD_EVENT)) {
      log.forceWrite(UNFINISHED_CHILD_EVENT, new Object[] {childCode, childId, eventCode, eventId});
    }
  }

  public static final void logEndingInvalidEvent(EventInstance currentEvent, EventInstance event,
                                                 Throwable stack) {
    LogWriter log = Execution.context().log();
    logEndingInvalidEvent(log, currentEvent, event, stack);
  }

  public static final void logEndingInvalidEvent(LogWriter log, EventInstance currentEvent,
                                                 EventInstance event, Throwable stack) {
    // The throwable is only passed along as a log argument and is never thrown here, so the
    // caller's ending logic carries on after this returns.
    if (log.shouldWrite(ENDING_INVALID_EVENT)) {
      log.forceWrite(ENDING_INVALID_EVENT, new Object[] {currentEvent, event, stack});
    }
  }

  ////////////////////////////////////////
  /// Event Definitions
  ////////////////////////////////////////
  public static final EventDefinition RECEIVE_EVENT = EventHelper.create(EVENT_MANAGER_MODULE,
                                                                         "RECEIVE_EVENT",
                                                                         0,
                                                                         new String [] {"EventSource", "EventTarget", "ExternalEventId"},
                                                                         MessageDefinition.create(EVENT_MANAGER_MODULE, "RECEIVE_EVENT",
                                                                                                  3, 3, 8));


  /**
   * The attribute names fix the argument order. startInvokeRemote and
   * EventManagerImpl.delegateInvokeRemote both build seven-element arrays in this order; the
   * delegate version puts null at ExternalEventId.
   */
  public static final EventDefinition INVOKE_REMOTE = EventHelper.create(EVENT_MANAGER_MODULE,
                                                                         "INVOKE_REMOTE",
                                                                         0,
                                                                         new String [] {"EventSource", "EventTarget", "ExternalEventId",
                                                                                        "ServiceName", "TransportName", "ApplicationName", "MethodName"},
                                                                         MessageDefinition.create(EVENT_MANAGER_MODULE, "INVOKE_REMOTE",
                                                                                                  3, 7, 8));

  /**
   * EventManagerImpl.delegateLocateRemote uses this definition with a null ExternalEventId, and
   * SendRemoteEventInstance.setStoreInfo fills that slot once the instance is stored.
   */
  public static final EventDefinition LOCATE_REMOTE = EventHelper.create(EVENT_MANAGER_MODULE,
                                                                        "LOCATE_REMOTE",
                                                                        0,
                                                                        new String [] {"EventSource", "EventTarget", "ExternalEventId",
                                                                                       "TransportName", "ApplicationName"},
                                                                         MessageDefinition.create(EVENT_MANAGER_MODULE, "LOCATE_REMOTE",
                                                                                                  3, 5, 8));

  /**
   * Used both by startDelegateEvent and by EventManagerImpl.delegate(String, String). The latter
   * leaves ExternalEventId and InternalEventId null for SendLocalEventInstance.setStoreInfo to
   * fill.
   */
  public static final EventDefinition DELEGATE_EVENT = EventHelper.create(EVENT_MANAGER_MODULE,
                                                                           "DELEGATE_EVENT",
                                                                           0,
                                                                           new String [] {"EventSource", "EventTarget",
                                                                                          "ExternalEventId", "InternalEventId"},
                                                                         MessageDefinition.create(EVENT_MANAGER_MODULE,
                                                                                                  "DELEGATE_EVENT",
                                                                                                  3, 4, 8));


  ////////////////////////////////////////
  ///
  /// Event Starters
  ///
  ////////////////////////////////////////

  ////////////////////////////////////////
  ///
  ///  Core Events
  ///
  ////////////////////////////////////////
  public static final EventInstance startReceiveEvent(String source, String target, String externalId) {
    // The manager nests the new event under its current event and makes it the current one, so
    // each started event must later be passed to endEvent.
    EventManager eventManager = Execution.context().eventManager();
    return startReceiveEvent(eventManager, source, target, externalId);
  }

  public static final EventInstance startReceiveEvent(EventManager eventManager, String source,
                                                      String target, String externalId) {
    // The array order must match RECEIVE_EVENT's attribute names: source, target, external id.
    return eventManager.start(RECEIVE_EVENT, new Object [] {source, target, externalId});
  }

  public static final EventInstance startInvokeRemote(String source, String target, String externalId,
                                               String service, String transport, String application,
                                               String method) {
    EventManager eventManager = Execution.context().eventManager();
    return startInvokeRemote(eventManager, source, target, externalId, service, transport,
                             application, method);
  }

  public static final EventInstance startInvokeRemote(EventManager eventManager, String source,
                                                      String target, String externalId,
                                               String service, String transport, String application,
                                               String method) {
    return eventManager.start(INVOKE_REMOTE, new Object[] {source, target, externalId, service, transport, application, method});
  }

  public static final EventInstance startLocateRemote(String source, String target, String externalId,
                                               String service, String application) {
    EventManager eventManager = Execution.context().eventManager();
    return startLocateRemote(eventManager, source, target, externalId, service, application);
  }

  public static final EventInstance startLocateRemote(EventManager eventManager, String source, String target, String externalId,
                                               String service, String application) {
    return eventManager.start(LOCATE_REMOTE, new Object[] {source, target, externalId, service, application});
  }

  public static final EventInstance startDelegateEvent(String source, String target, String externlalId, int internalId) {
    EventManager eventManager = Execution.context().eventManager();
    return startDelegateEvent(eventManager, source, target, externlalId, internalId);
  }

  public static final EventInstance startDelegateEvent(EventManager eventManager, String source, String target, String externlalId, int internalId) {
    // The int id is boxed because arguments travel as an Object array; for example, an internalId
    // of 7 lands as Integer 7 in the InternalEventId slot.
    return eventManager.start(DELEGATE_EVENT, new Object[] {source, target, externlalId, new Integer(internalId)});
  }


  ////////////////////////////////////////
  ///
  ///  End Events
  ///
  ////////////////////////////////////////
  public static void endEvent(EventInstance event) {
    EventManager eventManager = Execution.context().eventManager();
    endEvent(eventManager, event);

  }

  /**
   * The event must be the manager's current event or one of its ancestors, or EventManagerImpl.end
   * throws. Ending an ancestor also force-ends every event nested beneath it.
   */
  public static void endEvent(EventManager eventManager, EventInstance event) {
    eventManager.end(event);
  }

}

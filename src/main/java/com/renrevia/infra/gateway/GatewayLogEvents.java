/*
 * Declares the gateway's five event definitions and the helpers that raise them. Each helper comes
 * in a pair: one form takes the EventManager from Execution.context() and delegates to a form that
 * takes it explicitly, where the work happens. The start helpers open an event whose returned
 * instance is later passed to endEvent. The record helpers log a single occurrence, and the two
 * that build exceptions return them for the caller to throw rather than throwing themselves.
 */
package com.renrevia.infra.gateway;

import com.renrevia.event.EventConstants;
import com.renrevia.event.EventDefinition;
import com.renrevia.event.EventHelper;
import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;
import com.renrevia.infra.Execution;
import com.renrevia.log.MessageConstants;
import com.renrevia.log.MessageDefinition;

public class GatewayLogEvents
  implements MessageConstants, EventConstants
{
  private static final String __ident = "$Revision: 6225 $";

  private static final String REQUEST_GATEWAY_MODULE = "com.renrevia.infra.gateway";
  /**
   * The field names line up in order with the leading entries of the Object arrays built by the
   * helpers below.
   */
  public static final EventDefinition ENQUEUE_REQUEST = EventHelper.create(REQUEST_GATEWAY_MODULE, "ENQUEUE_REQUEST", 0, new String[] { "RequestId", "RequestType", "QueueName", "QueueLocation" }, MessageDefinition.create(REQUEST_GATEWAY_MODULE, "ENQUEUE_REQUEST", 3, 4, 8));
  public static final EventDefinition EXECUTE_REQUEST = EventHelper.create(REQUEST_GATEWAY_MODULE, "EXECUTE_REQUEST", 0, new String[] { "RequestId", "RequestType", "ThreadName" }, MessageDefinition.create(REQUEST_GATEWAY_MODULE, "EXECUTE_REQUEST", 3, 3, 8));
  /**
   * These three are built with createAtomic and are only ever passed to record, never to start.
   */
  public static final EventDefinition EXECUTE_REQUEST_FAILED = EventHelper.createAtomic(REQUEST_GATEWAY_MODULE, "EXECUTE_REQUEST_FAILED", 4, 0, new String[] { "RequestId", "Cause" }, MessageDefinition.create(REQUEST_GATEWAY_MODULE, "EXECUTE_REQUEST_FAILED", 3, 2, 8));
  public static final EventDefinition EXECUTE_REQUEST_FAILED_UNKNOWN = EventHelper.createAtomic(REQUEST_GATEWAY_MODULE, "EXECUTE_REQUEST_FAILED_UNKNOWN", 4, 0, new String[] { "RequestId", "Cause" }, MessageDefinition.create(REQUEST_GATEWAY_MODULE, "EXECUTE_REQUEST_FAILED_UNKNOWN", 3, 2, 8));
  public static final EventDefinition QUEUE_FULL = EventHelper.createAtomic(REQUEST_GATEWAY_MODULE, "QUEUE_FULL", 4, 0, new String[] { "QueueName" }, MessageDefinition.create(REQUEST_GATEWAY_MODULE, "QUEUE_FULL", 3, 1, 8));

  static {
    // Names the same two exception classes that the createException calls below take by name, when
    // this class is initialized.
    EventHelper.getClass("com.renrevia.infra.gateway.GatewayException");
    EventHelper.getClass("com.renrevia.infra.gateway.QueueFullException");
  }

  public static final EventInstance startEnqueueRequest(int requestId, String requestType, String queueName, int queueLocation) {
    EventManager __eventManager = Execution.context().eventManager();
    return startEnqueueRequest(__eventManager, requestId, requestType, queueName, queueLocation);
  }

  public static final EventInstance startEnqueueRequest(EventManager __eventManager, int requestId, String requestType, String queueName, int queueLocation) {
    // Ints are boxed with new Integer because the event arguments travel as an Object array.
    return __eventManager.start(ENQUEUE_REQUEST,
      new Object[] { new Integer(requestId), requestType, queueName, new Integer(queueLocation) });
  }

  /**
   * threadName is supplied by the caller, not read from the current thread.
   */
  public static final EventInstance startExecuteRequest(int requestId, String requestType, String threadName) {
    EventManager __eventManager = Execution.context().eventManager();
    return startExecuteRequest(__eventManager, requestId, requestType, threadName);
  }

  public static final EventInstance startExecuteRequest(EventManager __eventManager, int requestId, String requestType, String threadName) {
    return __eventManager.start(EXECUTE_REQUEST,
      new Object[] { new Integer(requestId), requestType, threadName });
  }

  public static final EventInstance recordExecuteRequestFailed(int requestId, Throwable cause) {
    EventManager __eventManager = Execution.context().eventManager();
    return recordExecuteRequestFailed(__eventManager, requestId, cause);
  }

  public static final EventInstance recordExecuteRequestFailed(EventManager __eventManager, int requestId, Throwable cause) {
    return __eventManager.record(EXECUTE_REQUEST_FAILED, new Object[] { new Integer(requestId), cause });
  }

  /**
   * Passes null as the exception cause, while cause is still recorded as an event value.
   */
  public static final GatewayException recordExecuteRequestFailedUnknown(int requestId, Throwable cause) {
    return recordExecuteRequestFailedUnknown(requestId, cause, (Throwable)null);
  }

  public static final GatewayException recordExecuteRequestFailedUnknown(int requestId, Throwable cause, Throwable _cause) {
    EventManager __eventManager = Execution.context().eventManager();
    return recordExecuteRequestFailedUnknown(__eventManager, requestId, cause, _cause);
  }

  public static final GatewayException recordExecuteRequestFailedUnknown(EventManager __eventManager, int requestId, Throwable cause) {
    return recordExecuteRequestFailedUnknown(__eventManager, requestId, cause, (Throwable)null);
  }

  /**
   * Here cause becomes a recorded event value, while only _cause is handed to createException as
   * the new exception's cause. For example, recordExecuteRequestFailedUnknown(7, e) records 7 and
   * e and builds a GatewayException whose cause is null.
   */
  public static final GatewayException recordExecuteRequestFailedUnknown(EventManager __eventManager, int requestId, Throwable cause, Throwable _cause) {
    EventInstance eventInstance = __eventManager.record(EXECUTE_REQUEST_FAILED_UNKNOWN,
      new Object[] { new Integer(requestId), cause, _cause });
    // The result is cast to GatewayException, so the class name string and the cast must name the
    // same type.
    return (GatewayException)EventHelper.createException("com.renrevia.infra.gateway.GatewayException", eventInstance, _cause);
  }

  public static final QueueFullException recordQueueFull(String queueName) {
    return recordQueueFull(queueName, (Throwable)null);
  }

  public static final QueueFullException recordQueueFull(String queueName, Throwable _cause) {
    EventManager __eventManager = Execution.context().eventManager();
    return recordQueueFull(__eventManager, queueName, _cause);
  }

  public static final QueueFullException recordQueueFull(EventManager __eventManager, String queueName) {
    return recordQueueFull(__eventManager, queueName, (Throwable)null);
  }

  /**
   * Same pattern as above: the queue name and _cause are recorded, and a QueueFullException is
   * created from the event instance and returned unthrown.
   */
  public static final QueueFullException recordQueueFull(EventManager __eventManager, String queueName, Throwable _cause) {
    EventInstance eventInstance = __eventManager.record(QUEUE_FULL, new Object[] { queueName, _cause });
    return (QueueFullException)EventHelper.createException("com.renrevia.infra.gateway.QueueFullException", eventInstance, _cause);
  }

  /**
   * Closes an instance returned by startEnqueueRequest or startExecuteRequest through the current
   * execution context's event manager.
   */
  public static void endEvent(EventInstance eventInstance)
  {
    endEvent(Execution.context().eventManager(), eventInstance);
  }

  public static void endEvent(EventManager __eventManager, EventInstance eventInstance)
  {
    __eventManager.end(eventInstance);
  }
}

/*
 * Message keys for gateway logging and errors, each string equal to its constant's name, plus the
 * names used for gateway log files. The interface extends the general log constants, so
 * implementers such as GatewayController see both sets. Any key declared here with a parent's name
 * would hide the parent's value.
 */
package com.renrevia.infra.gateway;

/**
 * This class contains constants related to the gateway logging
 */
public interface ILogConstants extends com.renrevia.log.ILogConstants 
{
  /**
   * Keys for missing or invalid values in queue configuration, matching entries named in
   * IConfigConstants such as name, size and consumerThreads.
   */
  static final String NO_NAME                        = "NO_NAME";
  static final String NO_QUEUE_SIZE                  = "NO_QUEUE_SIZE";
  static final String NO_CONSUMER_THREADS            = "NO_CONSUMER_THREADS";
  static final String BAD_QUEUE_SIZE                 = "BAD_QUEUE_SIZE";
  static final String BAD_CONSUMER_THREADS           = "BAD_CONSUMER_THREADS";
  static final String NO_DEFAULT_QUEUE               = "NO_DEFAULT_QUEUE";
  static final String NO_REQUEST_QUEUE_MAP           = "NO_REQUEST_QUEUE_MAP";
  static final String NO_REQUEST_NAME                = "NO_REQUEST_NAME";
  static final String NO_REQUEST_QUEUE               = "NO_REQUEST_QUEUE";
  static final String BAD_CONSUMER_THREAD_PRIORITY   = "BAD_CONSUMER_THREAD_PRIORITY";

  /**
   * GatewayController.get throws IncompleteConfigurationException with NO_REQUEST_QUEUE_MANAGER
   * when the manager entry is absent. It then catches that and any other failure and throws a
   * ConfigControllerException keyed BAD_GATEWAY_CONFIGURATION, passing the caught exception along.
   */
  static final String BAD_GATEWAY_CONFIGURATION      = "BAD_GATEWAY_CONFIGURATION";
  static final String NO_REQUEST_QUEUE_MANAGER       = "NO_REQUEST_QUEUE_MANAGER";

  /**
   * Keys for gateway lifecycle messages: initialization, maintenance mode entry and exit, startup,
   * shutdown, and waiting for queues to become empty.
   */
  static final String GATEWAY_INIT_FIRST_THREAD      = "GATEWAY_INIT_FIRST_THREAD";
  static final String GATEWAY_ENTER_MAINTENANCE_MODE = "GATEWAY_ENTER_MAINTENANCE_MODE";
  static final String GATEWAY_LEFT_MAINTENANCE_MODE  = "GATEWAY_LEFT_MAINTENANCE_MODE";
  static final String GATEWAY_STARTUP                = "GATEWAY_STARTUP";
  static final String GATEWAY_SHUTDOWN               = "GATEWAY_SHUTDOWN";
  static final String GATEWAY_QUEUES_EMPTY           = "GATEWAY_QUEUES_EMPTY";
  static final String GATEWAY_QUEUES_EMPTY_TIMEOUT   = "GATEWAY_QUEUES_EMPTY_TIMEOUT";

  static final String GATEWAY_INIT_OTHER_THREAD      = "GATEWAY_INIT_OTHER_THREAD";
  static final String GATEWAY_INIT_COMPLETED         = "GATEWAY_INIT_COMPLETED";
  static final String GATEWAY_INIT_FIRST_THREAD_COMPLETED = "GATEWAY_INIT_FIRST_THREAD_COMPLETED";

  static final String GATEWAY_ERROR_WITH_REQUEST     = "GATEWAY_ERROR_WITH_REQUEST";
  static final String GATEWAY_ERROR                  = "GATEWAY_ERROR";
  static final String GATEWAY_MAINTENANCE_CONTROL    = "GATEWAY_MAINTENANCE_CONTROL";

  /**
   * Keys for the life of a single request through enqueue, dispatch, execution, completion,
   * failure, timeout and cancellation, and for request consumer restarts and exits. The four exit
   * keys are distinct values, so each can be told apart in logs.
   */
  static final String EXECUTE_REQUEST_START          = "EXECUTE_REQUEST_START";
  static final String EXECUTE_REQUEST_FINISH         = "EXECUTE_REQUEST_FINISH";
  static final String DUMP_REQUEST                   = "DUMP_REQUEST";
  static final String ENQUEUED_REQUEST               = "ENQUEUED_REQUEST";
  static final String WAITING_FOR_REQUEST_COMPLETION = "WAITING_FOR_REQUEST_COMPLETION";
  static final String WAITING_FOR_REQUEST_COMPLETION_CONT = "WAITING_FOR_REQUEST_COMPLETION_CONT";
  static final String NOTIFY_REQUEST_COMPLETION      = "NOTIFY_REQUEST_COMPLETION";
  static final String NOTIFY_REQUEST_FAILURE         = "NOTIFY_REQUEST_FAILURE";
  static final String NOTIFY_REQUEST_TIMEOUT         = "NOTIFY_REQUEST_TIMEOUT";
  static final String DISPATCHED_REQUEST             = "DISPATCHED_REQUEST";
  static final String GATEWAY_REQUEST_COMPLETION     = "GATEWAY_REQUEST_COMPLETION";
  static final String RESTARTING_REQUEST_CONSUMER    = "RESTARTING_REQUEST_CONSUMER";
  static final String RESTARTED_REQUEST_CONSUMER     = "RESTARTED_REQUEST_CONSUMER";
  static final String CANCELED_QUEUED_REQUEST        = "CANCELED_QUEUED_REQUEST";
  static final String CANCELED_CURRENT_REQUEST       = "CANCELED_CURRENT_REQUEST";
  static final String REQUEST_CONSUMER_EXIT          = "REQUEST_CONSUMER_EXIT";
  static final String REQUEST_CONSUMER_EXIT2         = "REQUEST_CONSUMER_EXIT2";
  static final String REQUEST_CONSUMER_EXIT3         = "REQUEST_CONSUMER_EXIT3";
  static final String REQUEST_CONSUMER_EXIT4         = "REQUEST_CONSUMER_EXIT4";
  static final String REQUEST_CONSUMER_STOP          = "REQUEST_CONSUMER_STOP";
  static final String REQUEST_FAILURE                = "REQUEST_FAILURE";
  static final String REQUEST_CONSUMER_UNCAUGHT_EXCEPTION = "REQUEST_CONSUMER_UNCAUGHT_EXCEPTION";

  /**
   * A relative directory and two file names; because the directory is relative, where it points
   * depends on the process working directory wherever it is resolved.
   */
  static final String GATEWAY_LOG_BASE_DIR           = "data/gateway_log";
  static final String REQUEST_LOG_FILE               = "requests.xml";
  static final String RESPONSE_LOG_FILE              = "responses.xml";
}

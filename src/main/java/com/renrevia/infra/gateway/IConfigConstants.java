/*
 * Keys and fixed values for the gateway's configuration entries. GatewayController reads the five
 * keys from REQUEST_QUEUE_MANAGER to EARLY_MAINTENANCE_MODE out of its value map.
 */
package com.renrevia.infra.gateway;

/**
 * This class contains constants related to the gateway deployment descriptors
 */
public interface IConfigConstants
{
  static final String NAME                       = "name";
  static final String REQUEST_QUEUE_SIZE         = "size";
  static final String CONSUMER_THREADS           = "consumerThreads";

  static final String DEFAULT_QUEUE              = "defaultQueue";
  static final String REQUEST_QUEUE_MAP          = "requestQueueMap";
  static final String REQUEST_NAME               = "request";
  static final String REQUEST_QUEUE              = "queue";
  static final String TIMEOUT                    = "timeout";
  static final String THREADED                   = "threaded";

  static final String REQUEST_QUEUE_MANAGER      = "requestQueueManager";
  /**
   * The constant's name differs from its key, so configuration must use maintenanceControl.
   */
  static final String GATEWAY_CONTROL            = "maintenanceControl";
  static final String LOG_REQUESTS               = "logRequests";
  static final String LOG_RESPONSES              = "logResponses";
  static final String EARLY_MAINTENANCE_MODE     = "earlyMaintenanceMode";

  /**
   * A message and a numeric code paired for reporting that the server is in maintenance.
   */
  static final String SERVER_MAINT_MESSAGE       = "Server is performing maintenance operation.  Please try again in a few minutes.";
  static final int    SERVER_MAINT_ERROR_CODE    = 503;
}

/*
 * These are the log and error keys for the RMI transport, and each string equals its constant's
 * name. RMIConfigurationController throws the four NO_* keys when a configuration entry is missing
 * or blank.
 */
package com.renrevia.infra.trnsp.rmi;

public interface ILogConstants extends com.renrevia.infra.gateway.ILogConstants {

    String BAD_RMI_CONFIGURATION = "BAD_RMI_CONFIGURATION";
    String RMI_FAILURE = "RMI_FAILURE";

    String NO_CONFIGURATION = "NO_CONFIGURATION";
    String NO_HOST = "NO_HOST";
    String NO_PORT = "NO_PORT";
    String NO_SERVERNAME = "NO_SERVERNAME";

    String RMI_DEPLOY_FAILURE = "RMI_DEPLOY_FAILURE";
    String RMI_UNDEPLOY_FAILURE = "RMI_UNDEPLOY_FAILURE";
    String RMI_STATUS_FAILURE = "RMI_STATUS_FAILURE";

    String RMI_REQUEST = "RMI_REQUEST";
    String RMI_REQUEST_FAILED = "RMI_REQUEST_FAILED";

}

package com.renrevia.infra.gateway.jaxrpc;

/**
 * Key names read from the configuration map by ConfigurationController.
 */
public interface IConfigConstants extends com.renrevia.infra.gateway.IConfigConstants {

    /* key name in configuration table which specify the deployment */
    String JAXRPC_CONFIG_KEY_NAME    = "gateway.jax-rpc.config";

    /* keys values referencing data stored in configuration table. */
    String URL                       = "url";
    /**
     * Must match the keys stored in the configuration table, or get() reports the value as
     * missing.
     */
    String NAME_SPACE_URI            = "nameSpaceURI";
    String SERVICE_NAME              = "serviceName";
    String PORT_NAME                 = "portName";
}

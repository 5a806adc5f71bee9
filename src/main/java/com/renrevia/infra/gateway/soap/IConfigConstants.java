package com.renrevia.infra.gateway.soap;

public interface IConfigConstants extends com.renrevia.infra.gateway.IConfigConstants {
    /* key name in configuration table which specify the deployment */
    String SOAP_CONFIG_KEY_NAME   = "gateway.soap[].config";

    String  URL                 = "url";
    String  DD                  = "deploymentDescriptor";

    String  CONFIGURATION       = "config";

    String GATEWAY                  = "gateway";
}

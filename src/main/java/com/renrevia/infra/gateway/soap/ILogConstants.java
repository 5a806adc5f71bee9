/*
 * Message codes used by the SOAP gateway when no gateway is defined, when creating one fails, or
 * when a SOAP configuration is bad.
 */
package com.renrevia.infra.gateway.soap;

public interface ILogConstants extends com.renrevia.infra.gateway.ILogConstants { 
    String SOAP_FAILURE                       = "SOAP_FAILURE";
    String NO_SOAP_GATEWAY_DEFINED            = "NO_SOAP_GATEWAY_DEFINED";
    String SOAP_GATEWAY_INSTANCIATION_EXCEPTION = 
            "SOAP_GATEWAY_INSTANCIATION_EXCEPTION";
    String BAD_SOAP_CONFIGURATION             = "BAD_SOAP_CONFIGURATION";
    String NO_GATEWAY                         = "NO_GATEWAY";
}

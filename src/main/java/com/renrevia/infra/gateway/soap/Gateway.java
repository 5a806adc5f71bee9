/*
 * The SOAP entry point that forwards XML requests to the gateway of the current execution context.
 * The constructor fetches that gateway once and keeps it in gw. Each process call then reattaches
 * a context before delegating. It always removes the session and resets the context in finally, so
 * per-request state does not outlive the call, even when the gateway throws.
 */
package com.renrevia.infra.gateway.soap;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.infra.gateway.FormattedResponse;
import com.renrevia.infra.gateway.GatewayException;
import com.renrevia.infra.gateway.IGateway;
import com.renrevia.infra.session.SessionAccess;

public class Gateway implements ILogConstants, IConfigConstants {
    static { new String("$Id: Gateway.java 42649 2012-06-18 16:26:55Z dev@build.example $"); }

    /**
     * Set once by the constructor and shared by every later call on this instance.
     */
    protected IGateway gw = null;

    /**
     * Failure to obtain a gateway, including a null one, is printed and rethrown as
     * RenreviaRuntimeException, so no instance exists without gw.
     */
    public Gateway() {
        try {
            gw = ArchExecution.assureContext().gateway();

            if ( gw == null ) {
                throw new GatewayException(NO_SOAP_GATEWAY_DEFINED, SOAP_CONFIG_KEY_NAME);
            }
        }
        catch(Throwable t) {
            t.printStackTrace();
            throw new RenreviaRuntimeException(SOAP_GATEWAY_INSTANCIATION_EXCEPTION, t);
        }
    }

    public String process(String xmlRequest) {
        String rc = null;

        try {
            // A context is assured again on each call because the finally block of the previous
            // call resets it.
            ArchExecution.assureContext();

            rc = gw.process(xmlRequest);
        }
        finally {
            SessionAccess.remove();
            ArchExecution.resetContext();
        }

        return rc;
    }

    public String[] processToHTML(String xmlRequest) {
        String[] rc = null;

        try {
            ArchExecution.assureContext();

            FormattedResponse fr  = gw.processToHTML(xmlRequest);
            // If the gateway returns no FormattedResponse, the method returns null rather than an
            // empty array.
            if ( fr != null ) {
                rc  = fr.toStringArray();
            }
        }
        finally {
            SessionAccess.remove();
            ArchExecution.resetContext();
        }

        return rc;
    }
}

package com.renrevia.infra.gateway;

import com.renrevia.infra.Application;

/**
 * The gateway control module is used to enforce the rules/policies that
 * govern how a gateway/Renrevia Server will react to maintenance mode
 * requests and transitions.
 * <p> 
 * NOTE: This class *is intended to be implemented*. As such, implementation
 * classes will be responsible for implementing specific policies for things
 * like allowing maintenance mode transitions ONLY under conditions when 
 * no users are logged onto the system or scheduled jobs are running. 
 * 
 */
public abstract class GatewayControl
{
    static
    {
        new String("$Id: GatewayControl.java 42649 2012-06-18 16:26:55Z dev.two@vendor.example $");
    }

    /**
     * Subclasses choose the maintenance policy. The gateway uses a GatewayControlSuspend when it
     * is given no control module.
     */
    public GatewayControl()
    {
    }

    /**
     * Enters a maintenance mode for the specified application in the
     * specified gateway.  If the maxWaitTimeMS setting is exceeded
     * then an exception should be thrown (indicating that maintenance
     * mode was not achieved in the specified amount of time).
     */

    public abstract void enterMaintenanceMode(Gateway gw,
                                              Application app,
                                              long maxWaitTimeMS,
                                              boolean force)
                                              throws GatewayException;
    /**
     * Leaves maintenance mode for the specified application in the
     * specified gateway.  Unlike enterMaintenanceMode(), this
     * method only really updates internal controls on the gateway
     * and returning from this method implies that maintenance
     * mode has ended immediately.
     *
     */
    public abstract void leaveMaintenanceMode(Gateway gw,
                                              Application app)
                                              throws GatewayException;
    /**
     * Called when the gateway starts up; does nothing by default.
     */
    public void startup(Gateway gw,
                        Application app)
                        throws GatewayException
    {
    }

    /**
     * Called when the gateway shuts down; does nothing by default.
     */
    public void shutdown(Gateway gw,
                        Application app)
                        throws GatewayException
    {
    }
}

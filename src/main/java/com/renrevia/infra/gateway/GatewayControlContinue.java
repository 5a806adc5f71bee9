package com.renrevia.infra.gateway;

import com.renrevia.infra.Application;

/**
 * A gateway control implementation that does not suspend the gateway when maintenance
 * mode is entered.
 */
public class GatewayControlContinue extends GatewayControl
{
  static {
    final String __ident = "$Id: GatewayControlContinue.java 42649 2012-06-18 16:26:55Z dev.one@vendor.example $";
  }

  /**
   * Deliberately empty, so the gateway keeps processing requests while the application is in
   * maintenance mode; the timeout and force arguments are ignored.
   */
  @Override
  public void enterMaintenanceMode(Gateway gw, Application app, long maxWaitInMS, boolean force)
    throws GatewayException
  {
  }

  /**
   * Nothing was suspended on entry, so there is nothing to resume.
   */
  @Override
  public void leaveMaintenanceMode(Gateway gw, Application app)
    throws GatewayException
  {
  }
}

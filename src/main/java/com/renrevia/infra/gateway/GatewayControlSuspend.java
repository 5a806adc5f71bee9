package com.renrevia.infra.gateway;

import com.renrevia.infra.Application;

/**
 * A gateway control implementation that suspends the gateway when maintenance
 * mode is entered, and resumes the gateway when maintenance mode is left.
 */
public class GatewayControlSuspend extends GatewayControl
{
  static {
    final String __ident = "$Id: GatewayControlSuspend.java 43649 2012-07-31 00:02:12Z dev.two@vendor.example $";
  }

  /**
   * Static, so the flag is shared by every instance of this control in the class loader, not kept
   * per gateway.
   */
  private static boolean m_maintenanceMode = false;

  public void enterMaintenanceMode(Gateway gw, Application app, long maxWaitInMS, boolean force)
    throws GatewayException
  {
    // Set before suspending, so the flag already reads true while suspendProcessing is waiting for
    // in-flight work, and stays true if suspending throws.
    m_maintenanceMode = true;
    gw.suspendProcessing(app, maxWaitInMS, force);
  }

  public void leaveMaintenanceMode(Gateway gw, Application app)
    throws GatewayException
  {
    try {
      gw.resumeProcessing(app);
    }
    finally {
      // Cleared in finally, so a failing resume still ends maintenance mode as far as
      // getMaintenanceMode reports.
      m_maintenanceMode = false;
    }
  }

  /**
   * Not synchronized and the field is not volatile, so other threads may see a stale value.
   */
  public static boolean getMaintenanceMode()
  {
    return m_maintenanceMode;
  }
}

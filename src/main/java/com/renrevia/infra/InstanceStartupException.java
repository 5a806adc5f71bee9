package com.renrevia.infra;

import com.renrevia.event.EventInstance;

/**
 * Exception thrown when a problem prevents instance from being started.
 */
public class InstanceStartupException
  extends RenreviaRuntimeException
{

  private static final long serialVersionUID = 8100;

  private static final String FID = "$Id: InstanceStartupException.java 42649 2012-06-18 16:26:55Z dev.user@corp.example $"; //$NON-NLS-1$

  /**
   * @param ev Event with exception details.
   * @param thr Root cause for the exception
   */
  public InstanceStartupException(EventInstance ev, Throwable thr)
  {
    // Carries a prepared event, so no message key is built here.
    super( ev, thr );
  }

  /**
   * @param instanceName Instance name
   */
  public InstanceStartupException(String instanceName)
  {
    // Uses the fixed key "INSTANCE_START_UP_FAILED" with the instance name as its only argument.
    super("INSTANCE_START_UP_FAILED",new Object[] {instanceName}, null, 0);
  }
  /**
   * @param msg Error message
   * @param instanceName Instance name
   */
  public InstanceStartupException(String msg, String instanceName)
  {
    // msg is passed where the other constructors pass a fixed key.
    super(msg,new Object[] {instanceName}, null, 0);
  }

  /**
   * @param instanceName Instance name
   * @param cause Root cause for the exception
   */
  public InstanceStartupException(String instanceName, Throwable cause)
  {
    // Same as the name-only form but keeps the cause, under a separate key.
    super("INSTANCE_START_UP_FAILED_WITH_CAUSE",new Object[] {instanceName}, cause, 0 );
  }
}

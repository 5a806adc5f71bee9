/*
 * Exception type for gateway failures; its public constructors adapt common argument shapes onto
 * the parent's message-key constructors.
 */
package com.renrevia.infra.gateway;

import com.renrevia.event.EventInstance;
import com.renrevia.infra.RenreviaException;

/**
 * A top level class for exceptions specific to the gateway.
 */
public class GatewayException extends RenreviaException
{
  private static final long serialVersionUID = 8100;

  static {
    final String __ident = "$Id: GatewayException.java 42649 2012-06-18 16:26:55Z dev.one@vendor.example $";
  }

  protected GatewayException(EventInstance eventInstance, Throwable t)
  {
    super(eventInstance, t);
  }

  protected GatewayException(String msg)
  {
    super(msg);
  }

  /**
   * A bare cause gets the fixed message key GATEWAY_EXCEPTION.
   */
  public GatewayException(Throwable t)
  {
    super("GATEWAY_EXCEPTION", t);
  }

  public GatewayException(String msg, String arg)
  {
    super(msg, new Object[] { arg });
  }

  protected GatewayException(String msg, Object[] args)
  {
    super(msg, args);
  }

  /**
   * Passes null for the argument array, unlike the single-argument form above, which wraps arg in
   * a one-element array.
   */
  public GatewayException(String msg, Throwable t)
  {
    super(msg, null, t);
  }
}

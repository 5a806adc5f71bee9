package com.renrevia.infra.gateway;

/**
 * A top level class for timeout exceptions specific to the gateway.
 */
public class GatewayTimeoutException extends GatewayException
{
  private static final long serialVersionUID = 8100;

  static {
    final String __ident = "$Id: GatewayTimeoutException.java 42649 2012-06-18 16:26:55Z dev.one@vendor.example $";
  }

  /**
   * Protected, so only gateway classes and subclasses create timeouts.
   */
  protected GatewayTimeoutException(String msg)
  {
    super(msg);
  }
}

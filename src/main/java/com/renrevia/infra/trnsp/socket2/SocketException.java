/*
 * Socket-specific TransportException whose constructors pass a message key, optional arguments and
 * an optional cause straight to the superclass; the forms without a message use the
 * "SOCKET_EXCEPTION" key.
 */
package com.renrevia.infra.trnsp.socket2;

import com.renrevia.infra.trnsp.TransportException;

public class SocketException extends TransportException
{
  static final private String RCSID = "$Id: SocketException.java 42649 2012-06-18 16:26:55Z dev.user@company.example $";

  private static final long serialVersionUID = 8100L;

  public SocketException()
  {
    super("SOCKET_EXCEPTION");
  }

  public SocketException(String msg)
  {
    super(msg);
  }

  public SocketException(String msg, Object[] args)
  {
    super(msg, args);
  }

  public SocketException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public SocketException(String msg, Object[] args, Throwable cause)
  {
    super(msg, args, cause);
  }

  public SocketException(Throwable t)
  {
    super("SOCKET_EXCEPTION", t);
  }
}

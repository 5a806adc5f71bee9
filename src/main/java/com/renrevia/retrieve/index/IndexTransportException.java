/*
 * Wraps a TransportException by passing it, together with the INDEX_TRANSPORT_EXCEPTION key, to
 * the IndexException constructor.
 */
package com.renrevia.retrieve.index;

import com.renrevia.infra.trnsp.TransportException;

public class IndexTransportException
    extends IndexException
{
  private static final long serialVersionUID = 8100L;
  static
  {
    new String("$Id: IndexTransportException.java 42649 2012-06-18 16:26:55Z builder@build.example $");
  }

  public IndexTransportException(TransportException te)
  {
    super("INDEX_TRANSPORT_EXCEPTION", te);
  }

}

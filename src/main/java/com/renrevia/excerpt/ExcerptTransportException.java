package com.renrevia.excerpt;

import com.renrevia.infra.trnsp.TransportException;

/**
 * This class wraps a TransportException so that it can be thrown as an
 * ExcerptException.
 */
public class ExcerptTransportException extends ExcerptException
{

   private static final long serialVersionUID = 8100l;

   static
   {
      String whatString = new String( "$Id: ExcerptTransportException.java 42649 2012-06-18 16:26:55Z builder@vendor.example $" );
   }


   public ExcerptTransportException( TransportException cause )
   {
      // The message id stays fixed; the TransportException is kept as the cause.
      super( "EXCERPT_TRANSPORT_EXCEPTION", cause );
   }

}

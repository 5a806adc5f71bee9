package com.renrevia.infra.trnsp;

/**
 * An exception class for rethrowing declared remote exceptions.
 */
public class TransportRemoteException 
	extends TransportException
{
private static final long serialVersionUID = 8100L;

static { new String("$Id: TransportRemoteException.java 42649 2012-06-18 16:26:55Z builder@vendor.example $"); }
/**Constructor.*/
public TransportRemoteException( Throwable t )
{ super( "DECLARED_REMOTE_EXCEPTION", t ); }
 
} // TransportRemoteException

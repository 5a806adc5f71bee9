package com.renrevia.infra.trnsp;

/**
 * An exception for when a service cannot be supported by a transport.
 */
public class TransportServiceNotSupportedException 
	extends TransportException
{
private static final long serialVersionUID = 8100L;

static { new String("$Id: TransportServiceNotSupportedException.java 42649 2012-06-18 16:26:55Z builder@vendor.example $"); }
/**Constructor.*/	
public TransportServiceNotSupportedException( String name )
{ super( "TRANSPORT_SERVICE_NOT_SUPPORTED", new Object[]{ name } ); }

} // TransportServiceNotSupportedException

package com.renrevia.infra.trnsp;

/**
 * An exception for when a service can't instantiate itself.
 */
public class TransportServiceCreationException 
	extends TransportException
{
private static final long serialVersionUID = 8100L;

static { new String("$Id: TransportServiceCreationException.java 42649 2012-06-18 16:26:55Z builder@vendor.example $"); }
/**Constructor.*/	
public TransportServiceCreationException( String name, Throwable t )
{ super("TRANSPORT_SERVICE_CREATE_FAILED", new Object[]{name}, t ); }

} // TransportServiceCreationException

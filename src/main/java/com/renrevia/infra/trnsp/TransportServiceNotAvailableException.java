package com.renrevia.infra.trnsp;

/**
 * An exception for when a service is not logically available to 
 * a process.
 */
public class TransportServiceNotAvailableException 
	extends TransportException
{
private static final long serialVersionUID = 8100L;

static { new String("$Id: TransportServiceNotAvailableException.java 42649 2012-06-18 16:26:55Z builder@vendor.example $"); }
/**Constructor.*/	
public TransportServiceNotAvailableException( String msgId, String serviceName )
{ super( msgId, new Object[]{serviceName} ); }
	
} // TransportServiceNotAvailableException

package com.renrevia.infra.trnsp;

/**
 * An exception for when a transport is not logically (configuration) available to 
 * a process. 
 *
 * @see com.renrevia.infra.trnsp.TransportNoTransportsException
 */
public class TransportNotAvailableException 
	extends TransportException
{
private static final long serialVersionUID = 8100L;

static { new String("$Id: TransportNotAvailableException.java 42649 2012-06-18 16:26:55Z builder@vendor.example $"); }
/**Constructor.*/	
public TransportNotAvailableException( Transport t )
{ super( "TRANSPORT_NOT_AVAILABLE", new Object[]{ t.getName() } ); }
	
} // TransportNotAvailableException

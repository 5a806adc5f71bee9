package com.renrevia.infra.trnsp;

/**
 * An exception for when a service isn't found.
 *
 * @see com.renrevia.infra.trnsp.TransportException
 */
public class TransportServiceNotFoundException 
	extends TransportException
{
private static final long serialVersionUID = 8100L;

static { new String("$Id: TransportServiceNotFoundException.java 42649 2012-06-18 16:26:55Z builder@vendor.example $"); }
/**Constructor.*/
public TransportServiceNotFoundException()
{ super( "TRANSPORT_SERVICE_NOT_FOUND" ); }
	

/**Constructor.*/
public TransportServiceNotFoundException( Object[] args )
{ super( "TRANSPORT_SERVICE_NOT_FOUND", args ); }

} // TransportServiceNotFoundException

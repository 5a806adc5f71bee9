package com.renrevia.infra.trnsp;

/**
 * An exception for when a transport type isn't valid.
 */
public class TransportTypeNotFoundException 
	extends TransportException
{
private static final long serialVersionUID = 8100L;

static { new String("$Id: TransportTypeNotFoundException.java 42649 2012-06-18 16:26:55Z builder@vendor.example $"); }
/**Constructor.*/	
public TransportTypeNotFoundException( Class type )
{ super( "TRANSPORT_TYPE_NOT_FOUND", new Object[]{ type } ); }

} // TransportTypeNotFoundException

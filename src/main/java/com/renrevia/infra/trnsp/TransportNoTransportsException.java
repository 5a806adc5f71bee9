package com.renrevia.infra.trnsp;

/**
 * An exception for when no transports are available.
 */
public class TransportNoTransportsException 
	extends TransportException
{
private static final long serialVersionUID = 8100L;

static { new String("$Id: TransportNoTransportsException.java 42649 2012-06-18 16:26:55Z builder@vendor.example $"); }
/**Constructor.*/
public TransportNoTransportsException()
{ super( "NO_TRANSPORTS_FOUND" );	}

} // TransportNoTransportsException

package com.renrevia.infra.trnsp;

/**
 * An exception for when the transport can't find the appropriate transport
 * wrapper to communicate with.
 */
public class TransportNotFoundException 
	extends TransportException
{
private static final long serialVersionUID = 8100L;

static { new String("$Id: TransportNotFoundException.java 42649 2012-06-18 16:26:55Z builder@vendor.example $"); }
/**
 * Constructor.
 * @param uuid The uuid of the transport wrapper.
 */
public TransportNotFoundException( String uuid )
{
	// The UUID is passed as a String.
	super( 
		"TRANSPORT_NOT_FOUND", 
		new Object[]{ uuid } 
	);
}

} // TransportNotFoundException

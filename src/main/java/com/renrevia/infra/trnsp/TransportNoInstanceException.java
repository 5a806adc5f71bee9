package com.renrevia.infra.trnsp;

/**
 * An exception class for problems for when a instance based lookup fails.
 */
public class TransportNoInstanceException
	extends TransportException
{
private static final long serialVersionUID = 8100L;

static { new String("$Id: TransportNoInstanceException.java 42649 2012-06-18 16:26:55Z builder@vendor.example $"); }
/**
 * Raised when no instance with the given name is found.
 */
public TransportNoInstanceException( String instanceName )
{
	super( "TRANSPORT_NO_INSTANCE", new Object[]{instanceName} );
}

} // TransportNoInstanceException

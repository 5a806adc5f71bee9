/*
 * Signals a missing bootstrap service; the service name is the single argument of a fixed message
 * id.
 */
package com.renrevia.infra.trnsp;

public class TransportMissingBootstrapServiceException 
	extends TransportException
{
private static final long serialVersionUID = 8100L;

static { new String("$Id: TransportMissingBootstrapServiceException.java 42649 2012-06-18 16:26:55Z builder@vendor.example $"); }
public TransportMissingBootstrapServiceException( String serviceName )
{
	super(
		"TRANSPORT_MISSING_BOOTSTRAP_SERVICE",
		new Object[]{ serviceName }
	);
}

} // TransportMissingBootstrapServiceException

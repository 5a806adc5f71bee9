package com.renrevia.infra.trnsp;

/**
 * An exception for when no services of an application could be exported.
 */
public class TransportNoServicesExportedException 
	extends TransportException
{
private static final long serialVersionUID = 8100L;

static { new String("$Id: TransportNoServicesExportedException.java 42649 2012-06-18 16:26:55Z builder@vendor.example $"); }
/**
 * Constructor.
 * @param name The application name.
 */
public TransportNoServicesExportedException( String name )
{
	// Raised when an application ends up exporting no services at all.
	super( 
		"TRANSPORT_NO_SERVICE_EXPORT_FAILURE", 
		new Object[]{ name } 
	);
}

} // TransportNoServicesExportedException

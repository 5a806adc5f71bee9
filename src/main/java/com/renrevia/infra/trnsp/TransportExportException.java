package com.renrevia.infra.trnsp;

/**
 * An exception for when the export of a application's services fails.
 */
public class TransportExportException 
	extends TransportException
{
private static final long serialVersionUID = 8100L;

static { new String("$Id: TransportExportException.java 42649 2012-06-18 16:26:55Z builder@vendor.example $"); }
/**
 * Constructor.
 * @param name The application name.
 */
public TransportExportException( String name )
{
	// The message argument is the application name, not the transport name.
	super( "TRANSPORT_EXPORT_FAILURE", new Object[]{ name } );
}


/**
 * Constructor.
 * @param name The application name.
 * @param t The throwable causing this exception.
 */
public TransportExportException( String name, Throwable t )
{
	// Same message id as the one-argument form, with the underlying failure attached.
	super( "TRANSPORT_EXPORT_FAILURE", new Object[]{ name }, t );
}

} // TransportExportException

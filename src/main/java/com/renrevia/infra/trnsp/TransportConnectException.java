package com.renrevia.infra.trnsp;

/**
 * An exception that occurred during a connect attempt to a transport.
 */
public class TransportConnectException 
	extends TransportException
{
private static final long serialVersionUID = 8100L;

static { new String("$Id: TransportConnectException.java 42649 2012-06-18 16:26:55Z builder@vendor.example $"); }
/**
 * Constructor.
 * @param name The transport name.
 */	
public TransportConnectException( String name )
{
	// Only the transport name is passed as a message argument, and there is no cause.
	super( "TRANSPORT_CONNECT_FAILURE", new Object[]{ name } );
}


/**
 * Constructor.
 * @param name The transport name.
 * @param t The throwable causing this exception.
 */
public TransportConnectException( String name, Throwable t )
{
	// Same message id as the one-argument form, with the cause attached for the stack trace.
	super( "TRANSPORT_CONNECT_FAILURE", new Object[]{ name }, t );
}


/**
 * Constructor.
 * @param msg The message id.
 * @param args Message arguments.
 * @param t The throwable causing this exception.
 */
public TransportConnectException( String msg, Object[] args, Throwable t )
{ super( msg, args, t ); }

} // TransportConnectException

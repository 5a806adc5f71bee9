package com.renrevia.infra.trnsp;

/**
 * An exception for when the transport can't find a particular application.
 */
public class TransportNoApplicationException
	extends TransportException
{
private static final long serialVersionUID = 8100L;

static { new String("$Id: TransportNoApplicationException.java 42649 2012-06-18 16:26:55Z builder@vendor.example $"); }
/**
 * Constructor for when there is no default application.
 */
public TransportNoApplicationException()
{
	// Used when no default application exists, so the message has no arguments.
	super(
		"TRANSPORT_NO_DEFAULT_APPLICATION"
	);
}


/**
 * Constructor.
 * @param appName The name of the application.
 */
public TransportNoApplicationException( String appName )
{
	// The plain application lookup failure, keyed by name only.
	super(
		"TRANSPORT_NO_APPLICATION", 
		new Object[]{ appName } 
	);
}


/**
 * Constructor.
 * @param appName The name of the application.
 * @param t The throwable causing this exception.
 */	
public TransportNoApplicationException( String appName, Throwable t )
{
	super( 
		"TRANSPORT_NO_APPLICATION_CAUSE", 
		new Object[]{ appName }, t 
	);
}


/**
 * Constructor.
 * @param instanceName The name of the instance.
 * @param appName The name of the application.
 */
public TransportNoApplicationException( String instanceName, String appName )
{
	// The two-string form is instance then application, not application then cause. Don't mix this
	// up with the (String, Throwable) form.
	super( 
		"TRANSPORT_NO_REMOTE_APPLICATION_INSTANCE", 
		new Object[]{ instanceName, appName } 
	);
}


/**
 * Constructor.
 * @param instanceName The name of the instance.
 * @param appName The name of the application.
 * @param t The throwable causing this exception.
 */
public TransportNoApplicationException( String instanceName, String appName, Throwable t )
{
	super( 
		"TRANSPORT_NO_REMOTE_APPLICATION_INSTANCE_CAUSE", 
		new Object[]{ instanceName, appName }, t 
	);
}


/**
 * Constructor.
 * @param appName The name of the application.
 * @param appRevision The revision of the application.
 */
public TransportNoApplicationException( String appName, int appRevision )
{
	// The revision is boxed so it can go into the argument array.
	super( 
		"TRANSPORT_NO_APPLICATION_WITH_REVISION", 
		new Object[]{ appName, new Integer( appRevision )  }
	);
}

} // TransportNoApplicationException

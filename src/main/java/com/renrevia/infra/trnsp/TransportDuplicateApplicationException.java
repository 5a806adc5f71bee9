package com.renrevia.infra.trnsp;

/**
 * An exception for when an application with the same name and revision is already present.
 */
public class TransportDuplicateApplicationException 
	extends TransportException
{
private static final long serialVersionUID = 8100L;

static { new String("$Id: TransportDuplicateApplicationException.java 42649 2012-06-18 16:26:55Z builder@vendor.example $"); }
/**
 * Constructor.
 * @param appName The application name.
 * @param appRevision The application revision.
 */
public TransportDuplicateApplicationException( String appName, Integer appRevision )
{
	// The name and revision together identify the duplicate. The revision is boxed and may be
	// null.
	super( 
		"TRANSPORT_DUPLICATE_APPLICATION", 
		new Object[]{ appName, appRevision } 
	);
}

} // TransportDuplicateApplicationException

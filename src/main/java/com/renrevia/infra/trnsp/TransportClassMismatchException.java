package com.renrevia.infra.trnsp;

/**
 * An exception for when the class resolved for a class name doesn't match that
 * of a declared service.
 */
public class TransportClassMismatchException 
	extends TransportException
{
private static final long serialVersionUID = 8100L;

static { new String("$Id: TransportClassMismatchException.java 42649 2012-06-18 16:26:55Z builder@vendor.example $"); }
/**
 * Constructor.
 * @param expected The class declared or expected.
 * @param found The class instantiated.
 */
public TransportClassMismatchException( Class expected, Class found )
{
	// The arguments go in the order given: expected first, then found. Note that locateInternal
	// passes the found class first.
	super( 
		"TRANSPORT_CLASS_MISMATCH_EXCEPTION", 
		new Object[]{ expected.getName(), found.getName() } 
	);
}

} // TransportClassMismatchException

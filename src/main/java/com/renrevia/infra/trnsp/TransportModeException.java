package com.renrevia.infra.trnsp;

/**
 *
 * An exception class for transport mode problems.
 */
public class TransportModeException 
	extends TransportException
{
private static final long serialVersionUID = 8100L;

static { new String("$Id: TransportModeException.java 42649 2012-06-18 16:26:55Z builder@vendor.example $"); }
/**Constructor.*/	
public TransportModeException( String msg, String arg )
{ super( msg, new Object[]{arg} ); }
 
} // TransportModeException

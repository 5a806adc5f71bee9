/*
 * Signals that a named synch group is absent; the group name is the single argument of a fixed
 * message id.
 */
package com.renrevia.infra.trnsp;

public class TransportNoSynchGroupException
	extends TransportException
{
private static final long serialVersionUID = 8100L;

static { new String("$Id: TransportNoSynchGroupException.java 42649 2012-06-18 16:26:55Z builder@vendor.example $"); }
	public TransportNoSynchGroupException( String synchGroupName )
	{
		super( 
			"TRANSPORT_NO_SYNCH_GROUP", 
			new Object[]{ synchGroupName } 
		);
	}

} // TransportNoSynchGroupException

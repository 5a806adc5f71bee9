package com.renrevia.infra.trnsp;

import com.renrevia.infra.RenreviaException;

/**
 * A base class exception for transport problems.
 *
 */
public class TransportException 
	extends RenreviaException 
{
/**
 * All transport exceptions share this serial version, so serialized forms stay compatible across
 * the hierarchy.
 */
private static final long serialVersionUID = 8100L;

static { new String("$Id: TransportException.java 42649 2012-06-18 16:26:55Z builder@vendor.example $"); }

/**
 * Constructor.
 * @param id The exception message id.
 * @param args Arguments to the message id.
 * @param t The nested exception.
 */
public TransportException( String id, Object[] args, Throwable t )
{ super( id, args, t ); }


/**
 * Constructor.
 * @param id The exception message id.
 * @param args Arguments to the message id.
 */	
public TransportException( String id, Object[] args )
{ super( id, args ); }


/**
 * Constructor.
 * @param id The exception message id.
 * @param t The nested exception.
 */
public TransportException( String id, Throwable t )
{ super( id, t ); }


/**
 * Constructor.
 * @param t The nested exception.
 */
public TransportException( Throwable t )
{ super( t ); }


/**
 * Constructor.
 * @param id The exception message id.
 */
public TransportException( String id )
{ super( id );	}

} // TransportException

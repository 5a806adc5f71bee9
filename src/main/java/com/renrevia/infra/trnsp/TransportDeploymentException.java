/*
 * Signals a deployment failure, either with a fixed message id or with a caller-chosen id whose
 * single argument is the application.
 */
package com.renrevia.infra.trnsp;

import com.renrevia.infra.Application;

public class TransportDeploymentException 
	extends TransportException
{
private static final long serialVersionUID = 8100L;

static { new String("$Id: TransportDeploymentException.java 42649 2012-06-18 16:26:55Z builder@vendor.example $"); }
/**protected ctor*/
protected TransportDeploymentException()
{
	super( "TRANSPORT_DEPLOYMENT_EXCEPTION" );
}

/**public ctor*/
public TransportDeploymentException( String msg, Application app )
{
	// The Application object itself is the message argument.
	super( msg, new Object[]{app} );
}

} // TransportDeploymentException

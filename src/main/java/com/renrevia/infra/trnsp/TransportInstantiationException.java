/*
 * Reports that a named service could not be created, carrying the service name plus its
 * implementation class, config key and manager class as message arguments, optionally with a
 * cause.
 */
package com.renrevia.infra.trnsp;

/**
 * An exception for when a service can't instantiate itself.
 */
public class TransportInstantiationException 
	extends TransportException
{
private static final long serialVersionUID = 8100L;

static { new String("$Id: TransportInstantiationException.java 42649 2012-06-18 16:26:55Z builder@vendor.example $"); }
/**Constructor.*/	
public TransportInstantiationException()
{ super("TRANSPORT_INSTANTIATION_EXCEPTION"); }


/**Constructor.*/	
public TransportInstantiationException( String name, ContextService service )
{
	// Argument order is name, impl, key, managerClass, and the other descriptor-based constructors
	// keep it, so one message id always sees the same four arguments.
	super(
		"TRANSPORT_INSTANTIATION_EXCEPTION",
		new Object[]{
			name, service.impl, service.key,
			service.managerClass
		}
	);
}


/**Constructor.*/	
public TransportInstantiationException( String name, ContextService service, Throwable t )
{ 
	super(
		"TRANSPORT_INSTANTIATION_EXCEPTION",
		new Object[]{
			name, service.impl, service.key,
			service.managerClass
		},
		t
	);
}


/**Constructor.*/	
public TransportInstantiationException( String name, Service service )
{ 
	// Takes the same four fields from a plain Service descriptor.
	super(
		"TRANSPORT_INSTANTIATION_EXCEPTION",
		new Object[]{
			name, service.impl, service.key,
			service.managerClass
		}
	);
}

} // TransportInstantiationException

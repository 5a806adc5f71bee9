package com.renrevia.infra.trnsp;

/**
 * 
 * An exception that indicates a problem has occurred where two or more resources have
 * identical export identifiers for a specific application instance.
 */
public class DuplicateExportedTransportException extends TransportException {

	private static final long serialVersionUID = 8100L;
	static 
	{
		new String( "$Id: DuplicateExportedTransportException.java 42649 2012-06-18 16:26:55Z build.owner@vcs.example $" );
	}

	public DuplicateExportedTransportException( String name, Class type ) {
		// The name and type become the arguments of the DUPLICATE_EXPORTED_TRANSPORT message.
		super( "DUPLICATE_EXPORTED_TRANSPORT", new Object[] { name, type } );
	}
}

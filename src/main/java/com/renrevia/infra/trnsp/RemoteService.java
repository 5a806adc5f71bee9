package com.renrevia.infra.trnsp;

/**
 * 
 * A holder that is used in only the context of a remote transport.  It
 * holds the transport instance and the name of the remote service.
 */
public class RemoteService extends ContextService
{
	static {
		new String
			( "$Id: RemoteService.java 42649 2012-06-18 16:26:55Z build.owner@vcs.example $" );
	}

	/**
	 * Sets only transport and name; key, impl and manager class stay null, which is why toString
	 * is overridden.
	 */
	public RemoteService( Transport transport, String name ) {
		this.transport = transport;
		this.name = name;
	}

	public String toString( ) {
		return
			"RemoteService( "
				+ "transport=" + transport.getName( )
				+ ",name=" + name
				+ ")";
	}
}

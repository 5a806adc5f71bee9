package com.renrevia.infra.trnsp;

/**
 * This extension of <code>Service</code> acts the same way as its parent,
 * and additionally records whether the context application should be used.
 */
public class BootstrapService extends Service
{
	static {
		new String 
			( "$Id: BootstrapService.java 42649 2012-06-18 16:26:55Z build.owner@vcs.example $" );
	}

	/**
	 * Stays false unless the configuration sets useContextApp.
	 */
	private boolean useContextApp = false;

	public BootstrapService(
		Class impl,
       	String key,
       	String name,
		Class managerClass,
       	int residentSessionMode,
       	int shutdownOrder )
	{
		super( impl, key, name, managerClass, residentSessionMode, shutdownOrder );
	}

	void setUseContextApp( boolean flag ) {
		useContextApp = flag;
	}

	public boolean shouldUseContextApp( ) {
		return useContextApp;
	}

	public String toString( )
	{
		return
			"BootstrapService( "
				+ "name=" + name
				+ ",key=" + key
				+ ",impl=" + impl.getName( )
				+ ",rsm=" + rsm
				+ ",sdo=" + shutdownOrder
				+ ",manager=" + managerClass
				+ ",usa=" + useContextApp
				+ ")";
	}
}

/*
 * Builds BootstrapService objects from a configuration map: createService returns the bootstrap
 * subclass, and get casts the parent's result to it, then applies the optional useContextApp
 * entry.
 */
package com.renrevia.infra.trnsp;

import com.renrevia.config.ConfigControllerException;

import java.util.Map;

public class BootstrapServiceController extends ServiceController
{
	static {
		new String 
			( "$Id: BootstrapServiceController.java 42649 2012-06-18 16:26:55Z build.owner@vcs.example $" );
	}

	public Object get( String name, Object o )
		throws ConfigControllerException
	{
		BootstrapService
			rc = (BootstrapService)super.get( name, o );
		Map m = (Map)o;
		Boolean tmp = (Boolean)m.get( "useContextApp" );
		// Without that entry the flag keeps its default of false.
		if (tmp != null)
			rc.setUseContextApp( tmp.booleanValue( ) );
		return rc;
	}

	protected Service createService(
		Class impl, String keyName, String name,
		Class managerClass, int rsm, int sdo )
	{
		return new BootstrapService
			( impl, keyName, name,
				managerClass, rsm, sdo );
	}
}

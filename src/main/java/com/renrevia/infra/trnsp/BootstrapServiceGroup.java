package com.renrevia.infra.trnsp;

import com.renrevia.config.Config;
import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.BootstrapApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A collection of a known set of bootstrap services.  
 * Retrieves those services from the configuration 
 * of a single application instance.
 * <p>
 * A service is returned if its key exists in the configuration
 * (keys beginning with a dot are prefixed with the given configuration
 * prefix), or, when it has no key, if it declares a manager class.
 */
public class BootstrapServiceGroup
{
	static {
		new String 
			( "$Id: BootstrapServiceGroup.java 42649 2012-06-18 16:26:55Z build.owner@vcs.example $" );
	}

	/**
	 * Each name in serviceNames is looked up as an element of this keyed list.
	 */
	private static final Key serviceKey = new Key( "bootstrapService[]" );
	/**
	 * Fixed, unmodifiable order in which bootstrap services are looked up.
	 */
	private static final List serviceNames;
	static {
		ArrayList l = new ArrayList( );
		l.add( "logStore" );
		l.add( "configService" );
		l.add( "gateway" );
		l.add( "revisionStore" );
		l.add( "scheduler" );
		l.add( "dictionaryStore" );
		l.add( "versionControl" );
		l.add( "reposFileTransfer" );
		l.add( "stringDataStore" );
		l.add( "navigationStore" );
		l.add( "userDataTransfer" );
		serviceNames = Collections.unmodifiableList( l );
	}

	public static Set getServices( BootstrapApplication app, String configPrefix ) 
		throws ConfigException
	{
		// A HashSet, so the order of serviceNames is not kept in the result.
		Set rc = new HashSet( );
		Config config = app.config( );

		Iterator it = serviceNames.iterator( );
		while (it.hasNext( )) {
			String name = (String)it.next( );
			Service svc = (Service)config.get( serviceKey, name );
			if (svc != null) {
				Key test = null;
				if (svc.key != null) {
					// A relative key such as ".store" with prefix "app" is tested as "app.store";
					// with a null prefix the key is used as is.
					if (configPrefix != null && svc.key.toString( ).startsWith( "." ))
						test = new Key( configPrefix + svc.key.toString( ) );
					else
						test = new Key( svc.key.toString( ) );
					if (config.exists( test ))
						rc.add( svc );
				}
				else if (svc.managerClass != null)
					rc.add( svc );
			}
		}

		return rc;
	}
}

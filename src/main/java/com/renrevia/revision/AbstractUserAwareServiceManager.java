/*
 * Makes the service manager cache instances per user login whenever the execution mode allows
 * USE_USER_DICTIONARY, and adds the per-user map to the debug dump.
 */
package com.renrevia.revision;

import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.ExecutionOperation;

public abstract class AbstractUserAwareServiceManager 
	extends AbstractServiceManager
	implements com.renrevia.log.ILogConstants {

	private static final String revision =
		new String("$Id: AbstractUserAwareServiceManager.java 42649 2012-06-18 16:26:55Z builder@corp.example $") ;

	@Override
	protected boolean useUserDirectory( ExecutionMode mode )
		{
		// When true, the inherited getInstance keys instances by login id in userMap and builds
		// them with the four-argument newInstance.
		return mode.isOperationAllowed( ExecutionOperation.USE_USER_DICTIONARY );
		}
	
	public void dump()
		{
		super.dump();
		dumpMap( "userMap", this.userMap );
		}
	
	
	}

package com.renrevia.infra.trnsp;

/**
 * 
 * A <code>DeployHandler</code> that has a name, which the auto-deployer
 * shows in its output instead of the class name.
 */
public interface NamedDeployHandler extends DeployHandler
{
	/**
	 * Returns the name of this handler.
	 */
	public String getName( );
}

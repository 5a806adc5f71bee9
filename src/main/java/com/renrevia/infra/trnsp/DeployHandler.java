package com.renrevia.infra.trnsp;

/**
 * 
 * An interface that is called by the auto-deployer servlet to deploy
 * the back-end environment.  This interface is <i>fire and forget</i>.
 * Please refer to the <code>AutoDeployServlet</code> for more information.
 */
public interface DeployHandler
{
	/**
	 * Executes the deployment.
	 */
	public void deploy( );
}

/*
 * Runs a one-shot deployment on its own thread: it sleeps sleepTime milliseconds, then calls the
 * DeployHandler if one was set, or else Instance.getInstance(). AutoDeployServlet sets the handler
 * before starting the thread.
 */
package com.renrevia.infra.trnsp;

import com.renrevia.infra.Instance;

class DeployerThread implements Runnable
{
	int sleepTime = 5000;
	DeployHandler handler = null;

	public DeployerThread( )
	{
	}

	public DeployerThread( int sleepTime )
	{
		this.sleepTime = sleepTime;
	}

	void setHandler( DeployHandler handler )
	{
		this.handler = handler;
	}

	public void run( )
	{
		// Integer division prints whole seconds, so 1500 ms shows as 1 and 500 ms as 0.
		System.out.println( "AutoDeployer: before sleeping " + (sleepTime / 1000) + " seconds..." );
		try {
			// An interrupted sleep is only printed, and deployment then goes ahead early.
			Thread.sleep( sleepTime );
		}
		catch (Exception ex) {
			ex.printStackTrace( );
		}

		if (handler == null) {
			System.out.println( "AutoDeployer: before calling Instance.getInstance( )" );

			// Without a handler, deploying means creating the instance
			Instance.getInstance( );

			System.out.println( "AutoDeployer: after calling Instance.getInstance( )" );
		}
		else {
			if (handler instanceof NamedDeployHandler) {
				String handlerName = ((NamedDeployHandler)handler).getName( );
				System.out.println( "AutoDeployer: before calling deployHandler " + handlerName );
			}
			else
				System.out.println( "AutoDeployer: before calling deployHandler " + handler.getClass( ).getName( ) );
			handler.deploy( );
			System.out.println( "AutoDeployer: after calling deployHandler" );
		}
	}

	public int getSleepTime( ) {
		return sleepTime;
	}
}

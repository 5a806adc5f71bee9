package com.renrevia.infra.trnsp;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An automatic bootstrap deployment servlet.  To use this functionality, one can either
 * just add this servlet to the <code>web.xml</code> file (specified as part of your 
 * J2EE deployment archive) or create an extension of this class and reference it instead.
 * This servlet has a <code>sleepTime</code> init parameter that can be used to set the
 * initial time it sleeps as well as a <code>deployHandler</code> init parameter to
 * deploy/start things in the back-end.
 */
public class AutoDeployServlet extends HttpServlet 
{
	private static final long serialVersionUID = 8100L;
	static
	{
		new String( "$Id: AutoDeployServlet.java 42649 2012-06-18 16:26:55Z build.owner@vcs.example $" );
	}

	public void init( ServletConfig config )
		throws ServletException
	{
		super.init( config );

		try {
			DeployerThread dt = null;
			// A sleepTime that is missing or does not parse leaves dt null, so the default
			// constructor's 5000 ms applies.
			String sleepTimeString = config.getInitParameter( "sleepTime" );
			if (sleepTimeString != null) {
				try {
					int sleepTime = Integer.parseInt( sleepTimeString );
			
					dt = new DeployerThread( sleepTime );
				}
				catch (Exception ex) {
					log( "Bad init parameter \"sleepTime\" of \"" + sleepTimeString + "\" found!" );
				}
			}
	
			if (dt == null)
			{
				// Default of five seconds; it can be changed in web.xml
				dt = new DeployerThread( );
			}

			String deployHandlerString = config.getInitParameter( "deployHandler" );
			if (deployHandlerString != null) {
				deployHandlerString = deployHandlerString.trim( );
				if (deployHandlerString.length( ) > 0) {
					// The handler class needs a public no-argument constructor and must implement
					// DeployHandler, or the cast fails.
					Class handlerClass = Class.forName( deployHandlerString );
					DeployHandler handler =
						(DeployHandler)handlerClass.newInstance( );
					if (handler != null)
						dt.setHandler( handler );
				}
			}

			// Deployment runs on its own thread so init returns without waiting for the sleep or
			// the deploy.
			Thread t = new Thread( dt, "DeployerThread" );
			log( "starting deployer thread with sleepTime = " + dt.getSleepTime( ) );
			t.start( );
		}
		catch (Exception ex) {
			ex.printStackTrace( );
		}
	}

	/**
	 * Every request gets 204 No Content; the servlet exists only for its init side effect.
	 */
	public void service( HttpServletRequest req, HttpServletResponse res )
		throws ServletException, IOException
	{
		log( "service called" );
		res.setStatus( HttpServletResponse.SC_NO_CONTENT );
	}
}

/*
 * Requests the response of an already configured HTTP connection on its own thread, logging an
 * event once the stream opens or a fatal event on I/O failure.
 */
package com.renrevia.content.siebel;

import com.renrevia.infra.Execution;
import com.renrevia.log.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

public class ConnectionIO extends Thread implements ILogConstants {
	private static final String __ident = "$Revision: 1.8 $";
	
	private HttpURLConnection httpUrl = null;
	
	public ConnectionIO(HttpURLConnection httpUrl){
		this.httpUrl = httpUrl;
	}
	
	public void run(){
		
		Log log = Execution.context().log();
		try
	    {
	      // getInputStream sends the request and blocks until the server responds.
	      this.httpUrl.getInputStream();
	      log.event(4, "FINISHING_SIEBEL_PROCESS", new Object[] {"The siebel is generating finish xml file!"});
	    }
	    catch (IOException ex)
	    {
	      Execution.context().log().event(LOG_FATAL, "ACTION_FAILED", ex);
	    }
		
	   }
	
	
}

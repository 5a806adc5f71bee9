package com.renrevia.content.siebel;

import com.renrevia.infra.Execution;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Retries opening the input stream of a Siebel connection until it succeeds
 * or the retry count is exceeded.
 */
public class TimedConnection implements ILogConstants, IConfigConstants{
	
	private static final int POLL_DELAY = 1000;
	static { new String("$Id: TimedConnection.java 42649 2012-06-18 16:26:55Z dev@vendor.example $"); }
	
	/**
	 * Calls getInputStream up to retryCount + 1 times, each retry on a new connection to the same
	 * URL, sleeping retrySleep ms between failed tries. With retryCount 3 and retrySleep 500 it tries four times and sleeps three times.
	 */
	public static InputStream getConnIO( HttpURLConnection c, long retrySleep, int retryCount) throws InterruptedIOException, IOException
	{
		int count = 0;
		ConnStatus cs;
	    InputStream is = null;
	    // read before the first try, as a connection gives its request headers only until it connects
	    Map props = c.getRequestProperties();
		cs = new ConnStatus(c);
		while (true) {
		    cs.run();
		    if (cs.isConnected()) {			
				is = cs.getStream();
				break;
		    }
		    else{ // Wait a bit, increase count
				try {
					// The count is raised before the check, so the try that pushes it past
					// retryCount throws instead of sleeping again.
					if(++count > retryCount){
						Execution.context().log().event(
				    			 LOG_EVENT,
				    			 "SIEBEL_CRAWLER_RETRY_DEADLINE",
				    			 new Long(retrySleep),
				    			 new Integer(count),
				    			 new Date());
						// The reported time is retrySleep * retryCount, the total sleep; time
						// spent inside the failed connect calls is not counted.
						throw new InterruptedIOException("Meet Deadline. Could not connect for " + retrySleep*retryCount + " milliseconds");
				    } 
					Execution.context().log().event(
			    			 LOG_EVENT,
			    			 "SIEBEL_CRAWLER_RETRY_SLEEP",
			    			 new Long(retrySleep),
			    			 new Integer(count),
			    			 new Date());
				    // A connection that failed rethrows that failure on every later call, so the
				    // next try opens a new one with the same method, timeouts and headers.
				    HttpURLConnection retry = (HttpURLConnection) c.getURL().openConnection();
				    retry.setRequestMethod(c.getRequestMethod());
				    retry.setConnectTimeout(c.getConnectTimeout());
				    retry.setReadTimeout(c.getReadTimeout());
				    for (Iterator it = props.entrySet().iterator(); it.hasNext();) {
				    	Map.Entry e = (Map.Entry) it.next();
				    	for (Iterator v = ((List) e.getValue()).iterator(); v.hasNext();)
				    		retry.addRequestProperty((String) e.getKey(), (String) v.next());
				    }
				    cs = new ConnStatus(retry);
				    // An interrupt during the sleep is caught and ignored, so the loop goes on to
				    // the next try.
				    Thread.sleep(retrySleep);
				}
				catch (InterruptedException ie) {
				}
		    }
		}
		return is;
	}

	/**
	 * Keeps the result of one getInputStream call; a failure leaves the stream null and stores the
	 * IOException.
	 */
	static class ConnStatus 
	{
		private HttpURLConnection httpUrl = null;
	    private IOException ioexception = null;
	    private URLConnection uc = null;
	    private InputStream is = null;

	    public ConnStatus( HttpURLConnection httpUrl ) {
	    	this.httpUrl = httpUrl; 
	    }

	    public void run() {
	    	try {
	    		is = httpUrl.getInputStream();
	    	}
	    	catch (IOException ioe) {
	    		// A later success does not clear the stored exception, so isError can be true
	    		// while isConnected is also true.
	    		ioexception = ioe;
	    	}
	    }

	    public boolean isConnected() {
	    	if (is == null) {
	    		return false;
	    	} else { 
	    		return true; 
	    	}
	    }

	    public boolean isError() {
	    	if (ioexception == null) { 
	    		return false; 
	    	} else { 
	    		return true; 
	    	}
	    }

	    public InputStream getStream() { 
	    	return is; 
	    }

	    public IOException getException() { 
	    	return ioexception; 
	    }
	}
	
	public static void main( String[] args){
		
	}
	
}

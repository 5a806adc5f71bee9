/*
 * Builds a RequestQueueManager from a configuration Map. It reads a required default queue and a
 * required list of request-name/queue pairs, checks each pair, and passes the resulting
 * request-type map to the manager's constructor. Any failure, including a ClassCastException from
 * a wrongly typed entry, comes out as a ConfigControllerException.
 */
package com.renrevia.infra.gateway;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RequestQueueManagerController implements Controller, ILogConstants, IConfigConstants
{
	/**
	 * The value must be a Map whose "defaultQueue" is a RequestQueue and whose "requestQueueMap"
	 * is a List of Maps, each with a String "request" and a RequestQueue "queue".
	 */
	public Object get(Object value)
		throws ConfigControllerException
	{
		RequestQueueManager rc = null;
		
		try
		{
			if (value == null)
				throw new IncompleteConfigurationException("NULL_VALUE");
	
			Map values = (Map)value;
		
			RequestQueue defaultQueue = null;
			List requestMap = null;
			
			defaultQueue = (RequestQueue)values.get("defaultQueue");
			requestMap = (List)values.get("requestQueueMap");
				
			if (defaultQueue == null)
				throw new IncompleteConfigurationException("NO_DEFAULT_QUEUE");
				
			if (requestMap == null)
				throw new IncompleteConfigurationException("NO_REQUEST_QUEUE_MAP");
				
			// build the request name to request queue map
			HashMap request2QueueMap = new HashMap();
			if (requestMap != null)
			{
				Iterator it = requestMap.iterator();
				while (it.hasNext())
				{
					Map m = (Map)it.next();
					
					String requestName = (String)m.get("request");
					RequestQueue requestQueue = (RequestQueue)m.get("queue");
					
					if (requestName == null)
						throw new IncompleteConfigurationException("NO_REQUEST_NAME");
					if (requestQueue == null)
						throw new IncompleteConfigurationException("NO_REQUEST_QUEUE");
						
					// A request name that repeats replaces the earlier entry, so the last pair in
					// the list wins.
					request2QueueMap.put(requestName, requestQueue);
				}
			}
			
			// create the manager instance
			rc = new RequestQueueManager(defaultQueue, request2QueueMap);
		}
		catch (Exception ex)
		{
			// The thrown exception carries both the original value and the cause, whether that
			// cause is an IncompleteConfigurationException or a cast failure.
			throw new ConfigControllerException(value, ex);
		}
		
		return rc;
	}

	static
	{
		final String rcsid = "$Id: RequestQueueManagerController.java 42649 2012-06-18 16:26:55Z dev.user@corp.example $";
	}
}

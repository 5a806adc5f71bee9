package com.renrevia.infra.gateway;

import com.renrevia.request.Request;
import com.renrevia.request.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Sends each request to a queue chosen by its type, and lets callers wait until every queue is
 * drained.
 */
public class RequestQueueManager implements ILogConstants
{
	/**
	 * Create a RequestQueueManager instance using the specified <tt>defaultQueue</tt> 
	 * to handle any Request not defined in the <tt>request2QueueMap</tt>.
	 * @param defaultQueue the RequestQueue to use for all Requests not defined in <tt>request2QueueMap</tt>.  
	 * Must not be null.
	 * @param request2QueueMap map containing request type names as keys and RequestQueues as the values.  
	 * This map may be changed by this class.
	 */
	public RequestQueueManager(RequestQueue defaultQueue, Map request2QueueMap)
	{
		this.defaultQueue = defaultQueue;
		this.request2QueueMap = request2QueueMap;
		
		// ensure that the defaultQueue is also in the request2QueueMap
		this.request2QueueMap.put(null, defaultQueue);
		
		// build the name to queue map
		this.name2QueueMap = new HashMap();
		Iterator it = request2QueueMap.values().iterator();
		while (it.hasNext())
		{
			RequestQueue rq = (RequestQueue)it.next();
			// When several request types share one queue, its name is stored only once; the first
			// queue found with a given name is kept.
			if (! this.name2QueueMap.containsKey(rq.getName()))
			{
				this.name2QueueMap.put(rq.getName(), rq);
			}
		}
	}
	
	public void setStatistics(GatewayStatistics stats)
	{
		this.stats = stats;
		
		// update the associated RequestQueues
		Iterator it = request2QueueMap.values().iterator();
		while (it.hasNext())
		{
			RequestQueue queue = (RequestQueue)it.next();
			queue.setStatistics(stats);
		}
	}

	/**
	 * Execute the request by queuing it into the appropriate <tt>RequestQueue</tt>.
	 * @param request
	 * @return the result of the execution
	 * @throws GatewayException
	 */
	public Response execute(Request request)
		throws GatewayException
	{
		return execute(request, null);
	}

	/**
	 * Execute the request by queuing it into the appropriate <tt>RequestQueue</tt>.
	 * @param request
	 * @return the result of the execution
	 * @throws GatewayException
	 */
	public Response execute(Request request, String xmlSession)
		throws GatewayException
	{
		Response rc = null;

		// get the queue based on the request type.  Default is to use defaultQueue.
		RequestQueue queue = (RequestQueue)request2QueueMap.get(request.getType());
		if (queue == null)
			queue = defaultQueue;		

		request.getLoginValues();

		// add the request to the queue
		try
		{
			rc = queue.execute(request, xmlSession);
		}
		finally
		{
			// Wakes every thread in waitForEmptyQueues so each checks again, whether the request
			// succeeded or failed.
			synchronized(this)
			{
				// notify if someone is waiting for us
				notifyAll();
			}
		}
		
		return rc;
	}
	
	/**
	 * Wait indefinitely for empty request queues and idle Request Consumers. 
	 * Return <tt> true</tt> if the queues are empty before the timeout expires.
	 */
	public boolean waitForEmptyQueues()
	{
		// With Long.MAX_VALUE the remaining time never drops to zero in practice, so this only
		// returns once the queues are empty.
		return waitForEmptyQueues(Long.MAX_VALUE);
	}


	/**
	 * Wait for <tt>maxWaitInMS </tt> milliseconds for empty request queues and idle Request Consumers. 
	 * Return <tt> true</tt> if the queues are empty before the timeout expires.
	 */
	public boolean waitForEmptyQueues(long maxWaitInMS)
	{
		boolean rc = true;
		
		long startTime = System.currentTimeMillis();
		synchronized (this)
		{
			while (true)
			{
				// are all queues empty
				boolean empty = true;
				// A queue that appears under several types is checked more than once, which does
				// not change the result.
				Iterator it = request2QueueMap.values().iterator();
				while (it.hasNext())
				{
					RequestQueue q = (RequestQueue)it.next();
					if (q.queueLength() > 0)
					{
						empty = false;
						break;
					}
					else if (! q.isIdle())
					{
						empty = false;
						break;
					}
				}
				
				if (empty)
				{
					break;
				}
	
				// not empty so wait on the lock and re-check
				long waitTime = maxWaitInMS - (System.currentTimeMillis() - startTime);
				if (waitTime <= 0)
				{
					rc = false;
					break;
				}
				
				try
				{
					wait(waitTime);
				}
				catch (InterruptedException ex)
				{
				}
			}
		}

		return rc;
	}

	/**
	 * Returns a list of queue names.  
	 * The queue names are obtained from the request queues that have, at one point in time, been registered 
	 * with this RequestQueueManager.
	 * @return a list of the currently registered queues
	 */
	public List getQueueNames()
	{
		ArrayList rc = new ArrayList(name2QueueMap.size());
		rc.addAll(name2QueueMap.keySet());
		Collections.sort(rc);
		return rc;
	}
	
	/**
	 * @param queueName name of the queue to get information about
	 * @param getActiveRequests true if the active request information should be obtained
	 * @param getQueuedRequests true if the queued request information should be obtained
	 * @param requestAttributes an array of attribute names (from Request object) to 
	 * include in the information.
	 * @return the RequestQueueInfo for the specified queueName.  Returns null if queueName is not registered.
	 */
	public  RequestQueueInfo getRequestQueueInfo(String queueName, boolean getActiveRequests, boolean getQueuedRequests, String[] requestAttributes)
	{
		RequestQueueInfo rc = null;
		RequestQueue queue = (RequestQueue)name2QueueMap.get(queueName);
		if (queue != null)
		{
			rc = queue.getRequestQueueInfo(getActiveRequests, getQueuedRequests, requestAttributes);
		}
		
		return rc;
	}
	

	public void setRequestQueueMonitor(RequestQueueMonitor requestQueueMonitor)
	{
		this.requestQueueMonitor = requestQueueMonitor;
		
		// update the associated RequestQueues
		Iterator it = request2QueueMap.values().iterator();
		while (it.hasNext())
		{
			RequestQueue queue = (RequestQueue)it.next();
			queue.setMonitor(requestQueueMonitor);
		}
	}
	
	
	protected RequestQueueManager() {}
	protected Map request2QueueMap = null;
	protected Map name2QueueMap = null;
	protected RequestQueue defaultQueue = null;
	protected GatewayStatistics stats = null;
	private RequestQueueMonitor requestQueueMonitor = null;
	
	static
	{
		final String rcsid = "$Id: RequestQueueManager.java 42649 2012-06-18 16:26:55Z dev.user@corp.example $";
	}

}

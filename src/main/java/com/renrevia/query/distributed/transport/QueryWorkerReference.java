/*
 * Wraps a query worker together with its application UUID and registration id. It tracks
 * consecutive failures through a synchronized counter and caches a display name taken from the
 * worker's toString. The state value is a plain settable long with no synchronization.
 */
package com.renrevia.query.distributed.transport;

import com.renrevia.query.QueryWorker;

public class QueryWorkerReference
{
   static
   {
      new String("$Id: QueryWorkerReference.java 42649 2012-06-18 16:26:55Z maintainer@company.example $"); //$NON-NLS-1$
   }

	protected QueryWorker queryWorker;
	protected int failureCount;
	protected String name;
	protected int id;
	protected String applicationUUID;
	protected long state;


	public QueryWorkerReference(QueryWorker queryWorker,String applicationUUID,int id)
	{
		this.queryWorker = queryWorker;
		failureCount = 0;
		this.id = id;
		this.applicationUUID = applicationUUID;
	}


	public QueryWorker getQueryWorker()
	{
		// Caches the name before the worker is handed out.
		getName();
		return queryWorker;
	}


	public int getId()
	{
		return id;
	}


	public synchronized int getFailureCount()
	{
		return failureCount;
	}


	public synchronized int incrementFailureCount()
	{
		return ++failureCount;
	}


	public synchronized void resetFailureCount()
	{
		failureCount = 0;
	}


	public synchronized String getName()
	{
		if (name==null)
		{
			try
			{
				// Computed once; if toString throws, the error text is cached as the name.
				name = queryWorker.toString();
			}
			catch (Exception ex)
			{
				name = "Error: " + ex.toString();
			}
		}
		return name;
	}


	public String getApplicationUUID()
	{
		return applicationUUID;
	}


	public long getState()
	{
		return state;
	}


	public void setState(long state)
	{
		this.state = state;
	}

}

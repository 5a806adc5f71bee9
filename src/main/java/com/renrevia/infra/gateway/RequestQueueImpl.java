package com.renrevia.infra.gateway;

import com.renrevia.content.CollectionDomainListHelper;
import com.renrevia.dictionary.DictionaryException;
import com.renrevia.dictionary.ontology.OntologyException;
import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.Instance;
import com.renrevia.infra.InstanceRole;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.log.LogWriter;
import com.renrevia.request.ConstraintNode;
import com.renrevia.request.ErrorResponse;
import com.renrevia.request.INameConstants;
import com.renrevia.request.Request;
import com.renrevia.request.Response;
import com.renrevia.util.xml.BinaryNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Bounded queue served by a fixed pool of consumer threads; a caller thread blocks in execute()
 * until a consumer finishes the entry and notifies it, or until the timeout passes.
 */
public class RequestQueueImpl
	implements RequestQueue, ILogConstants, INameConstants
{

	protected RequestQueueImpl()
	{
	}

	/**
	 * Return a new instance of a RequestQueue.
	 * 
	 * @param name the unique name of this RequestQueue
	 * @param size maximum number of requests allowed to be queued at one time
	 * @param consumerSize the number of RequestConsumer to create
	 * @param priority the thread priority for the RequestConsumer
	 */
	public RequestQueueImpl(String name, int size, int consumerSize, int priority)
	{
		// Name must be set before the thread group and consumers are built, since both use it in
		// their thread names.
		this.name = name;
		queue = new ArrayList();
		queueSize = size;
		this.priority = priority;
		// consumerSize fixes the pool size; a zero-size pool accepts requests that no thread will
		// ever take.
		consumers = new RequestConsumer[consumerSize];
		threadGroup = new ThreadGroup("Consumer-" + name);
		for (int i = 0; i < consumers.length; i++)
			consumers[i] = createRequestConsumer();

		// Holds entries taken by consumers and not yet finished; sized to the pool since that
		// bounds the active count.
		activeRequests = new HashSet(consumerSize);
	}

	/**
	 * Set the request timeout in milliseconds.
	 */
	public void setTimeout(long timeout)
	{
		this.timeout = timeout;
	}

	public void setStatistics(GatewayStatistics stats)
	{
		this.stats = stats;
	}

	/**
	 * Loads the ontology and rule strings only when this instance runs as the scheduler role; any
	 * other role returns at once.
	 */
	private void assureRuleStringsLoaded()
		throws GatewayException
	{
		String roleName = Instance.getInstance().getRoleName();
		InstanceRole role = InstanceRole.decode(roleName);
		if (! role.equals(InstanceRole.SCHEDULER))
			return;
		
		// load the ontology
		final ArchExecution context = ArchExecution.context();
	
		try
		{
			context.ontology().getData();
		}
		catch (OntologyException ex)
		{
			throw new GatewayException("ASSURING_RULES_FAILED", ex);
		}

		// load the rules strings
		try
		{
			// The rules are read in string-data-store mode; if getRules throws, the mode is not
			// set back to DEFAULT before the exception leaves.
			context.setExecutionMode(ExecutionMode.STRING_DATA_STORE);
			context.rules().getRules(CollectionDomainListHelper.getDefaultDomainListName());
			context.setExecutionMode(ExecutionMode.DEFAULT);
		}
		catch (DictionaryException ex)
		{
			throw new GatewayException("ASSURING_RULES_FAILED", ex);
		}
		catch (TransportException ex)
		{
			throw new GatewayException("ASSURING_RULES_FAILED", ex);
		}
	}
	
	/**
	 * Queues the request for execution by a RequestConsumer.
	 * 
	 * @return the return value of the execution.
	 * @param request the request to execute
	 */
	public Response execute(final Request request, String xmlSession)
		throws GatewayException
	{
		final ArchExecution context = ArchExecution.context();
		final LogWriter log = context.log();
		final EventManager eventManager = context.eventManager();
		EventInstance event = null;
		final RequestQueueEntry rqe = new RequestQueueEntry(request, xmlSession, ArchExecution.context());

		try
		{
			// The entry lock is taken before it is queued, so a consumer cannot notify it before
			// this thread reaches wait(); otherwise the wake-up would be lost.
			synchronized (rqe)
			{
				synchronized (queue)
				{
					// Runs only once, for the first request, under the queue lock; the flag is
					// cleared first, so a failure here is not retried on a later request.
					if (firstRequest)
					{
						firstRequest = false;
						assureRuleStringsLoaded();
					}
					
					// With size 10 and 10 entries queued, the request is refused; the length is
					// checked again after expired entries are removed.
					if (queue.size() >= queueSize)
					{
						// remove any timed out requests
						removeExpiredRequests();
						
						if (queue.size() >= queueSize)
						{
							if (monitor != null)
								monitor.notifyQueueFull(name, queue.size());
							throw GatewayLogEvents.recordQueueFull(toString());
						}
					}
					
					int queueLength = queue.size();
					event =
						GatewayLogEvents.startEnqueueRequest(
							eventManager,
							request.getSequence(),
							request.getType(),
							getName(),
							queueLength);
					
					if (monitor != null)
						monitor.checkQueueLength(name, queueLength);
					// The entry records the queue length seen at arrival, before it is added, so
					// the first request in an empty queue sees 0.
					rqe.enqueue(queueLength);

					if (log.severity() == 4)
						log.event(4, "DUMP_REQUEST", new Object[] { new Integer(request.getSequence()), request.toString()});

					rqe.setDelegatedEvent(eventManager.delegate("RequestQueueManager", "RequestQueue: " + getName()));
					queue.add(rqe);
					// Wakes one consumer blocked in getRequest().
					queue.notify();
				}
	
				context.log().event(LOG_INFORMATION, "WAITING_FOR_REQUEST_COMPLETION", rqe.toString());
	
				long deadline = System.currentTimeMillis() + timeout;
				while (rqe.getResponse() == null)
				{
					long left = deadline - System.currentTimeMillis();
					if (left <= 0)
					{
						cancelRequest(rqe);
						throw new GatewayTimeoutException(NOTIFY_REQUEST_TIMEOUT);
					}
					try
					{
						// Releases the entry lock so a consumer can set the response and notify;
						// a wake-up without a response or an interrupt goes on waiting until the
						// timeout.
						rqe.wait(left);
					}
					catch (InterruptedException InterruptedException)
					{
						continue;
					}
				}
			}
		}
		catch (QueueFullException e)
		{
			throw new GatewayException(e);
		}
		catch (Throwable e)
		{
			throw GatewayLogEvents.recordExecuteRequestFailedUnknown(rqe.getRequest().getSequence(), e);
		}
		finally
		{
			// Runs on every path, including a full queue, so stats and the event always receive
			// the entry and it is always taken out of activeRequests.
			rqe.end();
			stats.add(rqe);
			if (event != null)
				eventManager.end(event);
				
			synchronized (activeRequests)
			{
				activeRequests.remove(rqe);
			}
		}
		
		return rqe.getResponse();
	}
	
	/**
	 * Blocks until a Request is available.
	 * @return the next Request in the queue.  
	 * If no request is available, wait until one is available or this thread is interrupted.  
	 * This implementation loops and gets a new lock on the queue on every iteration.
	 *
	 */
	RequestQueueEntry getRequest()
		throws InterruptedException
	{
		RequestQueueEntry rc = null;


		// The queue lock is released on each pass, so producers and cancelRequest can get in
		// between checks.
		while (rc == null)
		{
			synchronized (queue)
			{
				// remove any timed out requests
				removeExpiredRequests();
				
				// get the next request
				if (queue.size() > 0)
				{
					rc = (RequestQueueEntry)queue.remove(0);
				}
				else
				{
					try
					{
						queue.wait();
						// After waking, the queue may be empty again because another consumer took
						// the entry, in which case the loop goes round.
						if (queue.size() > 0)
							rc = (RequestQueueEntry)queue.remove(0);
					}
					catch (InterruptedException ex)
					{
						// allow InterruptedException to be passed up
						throw ex;
					}
				}
				
				if (rc == null)
					continue;
			}
	
			try
			{
				rc.start();

				// switch to the request's execution context
				ArchExecution context = rc.context().enterApplicationCode(true);
				ArchExecution.setContext(context);
	
				// set the session before processing the request
				String xmlSession = rc.getXMLSession();
				// A non-empty serialized session replaces the request's own session; otherwise the
				// session already on the request is used, if there is one.
				if (xmlSession != null && xmlSession.length() != 0 )
				{
					Session session = (Session)BinaryNode.valueOf(xmlSession);
					rc.getRequest().setSession(session);
					SessionAccess.set(session);
				}
				else
				{
					Session session = rc.getRequest().getSession();
					if (session != null)
						SessionAccess.set(session);
				}
				
				String threadName = Thread.currentThread().getName();
				context.log().event(LOG_INFORMATION, "DISPATCHED_REQUEST", rc, threadName);
				rc.setThreadName(threadName);
			}
			catch (Throwable t)
			{
				// If setup fails, the waiting caller gets an ErrorResponse and is woken, and this
				// consumer goes back to the queue instead of returning the entry.
				synchronized(rc)
				{
					try
					{
						// notify the requester of the failure
						Response response =
							new ErrorResponse(
								"ServerError",
								"Unable to process request, due to " + t.toString(),
								t);
	
						Request request = rc.getRequest();
						if (request != null)
						{
							ConstraintNode cn = request.getConstraint();
							if (cn != null)
								response.setChild(cn);
						}
	
						rc.setResponse(response);
	
						// log
						Execution.context().log().event(LOG_INFORMATION, "NOTIFY_REQUEST_FAILURE", rc.toString());
					}
					catch (Throwable t2)
					{
					}
					rc.notify();
				}
			}
		}
		
		// save the active request information
		synchronized(activeRequests)
		{
			// Only entries that were dispatched without error reach this point and are listed as
			// active.
			activeRequests.add(rc);
		}
		return rc;
	}

	/**
	 * Set the Response for this RequestQueueEntry.
	 */
	void setResponse(RequestQueueEntry rqe)
	{
		// The entry lock pairs with the wait() in execute(), which is blocked on the same entry.
		synchronized (rqe)
		{
			Execution.context().log().event(LOG_INFORMATION, "NOTIFY_REQUEST_COMPLETION",  rqe.toString());
			rqe.notify();
		}
	}

	/**
	 * Return the name of this RequestQueue.
	 */
	public String getName()
	{
		return name;
	}

	public String toString()
	{
		return super.toString() + "( name =\"" + name + "\" )";
	}

	/**
	 * Return the number of requests currently on the queue.
	 */
	public int queueLength()
	{
		int rc;
		synchronized (queue)
		{
			rc = queue.size();
		}

		return rc;
	}

	/**
	 * Synchronized so that two threads cannot both read queueIndex and build consumers with the
	 * same name.
	 */
	private synchronized RequestConsumer createRequestConsumer()
	{
		RequestConsumer rc =
			new RequestConsumer(
				this,
				threadGroup,
				"Consumer-" + name + "-" + queueIndex);
		// Out-of-range priorities are ignored and the thread keeps its default priority rather
		// than raising an exception.
		if (priority >= Thread.MIN_PRIORITY
			&& priority <= threadGroup.getMaxPriority())
			rc.setPriority(priority);

		rc.start();
		queueIndex++;
		return rc;
	}

	/*
	 * Support for ThreadGroup that handles the uncaughtException().
	 */
	class ThreadGroup extends java.lang.ThreadGroup
	{
		public ThreadGroup(String name)
		{
			super(name);
		}

		/**
		 * Only a ThreadDeath in a consumer leads to a restart; any other uncaught throwable is
		 * logged and that consumer stays stopped.
		 */
		public void uncaughtException(Thread t, Throwable e)
		{
			if (e instanceof ThreadDeath && t instanceof RequestConsumer)
			{
				// if a ThreadDeath is thrown, just log and restart the requestConsumer.
				Instance.getInstance().log().event(
					LOG_FATAL,
					"REQUEST_CONSUMER_STOP",
					t.getName(),
					e);
					
				super.uncaughtException(t, e);
					
				// restart the consumer
				restartThread(t.getName());
			}
			else
			{
				Instance.getInstance().log().event(
					LOG_FATAL,
					"REQUEST_CONSUMER_UNCAUGHT_EXCEPTION",
					t.getName(),
					e);

				super.uncaughtException(t, e);
			}
		}

	}

	/**
	 * Looks the consumer up by thread name; returns null if none has that name.
	 */
	RequestConsumer restartThread(String name)
	{
		RequestConsumer rc = null;
		synchronized (queue)
		{
			for (int i = 0; i < consumers.length; i++)
			{
				if (consumers[i].getName().equals(name))
				{
					// found a matching thread to restart
					Instance.getInstance().log().event(
						LOG_EVENT,
						"RESTARTING_REQUEST_CONSUMER",
						consumers[i].getName());

					// The old thread is asked to exit and is not forced to stop; the replacement
					// takes its slot in the array.
					consumers[i].shouldExit();
					rc = createRequestConsumer();
					consumers[i] = rc;

					Instance.getInstance().log().event(
						LOG_EVENT,
						"RESTARTED_REQUEST_CONSUMER",
						name,
						rc.getName());
					
					// force a log rundown (because errors have occurred)
					Instance.getInstance().log().rundown();
				}
			}
		}

		return rc;
	}

	/**
	 * Remove the request from the queue or if it is currently being
	 * executed by a RequestConsumer, cause that thread to stop after
	 * the completion of the current execution and create a new thread
	 * to replace it.
	 * 
	 * @param rqe the request to remove
	 */
	boolean cancelRequest(RequestQueueEntry rqe)
	{
		// Holds the queue lock while the consumer slot is replaced, as restartThread does, so the
		// two cannot swap the same slot at once.
		synchronized (queue)
		{
			// look through the queued requests and remove the matching one
			RequestQueueEntry tmp;
			for (int i = 0; i < queue.size(); i++)
			{
				tmp = (RequestQueueEntry)queue.get(i);
				if (tmp.equals(rqe))
				{
					// found it, now remove it
					Execution.context().log().event(
						LOG_EVENT,
						"CANCELED_QUEUED_REQUEST",
						rqe,
						new Integer(i));
					queue.remove(i);
					return true;
				}
			}

			// try the next case, perhaps it is currently being executed?
			// if not then it is not in the queue
			for (int i = 0; i < consumers.length; i++)
			{
				if (consumers[i].isCurrentRequest(rqe))
				{
					// found the request being processed, terminate this consumer 
					// and create a new one in its place
					Execution.context().log().event(
						LOG_EVENT,
						"CANCELED_CURRENT_REQUEST",
						rqe,
						consumers[i].getName());
					// The old consumer still finishes the request before it exits.
					consumers[i].shouldExit();
					consumers[i] = createRequestConsumer();
					return true;
				}
			}
		}
		
		// request not found in queue or in the active list so can't cancel
		return false;
	}
	
	/**
	 * Hook for removing timed out requests; currently does nothing.
	 */
	private void removeExpiredRequests()
	{
	}


	/*
	 * true if no consumers are busy
	 */
	public boolean isIdle()
	{
		for (int i = 0; i < consumers.length; i++)
		{
			if (! consumers[i].isIdle())
				return false;
		}

		return true;
	}

	/*
	 * Return the active request information as an Object[][].
	 */
	protected Object[][] getActiveRequestInfo(String[] requestAttributes)
	{
		return getRequestInfo(activeRequests, requestAttributes);
	}

	/*
	 * Return the queued request information as an Object[][].
	 */
	protected Object[][] getQueuedRequestInfo(String[] requestAttributes)
	{
		return getRequestInfo(queue, requestAttributes);
	}

	/**
	 * Locks the collection being read, which is the queue or activeRequests, so the array length
	 * matches the number of entries copied.
	 */
	protected Object[][] getRequestInfo(Collection requests, String[] requestAttributes)
	{
		Object[][] rc;
		synchronized (requests)
		{
			rc = new Object[requests.size()][];
			Iterator it = requests.iterator();
			int idx = 0;
			while (it.hasNext())
			{
				RequestQueueEntry rqe = (RequestQueueEntry)it.next();
				rc[idx++] = rqe.getRequestInfo();
			}
		}
		
		return rc;
	}
	

	/* (non-Javadoc)
	 * @see com.renrevia.infra.gateway.RequestQueue#getRequestQueueInfo(boolean, boolean, java.lang.String[])
	 */
	public RequestQueueInfo getRequestQueueInfo(boolean getActiveRequests, boolean getQueuedRequests, String[] requestAttributes)
	{
		RequestQueueInfo rc = new RequestQueueInfo(name, queueSize);

		// Holds the queue lock so that the length and the active figures come from one moment for
		// queued entries.
		synchronized (queue)
		{
			if (getQueuedRequests)
				rc.setQueuedRequestInfo(getQueuedRequestInfo(requestAttributes));
			else
				rc.setQueueLength(queueLength());

			if (getActiveRequests)
				rc.setActiveRequestInfo(getActiveRequestInfo(requestAttributes));
			else
				rc.setActiveCount(activeRequests.size());
		}

		return rc;
	}
	
	/* (non-Javadoc)
	 * @see com.renrevia.infra.gateway.RequestQueue#setMonitor(com.renrevia.infra.gateway.RequestQueueMonitor)
	 */
	public void setMonitor(RequestQueueMonitor monitor)
	{
		this.monitor = monitor;
	}

	protected String name;
	protected ArrayList queue;
	protected int queueSize;
	protected int queueIndex = 0;
	protected RequestConsumer[] consumers;
	protected ThreadGroup threadGroup;
	protected long timeout = 40000;
	protected int priority = 0;
	protected int queueCount = 0;
	protected GatewayStatistics stats = null;
	protected HashSet activeRequests;
	private RequestQueueMonitor monitor = null;
	protected boolean firstRequest = true;
	
	static
	{
		final String rcsid = "$Id: RequestQueueImpl.java 14733 2008-12-10 00:10:39Z Build $";
	}
}

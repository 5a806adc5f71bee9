package com.renrevia.infra.gateway;

import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.requestprocessor.Processor;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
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
 * Request queue that executes each request on the calling thread. At most <code>consumerSize</code> requests execute at the same time;
 * further requests wait in the queue until a running request finishes and wakes the next waiting one.
 */
public class NonThreadingRequestQueueImpl implements RequestQueue, ILogConstants, INameConstants {
	static {
		new String("$Id: NonThreadingRequestQueueImpl.java 14733 2008-12-10 00:10:39Z Build $");
	}

	protected String name;
	protected ArrayList queue;
	protected int queueSize;
	protected int queueIndex = 0;
	protected long timeout = 40000L;
	protected int priority = 0;
	protected int consumerSize = 0;
	protected boolean firstTime = true;
	protected GatewayStatistics stats = null;
	protected HashSet activeRequests;

	private RequestQueueMonitor monitor = null;

	// entries whose execution slot has been handed over, guarded by its own monitor
	private final HashSet handedOver = new HashSet();

	protected NonThreadingRequestQueueImpl() { 
	}

	public NonThreadingRequestQueueImpl(String name, int size, int consumerSize, int priority) {
		this.name = name;
		queue = new ArrayList();
		queueSize = size;
		this.priority = priority;
		this.consumerSize = consumerSize;

		activeRequests = new java.util.HashSet(consumerSize);
	}

	/**
	 * Sets the timeout in milliseconds.
	 */
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public void setStatistics(GatewayStatistics stats) {
		this.stats = stats;
	}

	/**
	 * Queues the request and executes it on the calling thread once an execution slot is free.
	 */
	public Response execute(Request request, String xmlSession) throws GatewayException {
		Execution context = Execution.context();
		LogWriter log = context.log();
		EventManager eventManager = context.eventManager();
		EventInstance event = null;
		int queueLength = -1;
		Thread currentThread = Thread.currentThread();
		boolean processing = false;

		RequestQueueEntry rqe = new RequestQueueEntry(request, xmlSession, ArchExecution.context());
		try {
			// The entry's monitor is held from before it is queued until execution finishes, so a
			// releasing thread cannot notify it before this thread has reached wait(); the
			// notifier blocks on this monitor until the wait releases it.
			synchronized (rqe) {
				// add it to the queue.
				synchronized (queue) {
					// The monitor is told the current depth on every enqueue, not only when the
					// queue is actually full.
					if (monitor != null) {
						monitor.notifyQueueFull(name, queue.size());
					}

					// queueSize caps only waiting requests; up to consumerSize more can be
					// executing, so the total in flight can reach queueSize plus consumerSize.
					if (queue.size() >= queueSize) {
						throw GatewayLogEvents.recordQueueFull(toString());
					}

					queueLength = queue.size();
					event = GatewayLogEvents.startEnqueueRequest(eventManager, request.getSequence(), request.getType(), getName(), queueLength);
					// Position 0 means no request was waiting, even if all execution slots are
					// busy.
					rqe.enqueue(queueLength); // the queue length before this request is added.

					if (log.severity() == 4) {
						log.event(4, "DUMP_REQUEST", new Object[] { new Integer(request.getSequence()), request.toString() });
					}
					rqe.setThreadName(currentThread.getName());
					
					// A free slot is taken directly without queuing; otherwise the request waits
					// in FIFO order for a finishing request to hand its slot over.
					if (activeRequests.size() < consumerSize) {
						activeRequests.add(rqe);
						processing = true;
					}
					else {
						queue.add(rqe);
					}
				}

				if (!processing) {
					context.log().event(LOG_INFORMATION, "WAITING_FOR_REQUEST_TO_PROCESS",
							new Object[] { new Integer(request.getSequence()) });
					Execution.context().log().event(4, "DEBUG", "before wait on " + rqe);
					// This wait has no timeout, so the timeout set through setTimeout is not
					// applied here.
					boolean interrupted = false;
					boolean handed = false;
					while (!handed) {
						try {
							rqe.wait();
						}
						catch (InterruptedException ie) {
							interrupted = true;
						}
						synchronized (handedOver) {
							handed = handedOver.remove(rqe);
						}
					}
					if (interrupted) {
						currentThread.interrupt();
					}
					// the notifying thread handed its execution slot over to this request
					processing = true;
					Execution.context().log().event(4, "DEBUG", "after wait on " + rqe);
				}

				Response response = null;
				EventInstance executeEvent = null;
				try {
					executeEvent = GatewayLogEvents.startExecuteRequest(eventManager, request.getSequence(), request.getType(), currentThread.getName());
					rqe.start();

					// set the session into thread local
					if ((xmlSession != null) && (xmlSession.length() != 0)) {
						Session session = (Session) BinaryNode.valueOf(xmlSession);
						SessionAccess.set(session);
					}
					else {
						// reuse the thread's session, or create one
						// carrying the external session id.
						Session session = SessionAccess.get();
						if (session == null) {
							session = Session.createSession();
							String extSessionId = request.getExtSessionId();
							if ((extSessionId != null) && ((extSessionId = extSessionId.trim()).length() > 0)) {
								session.setExternalId(extSessionId);
							}
							SessionAccess.set(session);
						}
					}

					rqe.setThreadName(currentThread.getName());

					response = new Processor().process(request);
				}
				catch (ThreadDeath td) {
					throw td;
				}
				catch (Throwable t) {
					GatewayLogEvents.recordExecuteRequestFailed(eventManager, request.getSequence(), t);

					response = new ErrorResponse("ServerError", "Unable to process request, due to " + t.getMessage(), t);

					// An error response still carries the request's constraint node when the
					// request has one.
					if (request != null) {
						ConstraintNode cn = request.getConstraint();
						if (cn != null)
							response.setChild(cn);
					}
				}
				finally {
					// end the event
					eventManager.end(executeEvent);

					// set the response, before returning to the main thread
					rqe.setResponse(response);
				}
			}
		}
		catch (QueueFullException e) {
			throw new GatewayException(e);
		}
		catch (Throwable e) {
			throw GatewayLogEvents.recordExecuteRequestFailedUnknown(rqe.getRequest().getSequence(), e);
		}
		finally {
			// stats collection
			stats.add(rqe);

			// get next request
			if (processing) {
				// The slot is transferred to the next entry while the queue lock is held, so
				// activeRequests never counts more than consumerSize entries and a new caller
				// cannot take the freed slot ahead of a waiting one.
				synchronized (queue) {
					activeRequests.remove(rqe);
					if (queue.size() > 0) {
						Object nextRequest = queue.remove(0);
						// The entry is marked active before its thread wakes, keeping the slot
						// count correct during the handover.
						activeRequests.add(nextRequest);
						synchronized (handedOver) {
							handedOver.add(nextRequest);
						}

						synchronized (nextRequest) {
							Execution.context().log().event(4, "DEBUG", "notifying " + rqe);

							// wakes the requesting thread up
							nextRequest.notify();
						}
					}
				}
			}
			if (event != null) {
				eventManager.end(event);
			}
		}

		firstTime = false;
		return rqe.getResponse();
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return super.toString() + "( name =\"" + name + "\" )";
	}

	/**
	 * Returns the depth of the queue. I.E. number of pending requests that are waiting to be serviced.
	 */
	public int queueLength() {
		int rc = 0;
		synchronized (queue) {
			rc = queue.size();
		}
		return rc;
	}

	/**
	 * Returns true if there are no requests being executed. This does not mean no pending or active requests; it means there are no active
	 * requests at the exact time of calling this method.
	 */
	public boolean isIdle() {
		boolean rc = false;
		synchronized (queue) {
			rc = (activeRequests.size() == 0);
		}
		return rc;
	}

	/**
	 * Gets requestAttribute info
	 */
	protected Object[][] getActiveRequestInfo(String[] requestAttributes) {
		return getRequestInfo(activeRequests, requestAttributes);
	}

	protected Object[][] getQueuedRequestInfo(String[] requestAttributes) {
		return getRequestInfo(queue, requestAttributes);
	}

	protected Object[][] getRequestInfo(Collection requests, String[] requestAttributes) {
		Object[][] rc;

		// Callers must already hold the queue lock for activeRequests, since that set is guarded
		// by the queue monitor rather than its own.
		synchronized (requests) {
			rc = new Object[requests.size()][];
			Iterator it = requests.iterator();
			int idx = 0;
			while (it.hasNext()) {
				RequestQueueEntry rqe = (RequestQueueEntry)it.next();
				rc[idx++] = rqe.getRequestInfo();
			}
		}

		return rc;
	}

	public RequestQueueInfo getRequestQueueInfo(boolean getActiveRequests, boolean getQueuedRequests, String[] requestAttributes) {
		RequestQueueInfo rc = new RequestQueueInfo(name, queueSize);
		// Both collections are read under one lock so the queued and active figures form a
		// consistent snapshot.
		synchronized (queue) {
			if (getQueuedRequests) {
				rc.setQueuedRequestInfo(getQueuedRequestInfo(requestAttributes));
			}
			else {
				// queueLength also locks the queue, which is reentrant for the thread already
				// holding it.
				rc.setQueueLength(queueLength());
			}
			if (getActiveRequests) {
				rc.setActiveRequestInfo(getActiveRequestInfo(requestAttributes));
			}
			else {
				rc.setActiveCount(activeRequests.size());
			}
		}

		return rc;
	}

	/**
	 * Sets the monitor to be used by this queue.
	 */
	public void setMonitor(RequestQueueMonitor monitor) {
		this.monitor = monitor;
	}

}

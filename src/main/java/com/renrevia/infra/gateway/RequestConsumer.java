package com.renrevia.infra.gateway;

import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Instance;
import com.renrevia.infra.requestprocessor.Processor;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.request.ConstraintNode;
import com.renrevia.request.ErrorResponse;
import com.renrevia.request.Request;
import com.renrevia.request.Response;

/**
 * Consumer thread for requests. This thread will get the next request from the queue and execute it. It waits while it is not busy
 * processing.
 */
public class RequestConsumer extends Thread implements ILogConstants {
	static {
		new String("$Id: RequestConsumer.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $");
	}

	protected RequestQueueEntry pEntry = null;

	protected RequestQueueImpl rq;
	protected boolean shouldExit;

	public RequestConsumer(RequestQueueImpl rq, ThreadGroup parent, String name) {
		super(parent, name);
		this.rq = rq;
		setDaemon(true);
	}

	public void run() {
		ArchExecution.resetContext();

		// Each pass takes one entry from the queue and runs it; the thread leaves only by
		// interrupt or the shouldExit flag.
		while (true) {
			try {
				synchronized (this) {
					this.pEntry = rq.getRequest();
				}
			}
			catch (InterruptedException pIe) {
				// check to see if thread is requested to do so.
				if (!shouldExit) {
					Instance.getInstance().log().event(LOG_EVENT, "REQUEST_CONSUMER_EXIT4", getName());
				}
				else {
					Instance.getInstance().log().event(LOG_EVENT, "REQUEST_CONSUMER_EXIT", getName());
				}

				// the interrupt will not propagate.
				ArchExecution.resetContext();
				return;
			}
			ArchExecution context = ArchExecution.context();

			try {
				Response response = null;
				Throwable processingThrowable = null;
				EventManager eventManager = context.eventManager();
				// Taking the delegated event clears it on the entry, so it is received only once.
				EventInstance receiveEvent = eventManager.receive(pEntry.getDelegatedEvent());

				try {
					Request request = pEntry.getRequest();
					EventInstance event = GatewayLogEvents.startExecuteRequest(eventManager, request.getSequence(), request.getType(), Thread
							.currentThread().getName());

					try {
						try {
							response = new Processor().process(request);
						}
						catch (Throwable t) {
							GatewayLogEvents.recordExecuteRequestFailed(eventManager, request.getSequence(), t);
							processingThrowable = t;

							GatewayException ge = new GatewayException(t);
							Instance.getInstance().log().event(LOG_FATAL, "REQUEST_FAILURE", ge);
							response = new ErrorResponse("ServerError", "Unable to process request, due to " + t.getMessage(), ge);

							if (request != null) {
								ConstraintNode cn = request.getConstraint();
								if (cn != null)
									response.setChild(cn);
							}
						}

						try {
							try {
								// get the session from thread local
								Session session = SessionAccess.remove();
								if (session != null) {
									response.addSession(session);
								}
								pEntry.setResponse(response);
								rq.setResponse(pEntry);
							}
							catch (Throwable t) {
								// no handler for the response; record the failure.
								GatewayLogEvents.recordExecuteRequestFailed(eventManager, request.getSequence(), t);
								GatewayException ge = new GatewayException(t);
							}
						}
						finally {
							// Shutdown requested during processing takes effect only after the
							// response has been delivered.
							if (shouldExit) {
								Instance.getInstance().log().event(LOG_EVENT, "REQUEST_CONSUMER_EXIT3", getName());

								// the interrupt will not propagate.
								ArchExecution.resetContext();
								return;
							}

							// A ThreadDeath caught during processing is rethrown here, after the
							// response has been handed back, so the waiting caller is not left
							// without one.
							rethrowThreadDeath(processingThrowable);

							// check to see if thread is requested to do so.
							if (interrupted()) {
								Instance.getInstance().log().event(LOG_EVENT, "REQUEST_CONSUMER_EXIT2", getName());

								// the interrupt will not propagate.
								ArchExecution.resetContext();
								return;
							}
							pEntry = null;
						}
					}
					finally {
						// end the event
						eventManager.end(event);
					}
				}
				finally {
					eventManager.end(receiveEvent);
				}
			}
			finally {
				ArchExecution.resetContext();
				SessionAccess.remove();
				context.leaveApplicationCode();
			}
		}
	}

	/**
	 * If the thread death happens in the middle of processing, this will chain it with the original stack into a new thread death.
	 */
	private void rethrowThreadDeath(Throwable processingThrowable) {
		if (processingThrowable != null) {
			if (processingThrowable instanceof ThreadDeath) {
				ThreadDeath newThreadDeath = new ThreadDeath();
				newThreadDeath.initCause(processingThrowable);
				throw newThreadDeath;
			}
		}
	}

	void shouldExit() {
		synchronized (rq) {
			// An idle consumer is interrupted out of its wait; a busy one only gets the flag and
			// exits after finishing its current request.
			if (pEntry == null) {
				shouldExit = true;
				interrupt();
			}
			else {
				shouldExit = true;
			}

			Instance.getInstance().log().rundown();
		}
	}

	/**
	 * Returns true if the given entry is the one currently being processed.
	 */
	boolean isCurrentRequest(RequestQueueEntry rqe) {
		boolean rc = false;
		synchronized (rq) {
			rc = ((pEntry != null) && (pEntry.equals(rqe)));
		}
		return rc;
	}

	/**
	 * Returns true if the thread is waiting for a request.
	 */
	public boolean isIdle() {
		boolean rc = false;

		synchronized (rq) {
			rc = (pEntry == null);
		}
		return rc;
	}
}

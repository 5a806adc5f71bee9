/*
 * Runs one scoring query against a single query worker and records the result or the kind of
 * failure. run sends the transaction id, scoring input, navigation state and any extra parameters
 * to the worker's process call. Each failure is logged as an event named after its kind, together
 * with the worker's name. A successful object joins the shared completed list and notifies one
 * waiter. A failed one increments restartCount and goes back to the dispatcher through
 * restart(this), so the same object can run again.
 */
package com.renrevia.query.distributed.transport;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.infra.trnsp.TransportConnectException;
import com.renrevia.query.QueryWorkerException;
import com.renrevia.query.QueryWorkerResult;
import com.renrevia.retrieve.index.ScoringInput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class QueryWorkerThreadImpl implements Runnable, QueryWorkerThread, IQueryConstants {

	static {
		new String("$Id: QueryWorkerThreadImpl.java 42649 2012-06-18 16:26:55Z developer@vcs.example $");
	}

	protected GroupDispatcher dispatcher;
	protected int restartCount;
	protected QueryWorkerReference queryWorkerReference;
	/**
	 * Shared among the threads of one request and used as their common monitor; finish appends to
	 * it while holding its lock.
	 */
	protected ArrayList completedQueryWorkerThreads;

	protected int transactionId;
	protected List navigationState;

	protected ScoringInput query;
	protected String requestId;

	protected QueryWorkerResult queryResult;
	protected boolean processError;
	protected boolean connectError;
	protected boolean fatalError;

	/**
	 * Initialised to true and never changed within this class; ArchExecution.resetContext runs
	 * only when it is false.
	 */
	protected boolean directlyInvoked = true;

	/**
	 * Stays null unless setAdditionalRequestParams is called before run, and is then handed to
	 * process unchanged.
	 */
	protected HashMap additionalRequestParams = null;
	
	public QueryWorkerThreadImpl(GroupDispatcher parDispatcher, int parTransId, String parRequestId, QueryWorkerReference qwr, ScoringInput parQuery,
			List parNavState, ArrayList completedQueryWorkerThreads) {

		this.dispatcher = parDispatcher;
		this.transactionId = parTransId;
		this.queryWorkerReference = qwr;
		this.query = parQuery;
		this.navigationState = parNavState;
		this.completedQueryWorkerThreads = completedQueryWorkerThreads;
		this.requestId = parRequestId;
	}

	@Override
	public void run() {
		// A restarted run starts without the errors of the previous attempt.
		processError = connectError = fatalError = false;
		try {
			// The worker is resolved from queryWorkerReference on each run, so
			// setQueryWorkerReference before a restart redirects the next attempt.
			queryResult = queryWorkerReference.getQueryWorker().process(queryWorkerReference.getId(), transactionId, query, navigationState, additionalRequestParams);
		} catch (ThreadDeath td) {
			// Rethrowing leaves every flag false, so the finally block still calls finish and the
			// thread is counted as completed.
			throw td;
		} catch (QueryWorkerException ex) {
			this.processError = true;
			
			// A QueryWorkerException comes from the worker's own processing and is the only case
			// flagged as a process error.
			Execution.context().log().event(4, "QUERY_SERVICE_REMOTE_QUERY_WORKER_EXCEPTION", queryWorkerReference.getName(), ex);
		} catch (Throwable ex) {
			// Connect failures are told apart from other Throwables, so the dispatcher can read
			// connectError and fatalError separately.
			if (RenreviaException.instanceOf(ex, TransportConnectException.class)) {
				this.connectError = true;
				Execution.context().log().event(4, "QUERY_SERVICE_CONNECT_REMOTE_QUERY_WORKER_EXCEPTION", queryWorkerReference.getName(), ex);
			} else {
				this.fatalError = true;
				Execution.context().log().event(4, "QUERY_SERVICE_UNDEFINED_REMOTE_QUERY_WORKER_EXCEPTION", queryWorkerReference.getName(), ex);
			}
		} finally {
			// Success and failure are mutually exclusive here: either the object reaches the
			// completed list or restart(this) is called, never both.
			if (!error()) {
				finish();
			} else {
				this.restartCount++;
				dispatcher.restart(this);
			}

			if (!directlyInvoked) ArchExecution.resetContext();
		}
	}

	@Override
	public void finish() {
		// Synchronizing on the list makes the add visible to the waiter and satisfies notify's
		// requirement to hold the monitor.
		synchronized (completedQueryWorkerThreads) {
			completedQueryWorkerThreads.add(this);
			completedQueryWorkerThreads.notify();
		}
	}

	@Override
	public Object getResult() {
		return queryResult;
	}

	@Override
	public int getRestartCount() {
		return restartCount;
	}

	public int getTransactionId() {
		return transactionId;
	}

	public ScoringInput getScoringInput() {
		return query;
	}

	public List getNavigationState() {
		return navigationState;
	}

	@Override
	public boolean error() {
		// Error flags are cleared at the start of each run, so they describe the latest attempt.
		return (processError || connectError || fatalError);
	}

	@Override
	public boolean processError() {
		return processError;
	}

	@Override
	public boolean connectError() {
		return connectError;
	}

	@Override
	public boolean fatalError() {
		return fatalError;
	}

	@Override
	public ArrayList updateOnCompletion() {
		return completedQueryWorkerThreads;
	}

	@Override
	public QueryWorkerReference getQueryWorkerReference() {
		return queryWorkerReference;
	}

	@Override
	public void setQueryWorkerReference(QueryWorkerReference qwr) {
		queryWorkerReference = qwr;
	}

	@Override
	public String getRequestId() {
		return requestId;
	}
	
	@Override
	public String getGroupName() {
		return dispatcher.getGroupName();
	}

	@Override
	public void setAdditionalRequestParams(HashMap params) {
		additionalRequestParams = params;		
	}

	@Override
	public HashMap getAdditionalRequestParams() {
		return additionalRequestParams;
	}

}

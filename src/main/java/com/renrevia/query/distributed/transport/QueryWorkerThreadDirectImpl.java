/*
 * Runs one direct-input request against a single query worker and reports how the attempt went.
 * run passes the transaction id, direct input, collection names, navigation state and any extra
 * parameters to the worker's process call. It sorts any failure into one of three error flags. On
 * success the object adds itself to the shared completed list and wakes one waiter. On failure it
 * counts a restart and hands itself back to the dispatcher. getResult and the error getters
 * reflect only the latest run.
 */
package com.renrevia.query.distributed.transport;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.infra.trnsp.TransportConnectException;
import com.renrevia.query.QueryWorkerDirectResult;
import com.renrevia.query.QueryWorkerException;
import com.renrevia.retrieve.index.DirectInput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class QueryWorkerThreadDirectImpl implements QueryWorkerThread {

	static {
		new String("$Id: QueryWorkerThreadDirectImpl.java 42649 2012-06-18 16:26:55Z developer@vcs.example $");
	}

	protected GroupDispatcher dispatcher;
	protected int restartCount;
	protected QueryWorkerReference queryWorkerReference;
	/**
	 * Shared with the other threads of the same request; it doubles as the monitor that finish
	 * locks and notifies.
	 */
	protected ArrayList completedQueryWorkerThreads;

	protected int transactionId;
	protected List navigationState;

	protected DirectInput direct;
	protected ArrayList collectionNames;

	protected String requestId;

	protected QueryWorkerDirectResult directResult;
	protected boolean processError;
	protected boolean connectError;
	protected boolean fatalError;

	/**
	 * Starts out true and is not changed anywhere in this class; while it stays true, run leaves
	 * the execution context untouched.
	 */
	protected boolean directlyInvoked = true;

	/**
	 * Null unless setAdditionalRequestParams is called before run; whatever is held is passed to
	 * process as is.
	 */
	protected HashMap additionalRequestParams = null;
	
	public QueryWorkerThreadDirectImpl(GroupDispatcher parDispatcher, int parTransId, String parRequestId, QueryWorkerReference qwr, DirectInput parDirect, ArrayList parCollNames, List parNavState,
			ArrayList completedQueryWorkerThreads) {

		this.dispatcher = parDispatcher;
		this.transactionId = parTransId;
		this.queryWorkerReference = qwr;

		this.direct = parDirect;
		this.collectionNames = parCollNames;

		this.navigationState = parNavState;

		this.completedQueryWorkerThreads = completedQueryWorkerThreads;
		this.requestId = parRequestId;
	}

	@Override
	public void run() {
		// A restarted run starts without the errors of the previous attempt.
		processError = connectError = fatalError = false;
		try {
			// The worker is looked up through the reference on every run, so a reference swapped
			// in by setQueryWorkerReference before a restart is the one used.
			directResult = queryWorkerReference.getQueryWorker().process(queryWorkerReference.getId(), transactionId, direct, collectionNames, navigationState, additionalRequestParams);
		} catch (ThreadDeath td) {
			// The finally block still runs after this rethrow, and since no flag is set, the
			// object is reported as finished with a null or earlier result.
			throw td;
		} catch (QueryWorkerException ex) {
			this.processError = true;
			
			ex.printStackTrace();
		} catch (Throwable ex) {
			// A failure that RenreviaException.instanceOf matches to TransportConnectException is
			// a connect error; every other Throwable is fatal.
			if (RenreviaException.instanceOf(ex, TransportConnectException.class)) {
				this.connectError = true;
			} else {
				this.fatalError = true;
			}
			ex.printStackTrace();
		} finally {
			// Only one branch runs per attempt, so a failed attempt never reaches the completed
			// list and only increments restartCount.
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
		// Holding the list's lock guards the add and is required by notify, which would otherwise
		// throw IllegalMonitorStateException.
		synchronized (completedQueryWorkerThreads) {
			completedQueryWorkerThreads.add(this);
			completedQueryWorkerThreads.notify();
		}
	}

	@Override
	public Object getResult() {
		return directResult;
	}

	@Override
	public int getRestartCount() {
		return restartCount;
	}

	public int getTransactionId() {
		return transactionId;
	}

	public DirectInput getDirectInput() {
		return direct;
	}

	public ArrayList getCollectionNames() {
		return collectionNames;
	}

	public List getNavigationState() {
		return navigationState;
	}

	@Override
	public boolean error() {
		// The flags are cleared at the start of each run, so they describe the latest attempt.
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

package com.renrevia.query.distributed.transport;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A task that runs one request against a query worker and reports its result and error kind
 * afterwards.
 */
public interface QueryWorkerThread
extends Runnable
{
	/**
	 * finish the query worker thread and free up any resources
	 */
	public void finish();

	/**
	 * get result
	 */
	public Object getResult();


	/**
	 * get request ID
	 */
	public String getRequestId();


	/**
	 * get restart count
	 */
	public int getRestartCount();


	/**
	 * has query failed
	 */
	public boolean error();


	/**
	 * processing error
	 */
	public boolean processError();


	/**
	 * can't connect to query worker
	 */
	public boolean connectError();


	/**
	 * fatal error communicating with query worker
	 */
	public boolean fatalError();


	/**
	 * @return an ArrayList of any failed queries that need to be returned to the QueryCoordinator
	 */
	public ArrayList updateOnCompletion();


	public QueryWorkerReference getQueryWorkerReference();


	/**
	 * @param queryWorkerReference the query worker the next run is sent to
	 */
	public void setQueryWorkerReference(QueryWorkerReference queryWorkerReference);


	public String getGroupName();


	/**
	 * @param additionalRequestParams the additionalRequestParams to set
	 */
	public void setAdditionalRequestParams(HashMap additionalRequestParams);


	/**
	 * @return the additionalRequestParams
	 */
	public HashMap getAdditionalRequestParams();

}

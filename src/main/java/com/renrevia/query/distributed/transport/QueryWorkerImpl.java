/*
 * Runs a query worker service. The constructor's init resolves the group and worker names, the
 * heartbeat settings and the group's collections from system properties, service properties and
 * config. It optionally runs an initialization statement against the index, then starts a
 * Heartbeat daemon thread that keeps registering this worker's service proxy with each query
 * coordinator. The two process methods wrap a scoring or direct query and its navigation state
 * into a BinaryNode request, send it through the context gateway in processRequest, and return the
 * decoded payload. Each process call also marks its coordinator as recently used on the heartbeat,
 * and shutdown interrupts that thread.
 */
package com.renrevia.query.distributed.transport;

import com.renrevia.config.Config;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.content.CrawlerConfig;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Context;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.infra.Instance;
import com.renrevia.infra.RemoteApplication;
import com.renrevia.infra.RemoteInstance;
import com.renrevia.infra.gateway.GatewayException;
import com.renrevia.infra.gateway.IGateway;
import com.renrevia.infra.trnsp.ServiceLifecycle;
import com.renrevia.infra.trnsp.TransportConnectException;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.infra.trnsp.TransportServiceNotAvailableException;
import com.renrevia.log.ILogConstants;
import com.renrevia.log.Log;
import com.renrevia.navigate.FacetContainer;
import com.renrevia.navigate.NavigationException;
import com.renrevia.query.QueryService;
import com.renrevia.query.QueryWorker;
import com.renrevia.query.QueryWorkerDirectResult;
import com.renrevia.query.QueryWorkerException;
import com.renrevia.query.QueryWorkerResult;
import com.renrevia.query.QueryWorkerTemporarilyNotAvailableException;
import com.renrevia.request.ErrorResponse;
import com.renrevia.request.Request;
import com.renrevia.request.RequestContext;
import com.renrevia.request.Response;
import com.renrevia.retrieve.index.DirectInput;
import com.renrevia.retrieve.index.IndexService;
import com.renrevia.retrieve.index.ScoringInput;
import com.renrevia.retrieve.index.ScoringQuery;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;
import com.renrevia.util.xml.BinaryNode;
import com.renrevia.util.xml.NodeDecodingException;
import com.renrevia.util.xml.NodeEncodingException;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class QueryWorkerImpl implements QueryWorker,ServiceLifecycle,ILogConstants
{
   static
   {
      new String("$Id: QueryWorkerImpl.java 42649 2012-06-18 16:26:55Z maintainer@company.example $"); //$NON-NLS-1$
   }

	/**
	 * the name of this worker
	 */
	protected String workerName = null;

	/**
	 * the name of the group that this worker belongs to
	 */
	protected String groupName = null;

	/**
	 * the list of collections that this query worker knows about
	 */
	protected ArrayList collectionNames = null;

	/**
	 * the current load level
	 */
	protected int loadLevel = 0;

	/**
	 * the inquiralanguage statement to initialize the query worker when it starts up
	 */
	protected String initIML = null;

	/**
	 * heartbeat process
	 */
	protected Heartbeat heartbeat = null;

	public QueryWorkerImpl(Map svc_config) throws ConfigException
	{
		super();
		try
		{
			// Any exception from init, including the TransportServiceNotAvailableException raised
			// for a missing collection group or coordinator list, reaches the caller as a
			// ConfigControllerException.
			init(svc_config);
		}
		catch(Exception e)
		{
			throw new ConfigControllerException(e);
		}
	}


	public String name()
	{
		return workerName;
	}


	public String groupName()
	{
		return groupName;
	}


	public void shutdown(Context context) throws TransportException
	{
		if (heartbeat!=null)
		{
			heartbeat.end();
		}
		// Clearing the field makes a second shutdown call do nothing.
		heartbeat = null;
	}


	/**
	 * process query
	 */
	public QueryWorkerResult process(int id,int transactionId,ScoringInput query,List navigationState,HashMap additionalRequestParams) throws QueryWorkerException
	{
		QueryWorkerResult rc = null;
		long execution_start = System.currentTimeMillis();

		// Binds the synchronized execution context to the calling thread before the log and the
		// gateway are taken from it.
		ArchExecution context = ArchExecution.context().synchronizeApplication();
		ArchExecution.setContext(context);
		Log log = context.log();

		// The id is used as the coordinator index that the heartbeat passed to addQueryWorker, so
		// the heartbeat skips re-registering with that coordinator until more than threshold ticks
		// pass; ids out of range are ignored.
		heartbeat.markUsed(id);

		HashMap requestParameters = new HashMap();
		requestParameters.put("TransactionId","" + transactionId);
		Request request = new Request("DistributedQuery",requestParameters);
		// Extra parameters are copied onto the request after TransactionId, so a "TransactionId"
		// key here replaces it; keys and values are cast to String.
		if (additionalRequestParams != null && additionalRequestParams.size() > 0)
		{
			Iterator itEntries = additionalRequestParams.entrySet().iterator();
			while(itEntries.hasNext())
			{
				Map.Entry entry = (Map.Entry) itEntries.next();
				request.put((String) entry.getKey(),(String) entry.getValue());
			}
		}
		BinaryNode requestNode = null;
		try
		{
			// The payload holds the query, the navigation state and this worker's configured
			// collection names, in that order.
			requestNode = new BinaryNode("distributedQueryInput",new Object[] {query,navigationState,collectionNames});
		}
		catch (NodeEncodingException ex)
		{
			throw new QueryWorkerException(ex);
		}
		request.setNode(requestNode);
		// processRequest returns null when the gateway reply has no usable payload, so callers can
		// receive null here.
		rc = (QueryWorkerResult)processRequest(context,request);
		long execution_stop = System.currentTimeMillis();
		// Logs the elapsed wall-clock milliseconds for the whole call, including encoding and the
		// gateway round trip.
		log.event(3,"QUERY_WORKER_PROCESS_TIMING",new Integer(id),new Integer(transactionId),new Long(execution_stop - execution_start));
		return rc;
	}


	/**
	 * direct process query
	 */
	public QueryWorkerDirectResult process(int id,int transactionId,DirectInput input,List collections,List navigationState,HashMap additionalRequestParams) throws QueryWorkerException
	{
		QueryWorkerDirectResult rc = null;
		long execution_start = System.currentTimeMillis();
		ArchExecution context = ArchExecution.context().synchronizeApplication();
		ArchExecution.setContext(context);
		Log log = context.log();

		heartbeat.markUsed(id);

		HashMap requestParameters = new HashMap();
		requestParameters.put("TransactionId","" + transactionId);
		// Adds the caller's collections as a readable "CollectionNames" parameter next to
		// TransactionId.
		addCollectionNames(requestParameters,collections);
		Request request = new Request("DistributedDirectQuery",requestParameters);
		BinaryNode requestNode = null;
		try
		{
			// Unlike the scoring variant, the payload carries the caller's collections rather than
			// the configured collectionNames, and the additional parameters are not copied.
			requestNode = new BinaryNode("distributedQueryInput",new Object[] {input,navigationState,collections});
		}
		catch (NodeEncodingException ex)
		{
			throw new QueryWorkerException(ex);
		}
		request.setNode(requestNode);
		rc = (QueryWorkerDirectResult)processRequest(context,request);
		long execution_stop = System.currentTimeMillis();
		log.event(3,"QUERY_WORKER_DIRECT_PROCESS_TIMING",new Integer(id),new Integer(transactionId),new Long(execution_stop - execution_start));
		return rc;
	}


	/**
	 * There are three outcomes. A "response" with a "distributedQueryOutput" child returns the
	 * decoded object. An ErrorResponse throws. A missing child, an unknown type or a null response
	 * is logged at level 0 and returns null.
	 */
	protected Object processRequest(ArchExecution context,Request request) throws QueryWorkerException
	{
		Object rc = null;
		Response response = null;
		IGateway gw = null;

		try
		{
			gw = context.gateway();
		}
		catch (GatewayException ex)
		{
			throw new QueryWorkerException(ex);
		}

		try
		{
			// Gateway failures and context lookup failures are both wrapped in the plain
			// QueryWorkerException, so callers cannot tell them apart from processing errors.
			response = gw.process(request);
		}
		catch (GatewayException ex)
		{
			throw new QueryWorkerException(ex);
		}

		if (response != null)
		{
			String responseType = response.getType();
			if (responseType.equals("response"))
			{
				BinaryNode responseNode = (BinaryNode)response.child("distributedQueryOutput");
				if (responseNode != null)
				{
					try
					{
						rc = responseNode.getRaw();
					}
					catch (NodeDecodingException ex)
					{
						throw new QueryWorkerException(ex);
					}
				}
				else
				{
					context.log().event(0,"QUERY_WORKER_NO_REPONSE_CODE",response);
				}
			}
			else
			{
				if (response instanceof ErrorResponse)
				{
					ErrorResponse errorResponse = (ErrorResponse)response;
					// throw out the correct subclass of QueryWorkerException
					// so the caller can tell whether a given exception is recoverable or not
					String msgCode = errorResponse.getMessageCode();
					if ( msgCode.equals( "ServerMaintenance" ) ||
							msgCode.equals( "ServerBusy" ) ||
							msgCode.equals( "ServerInitializing" ) )
					{
						throw new QueryWorkerTemporarilyNotAvailableException();
					}
					else
					{
						// The whole response is attached to the exception so the error details
						// reach the caller.
						throw new QueryWorkerException("UNKNOWN_ERROR",new Object[] {response});
					}
				}
				else
				{
					context.log().event(0,"QUERY_WORKER_UNKNOWN_REPSONSE_TYPE",responseType);
				}
			}
		}
		else
		{
			context.log().event(0,"QUERY_WORKER_NO_RESPONSE");
		}
		return rc;
	}


	private void init(Map serviceConfiguration) throws Exception
	{
		ArchExecution context = ArchExecution.context().synchronizeApplication();
		ArchExecution.setContext(context);

		 // If we're not supposed to run a QueryWorker, then we can just exit.
		if( !context.isOperationAllowed(Instance.INITIALIZE_QUERY_WORKER) ) {
			// An early return leaves the names, the collections and the heartbeat null.
			return;
		}

		Log log = context.log();

		// The group name is resolved in order: the system property under its full key or
		// "groupName", then the instance raw name cut at its first dot (for example "alpha.beta"
		// becomes "alpha"), and finally the "groupName" service property overrides both.
		groupName = getProperty("com.renrevia.query.distributed.groupName");
		if (groupName==null || (groupName=groupName.trim()).length()==0)
		{
			groupName = context.getInstance().getRawName();
			// trim off host name
			int idx = 0;
			// The check requires idx > 0, so a name that starts with a dot is kept whole.
			if ((idx=groupName.indexOf("."))>0)
			{
				groupName = groupName.substring(0,idx);
			}
		}

		// set up heartbeat defaults
		long interval = 30000L;
		// The interval is in milliseconds per heartbeat pass, and the threshold counts heartbeat
		// ticks.
		long threshold = 10L;

		// check application properties to override defaults
		Properties props = null;
		if(serviceConfiguration != null) {
			props = (Properties) serviceConfiguration.get("properties");
		}
		if (props != null)
		{
			// set up initialization IML
			initIML = props.getProperty("initIML");

			String tmp = props.getProperty("groupName");
			if (tmp!=null && (tmp=tmp.trim()).length()>0)
			{
				groupName = tmp;
			}

			tmp = props.getProperty("heartbeatInterval");
			if (tmp!=null && (tmp=tmp.trim()).length()>0)
			{
				try
				{
					// A value that does not parse keeps the default, and zero or negative values
					// are reset to it; for example, "-5" gives 30000.
					interval = Long.parseLong(tmp);
					if (interval <= 0)
					{
						interval = 30000L;
					}
				}
				catch (NumberFormatException ex)
				{
					// do nothing, just default
				}
			}

			tmp = props.getProperty("heartbeatThreshold");
			if (tmp!=null && (tmp=tmp.trim()).length()>0)
			{
				try
				{
					threshold = Long.parseLong(tmp);
					if (threshold <= 0)
					{
						threshold = 10L;
					}
				}
				catch (NumberFormatException ex)
				{
					// do nothing, just default
				}
			}
		}

		log.event(3,"QUERY_WORKER_GROUP_NAME",groupName);

		// Unlike groupName, the worker name is neither trimmed nor cut at a dot.
		workerName = getProperty("com.renrevia.query.distributed.workerName");
		if (workerName==null)
		{
			workerName = context.getInstance().getRawName();
		}

		log.event(3,"QUERY_WORKER_WORKER_NAME",workerName);

		Config config = context.config();

		List collections = null;
		// Both a missing group entry and an empty "collection" list end startup with the same
		// exception.
		Map groupValues= (Map)config.get(new Key("content.collectionGroup[]",groupName));

		if (groupValues == null) {
			throw new TransportServiceNotAvailableException("QUERY_WORKER_NO_COLLECTION_GROUP","queryWorkerService");
		}

		collections = (List) groupValues.get("collection");

		if (collections==null || collections.size()==0)
		{
			throw new TransportServiceNotAvailableException("QUERY_WORKER_NO_COLLECTION_GROUP","queryWorkerService");
		}

		collectionNames = new ArrayList(collections.size());
		for (int i=0; i<collections.size(); i++)
		{
			// Each collection entry must be a CrawlerConfig; only its name is kept.
			CrawlerConfig cc = (CrawlerConfig)collections.get(i);
			collectionNames.add(cc.getCollectionName());
		}

		log.event(3,"QUERY_WORKER_COLLECTIONS",collectionNames);

		if (initIML!=null && initIML.trim().length()>0)
		{
			// Runs after collectionNames is filled, because initRenrevia iterates over it.
			initRenrevia();
		}

		ArrayList queryCoordinators = new ArrayList();
		ArrayList queryCoordinatorIDs = new ArrayList();

		String tmp = getProperty("com.renrevia.query.distributed.queryCoordinators");
		if (tmp!=null && (tmp=tmp.trim()).length()>0)
		{
			// Each comma-separated id gets a null placeholder, so the heartbeat resolves the
			// remote coordinator lazily on its first pass. StringTokenizer drops empty tokens, so
			// "a,,b" yields two coordinators.
			StringTokenizer st = new StringTokenizer(tmp,",");
			while (st.hasMoreTokens())
			{
				String name = st.nextToken();
				queryCoordinatorIDs.add(name);
				queryCoordinators.add(null);
			}
		}
		else
		{
			// Without the property, the local context's query service is used directly, with its
			// toString as the id.
			QueryService queryCoordinator = context.queryService();
			if( !Proxy.isProxyClass( queryCoordinator.getClass() ) ) {
				// not remote
			}

			if (queryCoordinatorIDs.size()==0)
			{
				queryCoordinatorIDs.add(queryCoordinator.toString());
				queryCoordinators.add(queryCoordinator);
			}
		}

		// This is reached when the property holds only separators, such as ",", which passes the
		// length check but yields no tokens.
		if (queryCoordinators.size()==0)
		{
			throw new TransportServiceNotAvailableException("QUERY_WORKER_NO_QUERY_COORDINATOR","queryWorkerService");
		}

		log.event(3,"QUERY_WORKER_COORDINATORS",queryCoordinatorIDs);

		// This service proxy, not this instance, is what coordinators receive, so they call the
		// worker through the application's service layer.
		QueryWorker proxy = (QueryWorker)context.getApplication().getServiceProxy("queryWorkerService");

		// The Heartbeat constructor starts the thread itself, so registration begins before init
		// returns.
		heartbeat = new Heartbeat(context,log,queryCoordinatorIDs,queryCoordinators,proxy,interval,threshold);

		log.event(2,"QUERY_WORKER_STARTED",new Object[] {workerName,groupName,collectionNames,queryCoordinatorIDs});
	}


	private void initRenrevia() throws Exception
	{
		// Hit limit per collection for the initialization statement.
		int max = 20;
		ArchExecution context = ArchExecution.context();
		Log log = context.log();
		log.event(4,"QUERY_WORKER_INIT_IML",initIML);
		RequestContext requestContext = new RequestContext(new Request("QUERY_WORKER_INIT"));
		// Gives the initialization queries their own request context on this thread.
		context.setRequestContext(requestContext);

		UnstructuredDataService uds = Execution.context().getUDS();
		List udsCollNames = uds.getAllUnstructuredCollectionNames();

		long retrieval_stop = System.currentTimeMillis();
		IndexService idx_svc = context.index();
		for (int i=0; collectionNames!=null && i<collectionNames.size(); i++) {
			String coll = (String)collectionNames.get(i);
			// Only collections that the unstructured data service lists are evaluated; the others
			// are skipped silently.
			if (udsCollNames.contains(coll)) {
				ScoringQuery query = null;
				try {
					query = idx_svc.evaluate(initIML,coll,context.language(),max,1,(String) null,-1);
				}
				catch (Exception ex) {
					log.event(1,"QUERY_WORKER_INIT_EXCEPTION",ex);
				}

				ArrayList results = new ArrayList(max);
				if (query==null) {
					log.event(1,"QUERY_WORKER_INIT_NULL");
				}
				else {
					// Pulls at most max hits, stopping early when the query runs out.
					for (int q=0; q<max && query.hasNext(); q++) {
						results.add(query.getNext());
					}
				}
			}
		}

		long process_stop = System.currentTimeMillis();
		// Reports the milliseconds spent on the whole initialization loop.
		log.event(4,"QUERY_WORKER_INIT_COMPLETE",Long.toString(process_stop - retrieval_stop));
	}


	/**
	 * Looks up a system property by its full key, then by the part after the last dot, e.g.
	 * "com.renrevia.query.distributed.groupName" falls back to "groupName".
	 */
	protected static String getProperty(String key)
	{
		String rc = null;
		rc = System.getProperty(key);
		if (rc==null || rc.length()==0)
		{
			// When the key has no dot, lastIndexOf returns -1, so substring(0) looks up the same
			// key again.
			rc = System.getProperty(key.substring(key.lastIndexOf(".") + 1));
		}
		return rc;
	}


	public boolean isShutdown()
	{
		return false;
	}


	/**
	 * Prepares request for query or direct retrieval.  Sets the context.
	 */
	protected Execution prepareRequest(int transactionId,List navigationState) throws QueryWorkerException
	{
		ArchExecution context = ArchExecution.context().synchronizeApplication();
		ArchExecution.setContext(context);

		HashMap requestParameters = new HashMap();
		requestParameters.put("TransactionId","" + transactionId);
		RequestContext requestContext = new RequestContext(new Request("QUERY_WORKER"));
		context.setRequestContext(requestContext);

		try
		{
			// Navigation errors are wrapped so callers only deal with QueryWorkerException.
			setNavigationState(navigationState);
		}
		catch (NavigationException ex)
		{
			throw new QueryWorkerException(ex);
		}
		return context;
	}


	protected void setNavigationState(List navigationState) throws NavigationException
	{
		FacetContainer fc = Execution.context().navigation().getFacetContainer();
		for (int i=0; i<navigationState.size(); i++)
		{
			// Each entry is cast to String and switched on in the current execution's facet
			// container.
			fc.inEffect((String)navigationState.get(i),true);
		}
	}


	/*
	 *  (non-Javadoc)
	 * @see com.renrevia.query.QueryWorker#getLoadLevel()
	 */
	public int getLoadLevel()
	{
		return loadLevel;
	}


	/*
	 *  (non-Javadoc)
	 * @see com.renrevia.query.QueryWorker#getCollectionNames()
	 */
	public List getCollectionNames()
	{
		return collectionNames;
	}


	/**
	 * thread to regularly notify the QueryCoordinator that this QueryWorker is alive
	 */
	class Heartbeat extends Thread
	{
		// initial connection interval
		static final long INITIAL_CONNECT_INTERVAL = 10 * 1000;

		// heartbeat connection interval
		static final long HEARTBEAT_CONNECT_INTERVAL = 10 * 1000;

		ArrayList queryCoordinators;
		ArrayList queryCoordinatorIDs;
		QueryWorker proxy;
		/**
		 * Per-coordinator tick of the last registration or markUsed call; Long.MIN_VALUE marks a
		 * coordinator that has never registered.
		 */
		long[] lastId;
		/**
		 * Tick counter advanced after each full sleep; increments and markUsed writes synchronize
		 * on this thread object.
		 */
		long currentId = 1;

		long threshold;
		long interval;

		ArchExecution context;
		Log log;


		/*
		 *  (non-Javadoc)
		 * @see java.lang.Thread#Thread(java.lang.String)
		 */
		public Heartbeat(ArchExecution context,Log log,ArrayList queryCoordinatorIDs,ArrayList queryCoordinators,QueryWorker proxy,long interval,long threshold)
		{
			super("QueryWorkerHeartbeat - " + context.getRawName() + "(" + context.getRevision() + ")");
			// As a daemon thread, the heartbeat does not keep the JVM alive.
			setDaemon(true);
			this.context = context;
			this.log = log;
			this.queryCoordinators = queryCoordinators;
			this.queryCoordinatorIDs = queryCoordinatorIDs;
			this.proxy = proxy;
			// The array is sized once from the coordinator list, so the list must not change size
			// afterwards.
			lastId = new long[queryCoordinators.size()];
			Arrays.fill(lastId,Long.MIN_VALUE);
			this.interval = interval;
			this.threshold = threshold;
			// Starting in the constructor means run can begin before the caller stores the
			// reference.
			start();
		}


		/*
		 *  (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		public void run()
		{
			log.event(4,"QUERY_WORKER_HEARTBEAT_START",new Long(interval),new Long(threshold));
			// Flushes buffered log events so the start message is written right away.
			log.rundown();

			String applicationUUID = context.getApplication().getUUID().toString();
			while (!isInterrupted())
			{
				for (int i=0; i<queryCoordinators.size(); i++)
				{
					try
					{
						long id = lastId[i];
						// Registers when the coordinator has never registered or more than
						// threshold ticks have passed; with a threshold of 10 and a lastId of 5,
						// registration happens again once currentId reaches 16.
						if (id<=0 || (currentId - id) > threshold)
						{
							String queryCoordinatorID = (String)queryCoordinatorIDs.get(i);
							QueryService queryCoordinator = (QueryService)queryCoordinators.get(i);
							log.event(4,"QUERY_WORKER_HEARTBEAT_CONNECT_ATTEMPT",new Object[] {applicationUUID,queryCoordinatorID,new Date(),new Long(id),new Long(currentId)});
							// A null placeholder is resolved by locating "queryService" on the
							// remote application with this application's raw name. On success the
							// located service and its toString id are cached for later passes.
							if (queryCoordinator==null)
							{
								RemoteInstance remoteInstance = null;
								try
								{
									remoteInstance = context.getInstance().getRemoteInstance(null,null,queryCoordinatorID);
									RemoteApplication remoteApplication = remoteInstance.getRemoteApplication(context.getRawName());
									queryCoordinator = (QueryService)remoteApplication.locate("queryService");
									queryCoordinatorID = queryCoordinator.toString();
									queryCoordinatorIDs.set(i,queryCoordinatorID);
									queryCoordinators.set(i,queryCoordinator);
								}
								catch (TransportException ex)
								{
									if (ex.instanceOf(TransportConnectException.class))
									{
										log.event(1,"QUERY_WORKER_HEARTBEAT_COORDINATOR_NOT_AVAILABLE",queryCoordinatorID,new Date(),ex);
									}
									else
									{
										log.event(0,"QUERY_WORKER_HEARTBEAT_CONNECT_FAILURE",queryCoordinatorID,new Date(),ex);
									}
									log.rundown();
									// A failed lookup skips this coordinator until the next pass,
									// leaving the placeholder null so the lookup is retried.
									continue;
								}
							}
							try
							{
								// The index passed here is the id that process later hands to
								// markUsed. Only a successful call updates lastId, so a failure is
								// retried on the next pass.
								queryCoordinator.addQueryWorker(applicationUUID,groupName,proxy,i);
								lastId[i] = currentId;
								log.event(2,"QUERY_WORKER_HEARTBEAT_REGISTERED",applicationUUID,queryCoordinatorID,new Date());
							}
							catch (Exception ex)
							{
								if (RenreviaException.instanceOf(ex,TransportConnectException.class))
								{
									log.event(1,"QUERY_WORKER_HEARTBEAT_COORDINATOR_NOT_AVAILABLE",queryCoordinatorID,new Date(),ex);
								}
								else
								{
									log.event(0,"QUERY_WORKER_HEARTBEAT_REGISTER_FAILURE",queryCoordinatorID,new Date(),ex);
								}
							}
							log.rundown();
						}
					}
					catch (Throwable t)
					{
						// ThreadDeath is rethrown so the thread can still be stopped; any other
						// throwable is logged and the loop continues with the next coordinator.
						if (t instanceof ThreadDeath)
						{
							throw (ThreadDeath)t;
						}
						log.event(0,"QUERY_WORKER_HEARTBEAT_UNEXPECTED_EXCEPTION",t);
						log.rundown();
					}
				}
				try
				{
					long before = System.currentTimeMillis();
					if (!isInterrupted())
					{
						sleep(interval);
						long now = System.currentTimeMillis();
						// only advance the heartbeat id when the sleep lasted more than half the interval
						if ((now - before) > interval/2)
						{
							// For example, with an interval of 30000, a sleep that measures 10000
							// ms does not advance the tick.
							synchronized (this)
							{
								currentId++;
							}
						}
					}
				}
				catch (InterruptedException ex)
				{
					// An interrupt during sleep ends the loop, which is how end stops the thread.
					break;
				}
			}
			log.event(4,"QUERY_WORKER_HEARTBEAT_EXIT");
			log.rundown();

			context = null;
			log = null;

			// Clears the references and releases the execution context bound to this thread before
			// it exits.
			ArchExecution.resetContext();
		}


		public void end()
		{
			// The loop exits either at its isInterrupted check or through InterruptedException
			// from sleep.
			interrupt();
		}


		/**
		 * mark a QueryCoordinator connection as used by recording the currentId of this Heartbeat for it.
		 * This will prevent us from making another connection until the threshold has been exceeded
		 * @param index
		 */
		public void markUsed(int index)
		{
			if (index>=0 && index<queryCoordinators.size())
			{
				// Locks the same monitor as the tick increment, so the recorded tick is never one
				// the run loop is halfway through changing.
				synchronized (this)
				{
					log.event(4,"QUERY_WORKER_HEARTBEAT_MARK_USED",queryCoordinatorIDs.get(index),new Long(currentId));
					lastId[index] = currentId;
				}
			}
		}
	}


	/**
	 * Joins the names with ", ", so ["news","docs"] becomes "news, docs"; a null or empty list
	 * becomes "NONE".
	 */
	protected void addCollectionNames(Map m,List collectionNames)
	{
		StringBuffer buf = new StringBuffer();

		if (collectionNames==null || collectionNames.size()==0)
		{
			buf.append("NONE");
		}
		else
		{
			buf.append((String)collectionNames.get(0));
			for (int i=1; i<collectionNames.size(); i++)
			{
				buf.append(", ").append((String)collectionNames.get(i));
			}
		}

		m.put("CollectionNames",buf.toString());
	}
}

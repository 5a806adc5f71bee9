package com.renrevia.infra.management;

import com.renrevia.infra.Instance;
import com.renrevia.infra.gateway.Gateway;
import com.renrevia.infra.gateway.IGateway;
import com.renrevia.infra.gateway.RequestQueueInfo;
import com.renrevia.infra.gateway.RequestQueueMonitor;

import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcaster;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

/**
 * Provides monitoring capabilities for the request queues of the gateway. 
 * 
 */
public class RequestQueueView implements RequestQueueViewMBean, RequestQueueMonitor, NotificationBroadcaster
{
	/**
	 * Builds a string that is never kept; the block only runs once, when the class is loaded.
	 */
	static
	{
		new String("$Id: RequestQueueView.java 42649 2012-06-18 16:26:55Z svc.user@build.example $");
	}
	/**
	 * Severity levels passed to checkToSend; a higher value outranks a lower one, so an ERROR can
	 * break through a pending WARNING interval.
	 */
	public final static int INFO = 1;
	public final static int WARNING = 2;
	public final static int ERROR = 3;
	
	/**
	 * The gateway whose request queues are monitored.
	 */
	protected IGateway gateway;
	
	/**
	 * Determine if active requests should be returned.
	 */
	protected boolean activeRequests = false;

	/**
	 * Determine if queued requests should be returned.
	 */
	protected boolean queuedRequests = false;

	/**
	 * The default queue length that will be allowed before warnings are issued.
	 */
	protected final static int DEFAULT_QUEUE_THRESHOLD_LENGTH = 5;

	/**
	 * Map of queue name to its corresponding queue length threshold.
	 */
	protected HashMap queueName2LengthThreshold = new HashMap();

	/**
	 * Map of queue name to the next date time in which a notification can be sent. 
	 */
	protected HashMap queueName2NotificationSent = new HashMap();

	/**
	 * Amount of seconds repeat interval for notifications.
	 */
	protected int notificationRepeatInterval = 30;
	
	/**
	 * Listener registration and delivery are delegated to this helper, which is why
	 * addNotificationListener and removeNotificationListener only forward to it.
	 */
	private NotificationBroadcasterSupport broadcaster = new NotificationBroadcasterSupport();
	/**
	 * Shared counter for notification ids, bumped only while holding the
	 * queueName2NotificationSent lock, so every new id is unique and increasing.
	 */
	private long notificationSequence = 0;

	/**
	 * Contructs the RequestQueueView for the gateway of the given instance.
	 *
	 * @param instance The Instance whose gateway is managed.
	 */
	public RequestQueueView(Instance instance)
	{
		// The Gateway cast below only happens when the gateway is not a dynamic proxy; with a
		// proxy no queue monitor is registered and no notifications will fire.
		gateway = instance.gateway();
		//only a concrete Gateway (not a proxy) can take the monitor.
		if ( !Proxy.isProxyClass( gateway.getClass() ) )
		{
			Gateway gw = (Gateway)gateway;
			gw.setRequestQueueMonitor(this);
		}
	}
	
	/**
	 * @see com.renrevia.infra.management.RequestQueueViewMBean#setActiveRequestsDetail(boolean)
	 */
	@Override
	public void setActiveRequestsDetail(boolean flag)
	{
		this.activeRequests = flag;
	}

	/**
	 * @see com.renrevia.infra.management.RequestQueueViewMBean#getActiveRequestsDetail()
	 */
	@Override
	public boolean getActiveRequestsDetail()
	{
		return activeRequests;
	}

	/**
	 * @see com.renrevia.infra.management.RequestQueueViewMBean#setQueuedRequestsDetail(boolean)
	 */
	@Override
	public void setQueuedRequestsDetail(boolean flag)
	{
		this.queuedRequests = flag;
	}

	/**
	 * @see com.renrevia.infra.management.RequestQueueViewMBean#getQueuedRequestsDetail()
	 */
	@Override
	public boolean getQueuedRequestsDetail()
	{
		return queuedRequests;
	}

	/**
	 * @see com.renrevia.infra.management.RequestQueueViewMBean#getQueueLengthThresholds()
	 */
	@Override
	public Map getQueueLengthThresholds()
	{
		// Returns the live map, so callers see entries that checkQueueLength adds with the default
		// threshold.
		return queueName2LengthThreshold;
	}

	/**
	 * @see com.renrevia.infra.management.RequestQueueViewMBean#setQueueLengthThreshold(java.lang.String, int)
	 */
	@Override
	public void setQueueLengthThreshold(String queueName, int queueLengthThreshold)
	{
		// Writes while locking queueName2LengthThreshold, as checkQueueLength reads and fills
		// the same map under that lock.
		synchronized( queueName2LengthThreshold )
		{
			queueName2LengthThreshold.put(queueName, new Integer(queueLengthThreshold));
		}
		//reset any pending notification checks...
		synchronized( queueName2NotificationSent )
		{
			// Dropping the entry makes the next threshold breach count as a first notification, so
			// it is sent at once instead of waiting out the old interval.
			queueName2NotificationSent.remove(queueName);
		}
	}
	
	/**
	 * @see com.renrevia.infra.management.RequestQueueViewMBean#getQueueInfo()
	 */
	@Override
	public TabularData getQueueInfo()
	{
		// Stays null if building the table throws; the error is only printed, so callers must cope
		// with a null result.
		TabularData rc = null;
		
		try
		{
			CompositeType ctNested = new CompositeType(
				"Request Info",
				"Defines information about a request",
				new String[]{"sequenceId", "requestType", "requestKey", "transactionId", "sessionId", "userName", "userAddress", "threadName" },
				new String[]{"sequenceId", "requestType", "requestKey", "transactionId", "sessionId", "userName", "userAddress", "threadName" },
				new OpenType[]{SimpleType.INTEGER, SimpleType.STRING,  SimpleType.STRING,  SimpleType.INTEGER,  
								 SimpleType.STRING,  SimpleType.STRING,  SimpleType.STRING,  SimpleType.STRING});

			// Rows are indexed by sequenceId, so two requests with the same sequenceId in one
			// queue make put throw and the whole result becomes null.
			TabularType ttNested = new TabularType(
				"Request Info Item",
				"Displays request info",
				ctNested,
				new String[]{"sequenceId"});
			
			CompositeType ct = new CompositeType
					(
						"Queue Info Item",
						"Defines information about a request queue",
						new String[]{"queueName", "queueMaxLength", "activeCount", "queueLength", "activeRequests", "queuedRequests"},
						new String[]{
							"The request type name",
							"The maximum number of request that can be queued",
							"The number of active requests", 
							"The number of queued requests", 
							"The currently active requests", 
							"The currently queued requests"
							},
						new OpenType[]{SimpleType.STRING, 
							       		 SimpleType.INTEGER,SimpleType.INTEGER,SimpleType.INTEGER,
										   ttNested,ttNested});

			// Indexed by queueName; queue names coming back from the gateway must be distinct.
			TabularType tt = new TabularType(
												"Queue Info",
												"Displays information about all request queues",
												ct,
												new String[]{"queueName"});
			
			//Create a table...
			TabularData td = new TabularDataSupport(tt);
   		CompositeDataSupport cds = null;
   		// Order must match the item names in ctNested, because each row from the gateway is mapped
   		// positionally onto these names.
   		String[] requestAttributes = new String[]{ "sequenceId", "requestType", "requestKey", "transactionId", "sessionId", "userName", "userAddress", "threadName" };
   		//request item creation
			List queueNames = gateway.getQueueNames();
			for ( int i=0; i<queueNames.size(); i++ )
			{
				String queueName = (String)queueNames.get(i);
				// The two flags decide whether request rows are filled in; queues that return null
				// are left out of the table.
				RequestQueueInfo rqi = gateway.getRequestQueueInfo( queueName, activeRequests, queuedRequests, requestAttributes );
				if( rqi != null )
				{
		   		Object[][] ari = rqi.getActiveRequestInfo();
					TabularData tdActive = null;
		   		if( (ari != null) && (ari.length > 0) )
		   		{
		   			tdActive = new TabularDataSupport(ttNested);
						for( int k=0; k<ari.length; k++ )
						{
							// Each row array must hold 8 values in requestAttributes order, with
							// Integer at sequenceId and transactionId and String elsewhere, or the
							// constructor throws.
							cds = new CompositeDataSupport(ctNested, requestAttributes, ari[k]);
							tdActive.put(cds);
						}
		   		}
		   		else
		   		{ //create empty table
		   			// An empty table is still required, since ct declares activeRequests as a
		   			// non-null tabular item.
		   			tdActive = new TabularDataSupport(ttNested);
		   		}
		   		Object[][] qri = rqi.getQueuedRequestInfo();
					TabularData tdQueued = null;
		   		if((qri != null) && (qri.length > 0))
		   		{
		   			tdQueued = new TabularDataSupport(ttNested);
						for( int k=0; k<qri.length; k++ )
						{
							cds = new CompositeDataSupport(ctNested, requestAttributes, qri[k]);
							tdQueued.put(cds);
						}
		   		}
		   		else
		   		{ //create empty table
		   			tdQueued = new TabularDataSupport(ttNested);
		   		}
		   		
		   		// queueMaxLength is filled from getQueueSize, while queueLength holds the current
		   		// number of queued requests.
		   		cds = new CompositeDataSupport(
		       		ct, 
		       		new String[]{"queueName", "queueMaxLength", "activeCount", "queueLength", "activeRequests", "queuedRequests"},
		       		new Object[]{queueName, new Integer(rqi.getQueueSize()), new Integer(rqi.getActiveCount()), new Integer(rqi.getQueueLength()), tdActive, tdQueued});
		   		td.put(cds);
				}
			}
			rc = td;
		}
		catch( Throwable t )
		{
			t.printStackTrace();
		}
		
		return rc;
	}

	/**
	 * Check the queue length and send a warning notification if appropriate.
	 * @param queueName The name of the queue type.
	 * @param queueLength The length of the queue at this time.
	 * 
	 * @see com.renrevia.infra.gateway.RequestQueueMonitor#checkQueueLength(java.lang.String, int)
	 */
	@Override
	public void checkQueueLength(String queueName, int queueLength)
	{
		// A queue seen for the first time gets the default threshold stored, so it then appears in
		// getQueueLengthThresholds.
		int queueLengthThreshold;
		synchronized( queueName2LengthThreshold )
		{
			Integer tmp = (Integer)queueName2LengthThreshold.get(queueName);
			if( tmp != null )
			{
				queueLengthThreshold = tmp.intValue();
			}
			else
			{
				queueLengthThreshold = DEFAULT_QUEUE_THRESHOLD_LENGTH;
				queueName2LengthThreshold.put(queueName, new Integer(queueLengthThreshold));
			}
		}
		
		// Inclusive test: with the default of 5, a length of 5 already triggers a warning.
		if( queueLength >= queueLengthThreshold )
		{
			// Returns -1 while the repeat interval for this queue is still running, which keeps
			// repeated calls from flooding listeners.
			long notificationId = checkToSend(queueName, WARNING);
			if( notificationId > 0 )
			{
				// Resetting clears only the stored id, not the next-send time, so a fresh breach
				// inside the interval stays quiet until the interval ends.
				System.out.println("Sending queue length warning for " + queueName + " with length " + queueLength);
				Notification n = new Notification(
					"com.renrevia.infra.gateway.QueueLengthWarning",
					this,
					notificationId,
					"Queue " + queueName + " has " + queueLength + " queued requests. Please monitor queue carefully to avoid service interruptions.");
				n.setUserData("Warning");
				broadcaster.sendNotification(n);
			}
		}
		else
		{
			//below threshold, clear the stored notification id...
			resetSend(queueName);
		}
	}
	
	/**
	 * Notify that the queue is full.
	 * @param queueName The name of the queue type.
	 * @param queueLength The length of the queue at this time.
	 * 
	 * @see com.renrevia.infra.gateway.RequestQueueMonitor#notifyQueueFull(java.lang.String, int)
	 */
	@Override
	public void notifyQueueFull(String queueName, int queueLength)
	{
		// ERROR outranks WARNING, so a full queue is reported right away even if a warning was
		// just sent.
		long notificationId = checkToSend(queueName, ERROR);
		if( notificationId > 0 )
		{
			System.out.println("Sending queue full error for " + queueName + " with length " + queueLength);
			Notification n = new Notification(
				"com.renrevia.infra.gateway.QueueFull",
				this,
				notificationId,
				"Queue " + queueName + " has reached it's maximum size of " + queueLength + " requests. " +
					"Please identify and resolve the cause of this issue since results in service interuption.");
			n.setUserData("Error");
			broadcaster.sendNotification(n);
		}
	}
	
	/**
	 * Check if a notification should be sent for the queue and if so, assign it an id.
	 * A notification cannot be sent unless the corresponding repeat interval has been surpassed.
	 * @param queueName The name of the queue type.
	 * @param level The level of the warning.
	 * @return long If -1, no notification should be sent otherwise this is the id to use.
	 */
	protected long checkToSend(String queueName, int level)
	{
		// -1 means do not send; every id handed out is at least 1, which is why callers test for >
		// 0.
		long rc = -1;
		
		//check last notification time...
		synchronized( queueName2NotificationSent )
		{
			//store notification time (object array for efficiency)...
			//0 is next date to send, 1 is last Notification ID used, 2 is last level sent
			Object[] info = (Object[])queueName2NotificationSent.get(queueName);
			// Each entry is {next send Date, last id Long or null, last level Integer}; resetSend
			// nulls only the id slot.
			Date nextSend = null;
			Long nId = null;
			Integer nLevel = null;
			if( info != null )
			{
				nextSend = (Date)info[0];
				nId = (Long)info[1];
				nLevel = (Integer)info[2];
			}
			
			Date now = new Date();
			
			//if no next date(first notification), then send and store...
			if( nextSend == null )
			{
				//send and store notice with current date/time plus repeat interval.
				rc = ++notificationSequence;
				Calendar c = Calendar.getInstance();
				c.setTime(now);
				c.add(Calendar.SECOND, notificationRepeatInterval);
				queueName2NotificationSent.put(queueName, new Object[]{c.getTime(), new Long(rc), new Integer(level)});
			}
			//if level > previous level, then send and store...
			else if( (nLevel != null) && (nLevel.intValue() < level) )
			{
				rc = ++notificationSequence;
				Calendar c = Calendar.getInstance();
				c.setTime(now);
				c.add(Calendar.SECOND, notificationRepeatInterval);
				queueName2NotificationSent.put(queueName, new Object[]{c.getTime(), new Long(rc), new Integer(level)});
			}
			//if now is after next date, then send and store...
			else if( now.after(nextSend) )
			{
				if( nId != null )
				{
					//if level == previous level, then use existing id
					if( (nLevel != null) && (nLevel.intValue() == level) )
					{
						// Repeats at the same level reuse the last id, so listeners see the same
						// id again; after resetSend the id slot is null and a new one is issued.
						rc = nId.intValue();
					}
					//otherwise create new id
					else
					{
						rc = ++notificationSequence;
					}
				}
				else
				{
					rc = ++notificationSequence;
				}
				
				//send and store notice with current date/time plus repeat interval.
				Calendar c = Calendar.getInstance();
				c.setTime(now);
				c.add(Calendar.SECOND, notificationRepeatInterval);
				queueName2NotificationSent.put(queueName, new Object[]{c.getTime(), new Long(rc), new Integer(level)});
			}
		}
		
		return rc;
	}
	
	/**
	 * Reset notification data for the specified queueName.
	 * @param queueName The name of the queue type.
	 */
	protected void resetSend(String queueName)
	{
		//reset notification entry...
		synchronized( queueName2NotificationSent )
		{
			if( queueName2NotificationSent.containsKey(queueName) )
			{
				Object[] info = (Object[])queueName2NotificationSent.get(queueName);
				
				if( info != null )
				{
					// The entry and its next-send time stay, so the interval still applies after
					// the queue drops below its threshold.
					info[1] = null;
				}
			}
		}
	}
	
	@Override
	public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) 
	{
		broadcaster.addNotificationListener(listener, filter, handback);
		//clear out past history...
		synchronized( queueName2NotificationSent )
		{
			// Forgets all timing history so that a newly added listener gets current alerts at
			// once; this affects every listener, not only the new one.
			queueName2NotificationSent.clear();
		}
	}

	@Override
	public void removeNotificationListener(NotificationListener listener) throws ListenerNotFoundException 
	{
		broadcaster.removeNotificationListener(listener);
	}

	@Override
	public MBeanNotificationInfo[] getNotificationInfo() 
	{
		// The type strings must match the ones used in checkQueueLength and notifyQueueFull.
		return new MBeanNotificationInfo[]{
			new MBeanNotificationInfo(new String[]{"com.renrevia.infra.gateway.QueueLengthWarning"},
                                  RequestQueueView.class.getName(),
                                  "Warning when queue size reaches unacceptable limits."),
                                  new MBeanNotificationInfo(new String[]{"com.renrevia.infra.gateway.QueueFull"},
                                  RequestQueueView.class.getName(),
                                  "Error when queue is full and can no longer accept more requests.")
		};
	}
}

/*
 * Records one running occurrence of an event definition. It stamps the start time when built,
 * passes descriptive accessors through to the definition, and keeps runtime state: end time, store
 * position, status and suspended events. Instances form a chain, each holding a parent and a
 * current child. Status raised on an instance is passed up through its parents, and the
 * collection, job, task and work-client getters fall back to the parent when the instance has no
 * value of its own. setStoreInfo fixes the stored position once it is established, and suspend and
 * resume move instances in and out of a map keyed by their suspend key.
 */
package com.renrevia.event;

import com.renrevia.log.MessageDefinition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class BasicEventInstance implements EventInstance, ExtendedEventInstance
{
	private static final long serialVersionUID = 8100L;
	static {
		new String("$Id: BasicEventInstance.java 42649 2012-06-18 16:26:55Z dev@vcs.example $");
	};
	protected String appName;
	protected EventDefinition eventDefinition;
	/**
	 * Transient like child and suspendedEventMap, so all three are null after deserialization and
	 * the parent fallbacks in the name getters stop there.
	 */
	protected transient EventInstance parent;
	protected String externalId = "NOT_ESTABLISHED";
	protected String jvmId;
	protected Object[] args;
	protected long startTime;
	/**
	 * Stays -1 until end() records the time; getDuration and hasEnded test it for a positive
	 * value.
	 */
	protected long endTime=-1;
	/**
	 * Stays -1 until setStoreInfo; identity prints NOT_ESTABLISHED while it is not positive.
	 */
	protected int storeId = -1;
	protected transient EventInstance child;
	/**
	 * Starts at 0 and is only lowered through the package-private setStatus(int).
	 */
	protected int status;
	/**
	 * Created on first use and filled only while eventTrackStatus() is true.
	 */
	protected ArrayList statusInstances;
	protected transient LinkedHashMap suspendedEventMap;
	protected int startFileSeq = -1;
	protected int startBlock = -1;
	protected String jvmid;
	protected String collectionName; 
	protected String jobName; 
	protected String taskName; 
	protected String workClientName;
	protected boolean isSuspended;
	protected String storeStringId = "NOT_ESTABLISHED";
	protected int startLine;
	/**
	 * When eventDefinition is non-null, args must have at least getKeyCount() entries, because key
	 * i is read from args[i]. Null entries are replaced in the array passed in, not in a copy.
	 */
	public BasicEventInstance(String appName, String jvmId, EventInstance parent, EventDefinition eventDefinition,
		Object[] args)
	{
		startTime = System.currentTimeMillis();
		this.appName = appName;
		this.jvmId = jvmId;
		this.parent = parent;
		this.eventDefinition = eventDefinition;
		this.args = args;
		// a null key value is replaced by the "null" string
		if (args != null) {
			for(int i = 0; i < args.length; i++) {
				if (args[i] == null) {
					args[i] = "null";
				}
			}
		}		
		// keep the common key values on the event instance
		if(eventDefinition!=null)
		{
		  // Keys match by exact name and the matching value is cast to String, so an argument of
		  // another type throws ClassCastException. If a name appears twice, the later value wins.
		  String[] keys=getKeyNames();
		  for(int i=0;i<getKeyCount();i++) 
		  {
		    if(keys[i].equals("CollectionName") && args[i]!=null)
		      collectionName=(String)args[i];
		    if(keys[i].equals("TaskName") && args[i]!=null)
		      taskName=(String)args[i];
		    if(keys[i].equals("JobName") && args[i]!=null)
		      jobName=(String)args[i];
		    if(keys[i].equals("WorkClient") && args[i]!=null)
		      workClientName=(String)args[i];
		  }
		}
		if(eventDefinition!=null && getCode().equals("LOG_STORE_EXCEPTION"))
		  isLogStoreException=true;
	}
	public String getModule()
	{
	    return eventDefinition.getModule();
	}
	public String getCode()
	{
	    return eventDefinition.getCode();
	}
	public int getInternalId()
	{
	    return storeId;
	}
	public String getExternalId()
	{
	    return externalId;
	}
	public String getStoreStringId()
	{
		return storeStringId;
	}
	public MessageDefinition getMessageDefinition()
	{
	    return eventDefinition.getMessageDefinition();
	}
	public int getAttribute()
	{
	    return eventDefinition.getAttribute();
	}
	public String[] getKeyNames()
	{
	    return eventDefinition.getKeyNames();
	}
	public int getKeyCount()
	{
	    return eventDefinition.getKeyCount();
	}
	public int getOptions()
	{
		return eventDefinition.getOptions();
	}
    public boolean eventOption1()
    {
        return eventDefinition.eventOption1();
    }
    public boolean eventTrackStatus()
    {
        return eventOption1();
    }
    public boolean eventOption2()
    {
        return eventDefinition.eventOption2();
    }
    public boolean eventOption3()
    {
        return eventDefinition.eventOption3();
    }
    public boolean eventOption4()
    {
        return eventDefinition.eventOption4();
    }
    public boolean eventOption5()
    {
        return eventDefinition.eventOption5();
    }
    public boolean eventOption6()
    {
        return eventDefinition.eventOption6();
    }
    public boolean eventOption7()
    {
        return eventDefinition.eventOption7();
    }
    public boolean eventOption8()
    {
        return eventDefinition.eventOption8();
    }
    public boolean isAtomic()
    {
        return eventDefinition.isAtomic();
    }
    public int getDisposition()
    {
        return eventDefinition.getDisposition();
    }
	/**
	 * The new instance shares this instance's definition, so it gets the same code, keys and
	 * options.
	 */
	public EventInstance createInstance(String appName, String jvmId, EventInstance parent, Object[] args)
	{
		return new BasicEventInstance(appName, jvmId, parent, eventDefinition, args);
	}
	public long getStartTime()
	{
		return startTime;
	}
	public long getEndTime()
	{
		return endTime;
	}
	/**
	 * Returns -1 until end() has run. For example, start 1000 and end 1250 give 250.
	 */
	public long getDuration()
	{
		long rc=-1;
		if(endTime>0) {
			rc = endTime - startTime;
		}
		return rc;
	}
	/**
	 * Only the first call records a time; later calls keep the first end time.
	 */
	public void end()
	{
		if(endTime < 0)
		{
			endTime = System.currentTimeMillis();
		}
	}
	public boolean hasEnded()
	{
	    return endTime > 0;
	}	
	public Object[] getArguments()
	{
		return args;
	}
	public EventInstance getParentInstance()
	{
		return parent;
	}
	public String getAppName()
	{
		return appName;
	}
	public int getStoreId()
	{
		return storeId;
	}
	/**
	 * A value counts as established once it is positive. Changing an established store id, file
	 * sequence or block throws, except for app "__bootstrap__", while passing the same values
	 * again is accepted. For example, file sequence 3, block 12, store id 57 and parent store id
	 * 40 give "#3B12I57P40".
	 */
	synchronized public void setStoreInfo(String jvmId, int storeId, int startFileSeq, int startBlock, String externalID, int line)
	{
		if((this.storeId>0 && this.storeId != storeId) && !appName.equals("__bootstrap__")) {
			throw new RuntimeException("Trying to overwrite established event id."+appName+" "+this.storeId+" -> "+storeId);
		}
		if((this.startFileSeq>0 && this.startFileSeq != startFileSeq)&& !appName.equals("__bootstrap__")) {
			throw new RuntimeException("Trying to overwrite established event file Seq."+appName+" "+this.storeId+" -> "+storeId+this.startFileSeq+" -> "+startFileSeq);
		}
		if((this.startBlock>0 && this.startBlock != startBlock)&& !appName.equals("__bootstrap__")) {
			throw new RuntimeException("Trying to overwrite established event file Seq."+appName+" "+this.storeId+" -> "+storeId+this.startBlock+" -> "+startBlock);
		}
		this.storeId = storeId;
		externalId = externalID;
		// The parent's store id is read at this moment, so an unstored or missing parent puts -1
		// into the string, as in "P-1".
		int parentId = parent == null ? -1 : parent.getStoreId();
		storeStringId = "#"+startFileSeq+"B"+startBlock+"I"+storeId+"P"+parentId;
		this.startFileSeq = startFileSeq;
		this.startBlock = startBlock;
		this.jvmid=jvmId;
		this.startLine = line;
	}
	public int getStartLineNumber()
	{
		return startLine;
	}
	public EventInstance getChildInstance()
	{
	    return child;
	}
	public void setChildInstance(EventInstance eventInstance)
	{
	    child = eventInstance;
	}
	/**
	 * The status only moves up or stays level. With status 1, setStatus(x, 4) sets 4, records x if
	 * tracking is on and calls parent.setStatus(x, 4). A later setStatus(y, 2) is ignored and not
	 * passed up. An equal status is accepted, so the same instance can be recorded more than once.
	 */
	public void setStatus(EventInstance eventInstance, int status)
	{
		if(this.status <= status)
		{
		    this.status = status;
			if(eventTrackStatus())
			{
				if(statusInstances == null)
				{
					statusInstances = new ArrayList();
				}
				statusInstances.add(eventInstance);
			}
			if(parent != null)
			{
				parent.setStatus(eventInstance, status);
			}
			
		}
	}
	/**
	 * Skips the ordering check, the tracking and the parent propagation of the public setStatus.
	 */
	void setStatus(int status)
	{
		this.status = status;
	}
	public int getStatus()
	{
		return status;
	}
	/**
	 * The flag must be set before getSuspendKey, which returns null unless the instance is
	 * suspended; the key is then its external id. Instances with equal keys share one map entry,
	 * and the later one replaces the earlier. Throws if the instance is already suspended here or
	 * sits in the child chain of one that is.
	 */
	synchronized public Serializable suspend(EventInstance eventInstance)
	{
		Serializable rc = null;
		if(!isAlreadySuspended(eventInstance))
		{
			eventInstance.setSuspended(true);
		    rc = eventInstance.getSuspendKey();
			if(suspendedEventMap == null)
			{
			    suspendedEventMap = new LinkedHashMap();
			}
			suspendedEventMap.put(rc, eventInstance);
			// a suspended instance is no longer the current child
			if((child != null) && child.equals(eventInstance))
			{
			    child = null;
			}
		}
		else
		{
		    throw new RuntimeException("Attempting to suspend already suspended event instance: "+eventInstance);
		}
		return rc;
	}
	/**
	 * Removing the entry means a second resume with the same key throws.
	 */
	synchronized public EventInstance resume(Serializable key)
	{
		EventInstance rc = null;
		if(suspendedEventMap != null)
		{
		    rc = (EventInstance)suspendedEventMap.remove(key);
		}
		if(rc == null)
		{
        	throw new RuntimeException("Attempting to resume not suspended event instance: "+key);
		}
		rc.setSuspended(false);
		return rc;
	}
	/**
	 * Uses contains on each suspended instance, so any instance below a suspended one in its child
	 * chain also counts as suspended.
	 */
	protected boolean isAlreadySuspended(EventInstance eventInstance)
	{
		boolean rc = false;
		if(suspendedEventMap != null)
		{
			Iterator it = suspendedEventMap.values().iterator();
			while(it.hasNext())
		    {
				EventInstance checkEventInstance = (EventInstance)it.next();
				if(checkEventInstance.contains(eventInstance))
				{
					rc = true;
					break;
				}
		    }
		}
		return rc;
	}
	/**
	 * Returns null rather than an empty collection. The result is a read-only view of the map
	 * values and reflects later suspends and resumes.
	 */
	synchronized public Collection getSuspendedEvents()
	{
	    Collection rc = null;
		if((suspendedEventMap != null) && (suspendedEventMap.size()>0))
		{
	  	    rc = Collections.unmodifiableCollection(suspendedEventMap.values());
		}
		return rc;
	}
	/**
	 * Walks from this instance down the child links, comparing with equals; parents are not
	 * checked.
	 */
	public boolean contains(EventInstance eventInstance)
	{
		boolean rc = false;
		EventInstance compareInstance = this;
		while(compareInstance != null)
		{
			if(compareInstance.equals(eventInstance))
			{
				rc = true;
				break;
			}
			compareInstance = compareInstance.getChildInstance();		    
		}
		return rc;
	}
	public boolean hasSuspendedEvents()
	{
		return (suspendedEventMap != null) && (suspendedEventMap.size()>0);
	}
	/**
	 * Returns a copy, so callers cannot change the recorded list; returns null if nothing was ever
	 * tracked.
	 */
	synchronized public java.util.List getStatusInstances()
	{
		List rc = null;
		if(statusInstances != null)
		{
			rc = new ArrayList(statusInstances);
		}
		return rc;
	}
	/**
	 * Replays each instance through setStatus, so this status rises to at least the highest of
	 * theirs and is passed on to the parents.
	 */
	synchronized public void addStatusInstances(java.util.List newStatusInstances)
	{
		if(newStatusInstances != null)
		{
			for(int i=0; i<newStatusInstances.size(); i++)
			{
				EventInstance eventInstance = (EventInstance)newStatusInstances.get(i);
				setStatus(eventInstance, eventInstance.getStatus());
			}
		}
	}
	public String identity()
	{
		StringBuffer buf = new StringBuffer();
		return identity(buf).toString();
	}
	/**
	 * For code X, store id 57 and status 0 this appends "EventInstance: X, 57". A positive status
	 * adds a space and the display value of EventStatus.getDefaultStatus.
	 */
	public StringBuffer identity(StringBuffer sb)
	{
		sb.append("EventInstance: ").append(eventDefinition.getCode()).append(", ");
		if(storeId > 0)
		{
			sb.append(storeId);
		}
		else
		{
			sb.append("NOT_ESTABLISHED");
		}
		
		int status = getStatus();
		if(status > 0)
		{
			sb.append(" ").append(EventStatus.getDefaultStatus(getStatus()).displayValue);
		}
		return sb;
	}
	public String toString()
	{
		StringBuffer buf = new StringBuffer(super.toString());
		buf.append("(");
		identity(buf).append(")");
		return buf.toString();
	}
	public int getStartFileSeq()
	{
		return startFileSeq;
	}
	public int getStartBlockNumber()
	{
		return startBlock;
	}
	public String getDescription()
	{
		return eventDefinition.getDescription();
	}
	public String getJVMID()
	{
		return jvmid;
	}
	/**
	 * Goes up the parent chain until an instance with its own value is found, or returns null at
	 * the top.
	 */
	public String getCollectionName()
	{
		return collectionName == null && parent != null ? 
			parent.getCollectionName() : collectionName;
	}
	public String getJobName()
	{
		return jobName == null && parent != null ? parent.getJobName() : jobName;
	}
	public String getTaskName()
	{
		return taskName == null && parent != null ? parent.getTaskName() : taskName;
	}
	public String getWorkClientName()
	{
		return workClientName == null && parent != null ? 
			parent.getWorkClientName() : workClientName;
	}
	synchronized public void setSuspended(boolean flag)
	{
		isSuspended = flag;
	}
	synchronized public boolean isSuspended()
	{
		return isSuspended;
	}
	/**
	 * Null while not suspended; otherwise the external id, which stays "NOT_ESTABLISHED" until
	 * setStoreInfo supplies one.
	 */
	synchronized public Serializable getSuspendKey()
	{
		Serializable rc = null;
		if(isSuspended())
		{
			rc = getExternalId();
		}
		return rc;
	}
	/**
	 * Field initializers run before the constructor body, so this false does not undo the value
	 * set in the constructor.
	 */
	protected boolean isLogStoreException=false; // set in the constructor for LOG_STORE_EXCEPTION events
	public boolean isLogStoreException()
	{
	  return isLogStoreException;
	}
}

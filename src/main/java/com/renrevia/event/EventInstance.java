/*
 * Describes a running event. Because it extends EventDefinition, every instance also answers for
 * its definition. On top of that it adds start and end timing, the store position given through
 * setStoreInfo, a parent and child chain, status reporting with the list of instances that caused
 * it, suspension of events under a key, and collection, job, task and work-client names.
 */
package com.renrevia.event;

import java.io.Serializable;
import java.util.List;

public interface EventInstance extends EventDefinition
{
	public String getExternalId();
	public int getInternalId();
	public String getJVMID();
	public Object[]  getArguments();
	public void end();
	public boolean hasEnded();
	public long getStartTime();
	public long getEndTime();
	public long getDuration();
	public EventInstance getParentInstance();
	public String getAppName();
	public int getStoreId();
	public String getStoreStringId();
	public void setStoreInfo(String jvm, int eventId, int startFileSeq, int startBlock, String externalId, int line);
	public int getStartFileSeq();
	public int getStartBlockNumber();
	public int getStartLineNumber();
	public EventInstance getChildInstance();
	public void setChildInstance(EventInstance eventInstance);
	public void setStatus(EventInstance eventInstance, int status);
	public int getStatus();
	public List getStatusInstances();
	public void addStatusInstances(List newStatusInstances);
	public Serializable suspend(EventInstance eventInstance);
	public EventInstance resume(Serializable key);
	public boolean contains(EventInstance eventInstance);
	public boolean hasSuspendedEvents();
	public void setSuspended(boolean flag);
	public boolean isSuspended();	
	public Serializable getSuspendKey();
	public String getCollectionName();
	public String getJobName();
	public String getTaskName();
	public String getWorkClientName();
	public boolean isLogStoreException();
}

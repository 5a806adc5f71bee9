/*
 * Declares the operations a stored event instance offers on top of EventInstance: filling its
 * definition, arguments, times and names, linking it to a parent, and recording storage state
 * through one-way flags such as saved-in-catalog and keys-propagated.
 */
package com.renrevia.event;

public interface StoreEventInstance extends EventInstance
{
  /**
   * Implementations may read key names from the definition here, so setDefinition is expected to
   * come first.
   */
  public void setArguments(Object args[]);
  public void setStartTime(long startTime);
  public void setEndTime(long endTime);
  public void setStartLineNumber(int line);
  public void setMessageCount(int messageCount);
  
  public String getThreadName();
  public void setAppName(String appName);
  public void setThreadName(String threadName);
  
  public void setParentId(int parentId);
  public void setParentInstance(StoreEventInstance parent);
  public void setParentStartFileSeq(int seq);
  public int getParentStartFileSeq();
  
  public EventInstance getDelegatedFromInstance();
  
  public void setLogFileId(int id);
  public int getLogFileId();
  public void setDefinition(EventDefinition def);
  
  public int getParentId();
  public void setSavedInCatalog();
  public boolean isSavedInCatalog();
  public boolean isReceiveEvent();
  public boolean isDelegateEvent();
  public String  getRemoteExternalId();
  public void setRemoteExternalId(String remoteExternalId);
  
  public String getKeyValue(String key);
  public void setStatusInstance(EventStatus eventStatus);
  public EventStatus getStatusInstance();
  public void setColllectionName(String value);
  public void setJobName(String value);
  public void setTaskName(String value);
  /**
   * Gives the number of parent steps to root, or -1 when root is not an ancestor.
   */
  public int getIndentLevel(StoreEventInstance root);
  public boolean isKeysPropogated();
  public void setKeysPropogated();
  /**
   * Returns the nearest receive-event ancestor recorded along the parent chain, or null.
   */
  public StoreEventInstance getTopReceiveParent();
  public boolean isParentInfoSaved();
  public void setParentInfoSaved() ;
  public void setSuspendResumeTimeStamp(long time) ;
  public long getSuspendResumeTimeStamp();
  public void setEventOffset(long offset);
  public long getEventOffset();
}

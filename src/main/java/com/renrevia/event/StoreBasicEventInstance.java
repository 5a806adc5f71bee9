/*
 * Stores one logged event instance, its definition, its argument array and its place in a parent
 * chain. setDefinition and setArguments both rebuild the key-name-to-position map and copy the
 * CollectionName, TaskName, JobName and WorkClient arguments into named fields, so those fields
 * end up filled whichever of the two runs last. setArguments reads key names from eventDefinition,
 * so a definition has to be in place before it is called. Parent links drive getIndentLevel and
 * getTopReceiveParent. The remaining setters and one-way flags record storage progress such as
 * catalog saving, saved parent info and propagated keys.
 */
package com.renrevia.event;

import java.util.HashMap;

public class StoreBasicEventInstance extends BasicEventInstance  implements StoreEventInstance 
{
  
  private static final long serialVersionUID = 8100L;
  
  static {
    new String("$Id: StoreBasicEventInstance.java 42649 2012-06-18 16:26:55Z developer@mail.example $");
  }
  
  

  /**
   * Turned on only by setSavedInCatalog; nothing in this class turns it off again.
   */
  protected boolean savedInCatalog = false;
  
  /**
   * Set in setDefinition when the definition code is RECEIVE_EVENT; setArguments then reads
   * remoteExternalId from the third argument.
   */
  private boolean receiveEvent = false;
  /**
   * Set in setDefinition when the definition code is DELEGATE_EVENT; like receiveEvent it is never
   * reset, even if a later definition has another code.
   */
  private boolean delagateEvent = false;
  private String remoteExternalId;
  /**
   * Maps each key name of the definition to its position in args; later definitions overwrite
   * matching names but never remove names from an earlier definition.
   */
  private HashMap keyToIndex  = new HashMap();
  private String propogatedKeys[];
  private String propogatedValues[];
  /**
   * One-way flag returned by isKeysPropogated and set only by setKeysPropogated.
   */
  private boolean keyWasPropogated = false;
  

  public StoreBasicEventInstance() 
  {
    // All five superclass values start as null and are filled in afterwards through the setters.
    super(null,null,null,null,null);
  }
  
   public int getMessageCount()
  {
    return messageCount;
  }

  public boolean isReceiveEvent()
  {
    return receiveEvent;
  }

  public boolean isDelegateEvent()
  {
    return delagateEvent;
  }

  /**
   * @return the remoteExternalId
   */
  public String getRemoteExternalId()
  {
    return remoteExternalId;
  }

  /**
   * @param remoteExternalId the remoteExternalId to set
   */
  public void setRemoteExternalId(String remoteExternalId)
  {
    this.remoteExternalId = remoteExternalId;
  }

  public void setArguments(Object args[])
  {
    this.args = args;
    // When args is non-null it must hold at least getKeyCount entries, because args[i] is indexed
    // for every key.
    int count = this.eventDefinition.getKeyCount();
    String keys[] = this.eventDefinition.getKeyNames();
    for (int i = 0; i < count; i++)
    {
      String key = keys[i];
      keyToIndex.put(key, new Integer(i));
      // With null args only the key map is built; the named fields keep their earlier values.
      if(args != null)
      {
        // A null argument leaves the field unchanged, and a non-String argument under one of these
        // keys fails the cast.
        if(key.equals("CollectionName") && (args[i]) != null)
          this.collectionName = (String)args[i];
        if(key.equals("TaskName") && (args[i]) != null)
          this.taskName = (String)args[i];
        if(key.equals("JobName") && (args[i]) != null)
          this.jobName = (String)args[i];
        if(keys[i].equals("WorkClient") && (args[i]) != null)
        {
          this.workClientName = (String)args[i];
        }
      }
    }
    // For a RECEIVE_EVENT definition the third argument is taken as the remote external id.
    if (receiveEvent)
      remoteExternalId = (String)args[2];
  }
 public void setStartTime(long startTime)
  {
    this.startTime = startTime;
  }

  public void setEndTime(long endTime)
  {
    this.endTime = endTime;
  }
  
  public void setMessageCount(int messageCount)
  {
    this.messageCount = messageCount;
  }

  public String getThreadName()
  {
    return threadName;
  }

  public static void main(String[] args)
  {
  }

  public EventInstance getDelegatedFromInstance()
  {
    return delegatedFromInstance;
  }
  
  public void setAppName(String appName)
  {
    this.appName = appName;
  }
  
  public void setLogFileId(int id)
  {
    this.logFileId = id;
  }
  
  public int getLogFileId()
  {
    return logFileId;
  }
  
  public void setParentId(int parentId)
  {
    this.parentId = parentId;
  }
  
  public void setThreadName(String threadName)
  {
    this.threadName = threadName;
  }

  public void setDefinition(EventDefinition def)
  {
    eventDefinition = def;
    String code = def.getCode();
    // Both checks use exact string matches, so only these two codes raise the flags.
    if (code.equals("RECEIVE_EVENT"))
      receiveEvent = true;
    if (code.equals("DELEGATE_EVENT"))
      delagateEvent = true;
    int count = def.getKeyCount();
    String keys[] = def.getKeyNames();
    for (int i = 0; i < count; i++)
    {
      String key = keys[i];
      keyToIndex.put(key, new Integer(i));
      // Arguments may already have been stored by setArguments, so the named fields are derived
      // here too and a definition set later still fills them.
      if(args != null)
      {
        if(key.equals("CollectionName") && (args[i]) != null)
          this.collectionName = (String)args[i];
        if(key.equals("TaskName") && (args[i]) != null)
          this.taskName = (String)args[i];
        if(key.equals("JobName") && (args[i]) != null)
          this.jobName = (String)args[i];
        if(keys[i].equals("WorkClient") && (args[i]) != null)
        {
          this.workClientName = (String)args[i];
        }
      }
    }
    // isLogStoreException is raised when the instance code is LOG_STORE_EXCEPTION and is never
    // lowered here.
    if (this.getCode().equals("LOG_STORE_EXCEPTION"))
    {
      isLogStoreException = true;

    }
  }

  public int getParentId()
  {
    return parentId;
  }
  
  public void setSavedInCatalog()
  {
    savedInCatalog = true;
  }
  
  public boolean isSavedInCatalog()
  {
    return savedInCatalog;
  }
  
  /**
   * Looks a key up by position: for keys {JobName, TaskName} and args {"j1"},
   * getKeyValue("JobName") gives "j1", while "TaskName" has index 1, which is not below
   * args.length 1, so it gives null. Unknown keys, missing args and null arguments also give null;
   * other values are returned through toString.
   */
  public String getKeyValue(String key)
  {
    Integer index = (Integer)keyToIndex.get(key);
    if (index == null)
      return null;
    if (args == null)
      return null;
    if (index.intValue() >= args.length)
      return null;
    Object arg = args[index.intValue()];
    if (arg == null)
      return null;
    return arg.toString();
  }

  public void setParentStartFileSeq(int seq)
  {
    this.parentStartFileSeq = seq;
  }

  public int getParentStartFileSeq()
  {
    return parentStartFileSeq;
  }

  public void setStatusInstance(EventStatus eventStatus)
  {
    this.eventStatus = eventStatus;
    // status mirrors the numeric id of the given status, so eventStatus must not be null.
    status = eventStatus.id;
  }
  
  public EventStatus getStatusInstance()
  {
    return eventStatus;
  }
  
  public void setColllectionName(String value) 
  {
    this.collectionName = value;
  }


  public void setJobName(String value) 
  {
    this.jobName = value;
  }


  public void setTaskName(String value) 
  {
    this.taskName = value;
  }
  
  public void setParentInstance(StoreEventInstance parent)
  {
    this.parent = parent;
    // topReceiveParent is recorded only when the direct parent is a receive event; otherwise it
    // keeps its earlier value.
    if(parent != null && parent.isReceiveEvent() )
    {
      topReceiveParent = parent;
    }
  }
  /**
   * Counts parent steps from this instance up to root: 0 when this is root, 2 for this -> p ->
   * root, and -1 when root never appears in the chain. This instance's external id must be
   * non-null for the first comparison.
   */
  public int getIndentLevel(StoreEventInstance root)
  {
    int level = 0;
    if(getExternalId().equals(root.getExternalId()))
      return level;  
    level ++;
    StoreEventInstance parent = (StoreEventInstance)getParentInstance();
    while(parent != null)
    {
      // Parents without an external id are passed over, still adding one level.
      if(parent.getExternalId() != null && parent.getExternalId().equals(root.getExternalId()))
      {
        return level;        
      }
      level++;
      parent = (StoreEventInstance)parent.getParentInstance();
    }
    return -1;
  }
  
  public boolean isKeysPropogated()
  {
    return keyWasPropogated;
  }
  
  public void setKeysPropogated()
  {
    keyWasPropogated = true;
  }
  StoreEventInstance topReceiveParent = null;
  /**
   * Returns the receive-event parent recorded here, otherwise asks the parent, so the result is
   * the nearest receive-event ancestor the chain recorded, or null when none was recorded.
   */
  public StoreEventInstance getTopReceiveParent()
  {
    if(topReceiveParent != null)
      return topReceiveParent;
    if(parent != null)
      return ((StoreEventInstance)parent).getTopReceiveParent();
    return topReceiveParent;
  }
  
  int parentStartFileSeq;
  EventStatus eventStatus;
  protected String threadName;
  private EventInstance delegatedFromInstance;
  private int logFileId;
  private int parentId;
  int messageCount;
  
  /**
   * One-way flag, set only by setParentInfoSaved.
   */
  boolean parenInfoSaved = false;
  
 public boolean isParentInfoSaved()
  {
    return parenInfoSaved;
  }
  
  public void setParentInfoSaved()
  {
    parenInfoSaved = true;
  }
  
  String errWarnEventStackTrace;
  public void setStartLineNumber(int line)
  {
    this.startLine = line;
  }
  
  long suspendResumeTimeStamp;
  public void setSuspendResumeTimeStamp(long time)
  {
    suspendResumeTimeStamp = time;
  }
  public long getSuspendResumeTimeStamp()
  {
    return suspendResumeTimeStamp;
  }

  /**
   * -1 marks an offset that setEventOffset has not set yet.
   */
  long eventOffset = -1;
  public void setEventOffset(long offset)
  {
    this.eventOffset = offset;
  }
  public long getEventOffset()
  {
    return eventOffset;
  }
}

package com.renrevia.event;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Tracks a per-thread stack of nested events: start pushes a child of the current event and end
 * pops back to its parent.
 */
public interface EventManager {

  //// these methods can be used to start and end local events
  public EventInstance start(EventDefinition eventDefinition, Object [] args);
  public void end(EventInstance event);
  /**
   * Unlike end, this only marks and logs the event and leaves the current event unchanged.
   */
  public void markEnded(EventInstance event);

  //// this method can be used to record atomic events
  public EventInstance record(EventDefinition eventDefinition, Object [] args);

  //// these methods can be used to delegate events
  //// to another thread or jvm
  public EventInstance delegate(String source, String target);

  public EventInstance delegateLocateRemote(String source, String target,
                                            String service, String application);

  public EventInstance delegateInvokeRemote(String source, String target,
                                            String service, String transport, String application,
                                            String method);

  public EventInstance delegateChildThread(String parentThreadId);

  //// this method is used to receive a delegated event
  public DelegationEventInstance receive(EventInstance delegatedEvent);

  //// these methods will suspend and resume the supplied
  //// event and its entire hierarchy of children
  public Serializable suspend(EventInstance suspendEvent);
  /**
   * The key is the value returned by suspend and is resolved against the event current at the time
   * of the call.
   */
  public EventInstance resume(Serializable key);

  //// this method can be used to determine is there is an
  //// event currently in effect on the thread
  public EventInstance getCurrentEvent();


  /////////////////////////
  // utility methods
  ////////////////////////

  //// this method can be used to remap event ids on a suspended
  //// event or events (and their children)
  //// mapping from original event id to new event id
  public Map remapSuspendedEvents(List events);
}

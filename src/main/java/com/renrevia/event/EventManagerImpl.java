/*
 * Tracks nested events as a chain. currentInstance is the innermost open event, and each instance
 * links to its parent and to at most one child. start pushes a new child and makes it current, and
 * end pops back to the parent. suspend detaches a branch under a key and makes its parent current,
 * and resume reattaches that branch. record and the delegate methods create instances under the
 * current event without moving it, while receive makes a delegated event current. Each state
 * change is mirrored to the LogWriter, and most public methods are synchronized on the manager.
 */
package com.renrevia.event;

import com.renrevia.infra.Application;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.log.LogWriter;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EventManagerImpl implements EventManager {

  static {
    String __id = "$Id: EventManagerImpl.java 42649 2012-06-18 16:26:55Z builder@corp.example $";
  }

  protected Application app;
  protected String appName;
  protected String jvmId;
  protected LogWriter log;
  /**
   * Null means no event is open, so the next start creates a root event with no parent.
   */
  protected EventInstance currentInstance;
  protected EventInstance initialInstance;

  public EventManagerImpl(Application app, LogWriter log) {
    this(app, log, null);
  }

  /**
   * A non-null instance2Receive becomes the starting current event, so later starts nest under it.
   */
  public EventManagerImpl(Application app, LogWriter log, EventInstance instance2Receive) {
    this.app = app;
    this.appName = app.getRawName();
    this.jvmId = app.instance().getJvmId().toString();
    this.log = log;
    this.currentInstance = instance2Receive;
  }

  public synchronized EventInstance start(EventDefinition eventDefinition, Object [] args) {
    // The new instance is created with the current event as its parent before the open-child
    // check, so the warning can name the new event's code and id.
    EventInstance rc = eventDefinition.createInstance(this.appName, this.jvmId, this.currentInstance, args);
    if (currentInstance != null) {
      EventInstance unEnded = currentInstance.getChildInstance();
      // Each event keeps only one child link. An earlier child that is still open when a new
      // sibling starts is logged, ended and recorded as ended, then replaced.
      if (unEnded != null && !unEnded.hasEnded()) {
        EventLogEvents.logUnfinishedChildEvent(this.log, unEnded.getCode(), unEnded.getExternalId(),
                                               rc.getCode(), rc.getExternalId());
        unEnded.end();
        this.log.endEvent(unEnded);
      }
      currentInstance.setChildInstance(rc);
    }
    this.log.startEvent(rc);
    this.currentInstance = rc;
    return this.currentInstance;
  }

  public synchronized void end(EventInstance event) {
    // Ending the current event just pops to its parent. Otherwise the event must be an ancestor of
    // current. For example, with chain A→B→C and C current, end(A) ends C, then B, then A, and A's
    // parent becomes current.
    if (this.currentInstance.equals(event)) {
      this.currentInstance.end();
      this.log.endEvent(this.currentInstance);
      this.currentInstance = event.getParentInstance();
    } else {
      EventLogEvents.logEndingInvalidEvent(this.currentInstance, event,
                                           new RenreviaRuntimeException("ENDING_INVALID_EVENT"));
      if (findChildAndEnd(event, this.currentInstance)) {
        event.end();
        this.log.endEvent(event);
        this.currentInstance = event.getParentInstance();
      } else {
        // Reached when the event is neither current nor an ancestor of current; nothing has been
        // ended at this point.
        throw new RenreviaRuntimeException("BAD_EVENT", new Object[] {event, this.currentInstance});
      }
    }
    // Ending a root event leaves no current event, which is only reported as a printed stack
    // trace, not thrown. Otherwise the new current event's child link is cleared.
    if (this.currentInstance == null) {
      new RenreviaRuntimeException("!!!Ended last event " + event).printStackTrace();
    } else {
      this.currentInstance.setChildInstance(null);
    }
  }

  // searches the children of event for target, forcing every event on the way down to end
  protected boolean findChildAndEnd(EventInstance event, EventInstance target) {
    // Walks down the single-child chain from event. When target is a direct child, it ends target
    // and unlinks target's child. On the way back up it ends each intermediate event and unlinks
    // its child. It returns false without changing anything if the chain runs out first, and
    // throws if target still has an open child.
    boolean rc = false;

    EventInstance child = event.getChildInstance();
    if (child != null) {
      if (child.equals(target)) {
        System.out.println("forcing end of " + child);
        child.end();
        this.log.endEvent(child);
        EventInstance unEnded = child.getChildInstance();
        if (unEnded != null && !unEnded.hasEnded()) {
          throw new RenreviaRuntimeException("UNFINISHED_NESTED_EVENT", new Object [] {event, child, unEnded});
        }
        child.setChildInstance(null);
        rc = true;
      } else {
        rc = findChildAndEnd(child, target);
        if (rc) {
          System.out.println("!forcing end of " + child);
          child.end();
          this.log.endEvent(child);
          child.setChildInstance(null);
        }
      }
    }

    return rc;
  }

  /**
   * Ends and logs the event without touching currentInstance or any parent or child links.
   */
  public synchronized void markEnded(EventInstance event) {
    event.end();
    this.log.endEvent(event);
  }

  public synchronized EventInstance record(EventDefinition eventDefinition, Object [] args) {
    EventInstance rc = eventDefinition.createInstance(this.appName, this.jvmId, this.currentInstance, args);
    // The current event is not moved. Only an atomic definition with a current event sets a status
    // on that event, keyed by the new instance, with the definition's disposition.
    if (this.currentInstance != null && eventDefinition instanceof AtomicEventDefinition) {
      AtomicEventDefinition ed = (AtomicEventDefinition)eventDefinition;
      this.currentInstance.setStatus(rc, ed.getDisposition());
    }
    this.log.recordEvent(rc);
    return rc;
  }

  protected synchronized EventInstance delegate(EventDefinition eventDefinition, Object [] args) {
    // Delegated instances get the current event as parent but are neither made current nor linked
    // as its child. The null ExternalEventId slot is filled later, in setStoreInfo.
    EventInstance rc = new SendRemoteEventInstance(appName, jvmId, currentInstance, eventDefinition, args);
    this.log.delegateEvent(rc);
    return rc;
  }

  public EventInstance delegate(String source, String target) {
    EventInstance rc = new SendLocalEventInstance(this.appName, this.jvmId, this.currentInstance,
                                                   EventLogEvents.DELEGATE_EVENT, new Object[] {source, target, null, null});
    this.log.delegateEvent(rc);
    return rc;

  }

  public EventInstance delegateInvokeRemote(String s, String t, String service,
                                            String transport, String application, String method) {
    return delegate(EventLogEvents.INVOKE_REMOTE, new Object[] {s, t, null, service, transport, application, method});
  }


  public EventInstance delegateLocateRemote(String s, String t,
                                            String service, String application) {
    return delegate(EventLogEvents.LOCATE_REMOTE, new Object [] {s, t, null, service, application});
  }

  public synchronized EventInstance delegateChildThread(String parentThreadId) {
    EventInstance rc = new ThreadStartEventInstance(appName, jvmId, currentInstance, parentThreadId);
    this.log.delegateEvent(rc);
    return rc;

  }

  public synchronized DelegationEventInstance receive(EventInstance delegatedEvent) {
    // The new instance takes the previous current event as its parent and replaces it as current,
    // so later starts nest under the received delegation.
    DelegationEventInstance rc = new DelegationEventInstanceImpl(this.appName, this.jvmId,
                                                                  this.currentInstance, delegatedEvent);

    //set parent to current, then make it now current
    this.currentInstance = rc;

    // For thread delegations, the target is set to the receiving thread's name.
    if (delegatedEvent instanceof ThreadStartEventInstance) {
      ((DelegationEventInstance)this.currentInstance).setTarget(Thread.currentThread().getName());
    }

    this.log.receiveEvent(this.currentInstance);
    return rc;
  }

  public synchronized Serializable suspend(EventInstance suspendedInstance) {
    Serializable suspendedKey = null;
    EventInstance parentInstance = null;

    // The instance must be the current event or one of its ancestors, and it must have a parent.
    // The parent holds it under the returned key and becomes current, which detaches that instance
    // and everything below it from the active chain.
    if (!this.currentInstance.equals(suspendedInstance) && !isKnownInstance(suspendedInstance)) {
      throw new RuntimeException("Attempting to suspend unknown event instance: " + suspendedInstance);
    }

    parentInstance = suspendedInstance.getParentInstance();
    if (parentInstance == null) {
      throw new RuntimeException("Attempting to suspend top most event instance: " + suspendedInstance);
    }

    suspendedKey = parentInstance.suspend(suspendedInstance);
    suspendedInstance.setSuspended(true);
    this.currentInstance = parentInstance;

    this.log.suspendEvent(suspendedInstance, this.currentInstance, System.currentTimeMillis());

    return suspendedKey;
  }

  protected boolean isKnownInstance(EventInstance suspendedInstance) {
    boolean rc = false;
    EventInstance parentInstance = this.currentInstance;
    while (parentInstance != null) {
      if (parentInstance.equals(suspendedInstance)) {
        rc = true;
        break;
      }
      parentInstance = parentInstance.getParentInstance();
    }

    return rc;
  }

  // resumes the event and makes its deepest non-suspended descendant current
  public synchronized EventInstance resume(Serializable suspendedKey) {
    // The key is resolved by the current event, so resume must run while the parent that did the
    // suspend is current, which is how suspend leaves it. The loop then descends through children
    // that are not suspended. For example, resuming B, whose child C has a suspended child D,
    // makes C current.
    EventInstance rc = currentInstance.resume(suspendedKey);
    EventInstance rci = rc;
    do {
      EventInstance tmp = rci.getChildInstance();
      if (tmp != null && !tmp.isSuspended())
        rci = tmp;
      else
        break;
    } while (true);
    currentInstance = rci;
    rc.setSuspended(false);
    this.log.resumeEvent(rc, currentInstance, System.currentTimeMillis());
    return currentInstance;
  }

  public synchronized EventInstance getCurrentEvent() {
    return currentInstance;
  }

  public synchronized Map remapSuspendedEvents(List suspendedEvents) {
    Map rc = new HashMap();
    // The returned map holds old-to-new external ids for every listed event and for all suspended
    // events nested under them.
    for (int i = 0; i < suspendedEvents.size(); i++) {
      EventInstance ei = (EventInstance)suspendedEvents.get(i);
      remapSuspendedEvent(ei, rc);
    }
    return rc;
  }

  protected void remapSuspendedEvent(EventInstance ei, Map keyMapping) {
      //first remap the event
      EventInstance nei = start(ei, ei.getArguments());
      this.log.restartEvent(ei, nei);

      //next remap all the events in the hierarchy
      if (ei instanceof ExtendedEventInstance) {
        ExtendedEventInstance eei = (ExtendedEventInstance)ei;
        Collection seis = eei.getSuspendedEvents();
        if (seis != null) {
          for (Iterator it = seis.iterator(); it.hasNext(); ) {
            EventInstance sei = (EventInstance)it.next();
            remapSuspendedEvent(sei, keyMapping);
          }
        }
      } else {
        System.out.println("not an ExtendedEventInstance " + ei);
      }

      //now remember mapping
      keyMapping.put(ei.getExternalId(), nei.getExternalId());
      //finally suspend the remaped event
      suspend(nei);
  }
}

/*
 * Keeps per-thread bookkeeping in an inheritable thread-local: a hierarchy string made from thread
 * and group names, a lazily filled thread name, and two event slots. When a thread is created,
 * childValue runs in the creating thread and builds the child's entry from the parent's, numbering
 * it by the parent's childCount. If an execution context with an event manager exists, it also
 * attaches a delegated event. The child's own name is appended on the first getter call made on
 * the child thread. getDelegatedEvent hands the delegated event out once, and threadEvent is ended
 * through endThreadEvent or at finalization.
 */
package com.renrevia.infra;

import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;

public class ThreadInfo {
	
	/**
	 * Turned on only when the com.renrevia.infra.ThreadInfo system property contains "trace"; it
	 * gates every diagnostic print in this class.
	 */
	protected static boolean TRACE_THREAD_INFO =  false;
	private static ThreadLocal     threadInfo;
	static {
		try {
			String tmp = System.getProperty("com.renrevia.infra.ThreadInfo");
			if (tmp != null && (tmp.indexOf("trace") >= 0)) {
				TRACE_THREAD_INFO = true;
			}
		} catch (SecurityException x) {
			/* Do not set TRACE_THREAD_INFO */
		}
		threadInfo = new InheritableThreadLocal() {
			//Supplies initial value of a thread-local variable
			public Object initialValue() {
				return new ThreadInfo();
			}
			//Computes the child's initial value of an inheritable thread-local variable given in the form of parent's value.
			protected Object childValue(Object parent) {
				// makes sure the parent's name and hierarchy are set before the child copies them
				((ThreadInfo)parent).getThreadName();
				// The copy constructor locks the parent while reading and bumping childCount, so
				// sibling threads get distinct numbers.
				ThreadInfo rc = new ThreadInfo((ThreadInfo)parent);
				Execution parentContext = Execution.context();
				if (parentContext != null) {
					EventManager em = parentContext.eventManager();
					if (em != null) {		
						rc.setDelegatedEvent(em.delegateChildThread(Thread.currentThread().getName()));
					}
					else {
						if (TRACE_THREAD_INFO) {
							System.out.println("threadInfo: no em");
						}
					}
				}
				else {
					if (TRACE_THREAD_INFO) {
						System.out.println("threadInfo: no pc");
					}
				}
				if (TRACE_THREAD_INFO) {
					System.out.println("threadInfo: " + rc);
				}
				return rc;
			}
		};
		// Creates the entry for the thread that runs this static initializer, through
		// initialValue.
		threadInfo.get(); // force initial value
	}
	
	protected String parentHierarchy;
	protected int childCount;
	/**
	 * For example, a root thread "main" in group "main" gives "main@main". Its first child starts
	 * as "main@main#0." and becomes "main@main#0.worker@main" once a thread named "worker" reads
	 * its name.
	 */
	protected String threadHierarchy;
	protected String threadName;
	protected EventInstance threadEvent;
	protected EventInstance delegatedEvent;
	protected String creationLocation;
	public ThreadInfo() {
		Thread t = Thread.currentThread();
		parentHierarchy = "";
		// Root entries know their thread at once, so the name and hierarchy are filled here, not
		// lazily.
		threadHierarchy = buildThreadHierachy(t);
		threadName = t.getName();
		creationLocation = RenreviaException.formatStackTrace(new RuntimeException("Thread Creation"));
	}
	
	public ThreadInfo(ThreadInfo parentInfo) {
		synchronized (parentInfo) {
			parentHierarchy = parentInfo.threadHierarchy;
			threadHierarchy = parentInfo.threadHierarchy + "#" + (parentInfo.childCount) + "."; // set to nominal name
			parentInfo.childCount++; 
		}
		// threadName stays null here, so the first getter call on the new thread fills it in.
		creationLocation = RenreviaException.formatStackTrace(new RuntimeException("Thread Creation"));
	}
	
	public String getParentHierarchy() {
		return parentHierarchy;
	}
	
	protected String buildThreadHierachy(Thread t) {
		StringBuffer sb = new StringBuffer();
		// Replaces "@", "#" and "." in names so they cannot be mistaken for the separators used in
		// the hierarchy.
		sb.append(t.getName().replaceAll("[@#.]", "_"))
		  .append("@")
		  .append(t.getThreadGroup().getName().replaceAll("[@#.]", "_"));
		return sb.toString();
	}
	
	/**
	 * Debugging method.  Dumps the <code>creationLocation</code> attribute to <code>stderr</code>.
	 */
	void printCreationLocation() {
		if (TRACE_THREAD_INFO) {
			System.err.println("threadInfo: hierarchy = " + threadHierarchy );
			System.err.println("threadInfo: creationLocation = " + creationLocation );
		}
		return;
	}
	
	public synchronized String getThreadName() {
		if (threadName == null) {
			setThreadName();
		}
		return threadName;
	}
	
	public synchronized String getThreadHierarchy() {
		if (threadName == null) {
			// setThreadName sets both name and Hierachy
			setThreadName(); 
		}
		return threadHierarchy;
	}
	
	/**
	 * Uses the current thread, so it must first run on the thread that owns this entry; it is only
	 * reached from the synchronized getters.
	 */
	protected void setThreadName() {
		Thread t = Thread.currentThread();
		threadName = t.getName();
		// add the actual thread name to the end of the threadHierarchy
		threadHierarchy = threadHierarchy + buildThreadHierachy(t);
		return;
	}
		
	public synchronized String toString() {
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append("(").append(getThreadHierarchy());
		if (delegatedEvent != null) {
			sb.append(", delegatedEvent=").append(delegatedEvent.getExternalId());
		}
		if (threadEvent != null) {
			sb.append(", threadEvent=").append(threadEvent.getExternalId());
		}
		sb.append(")");
		return sb.toString();
	}

	public synchronized void setDelegatedEvent(EventInstance delegatedEvent) {
		if (delegatedEvent != null) {
			// A delegated event may be set only once; a null argument is ignored.
			if (this.delegatedEvent != null) {
				throw new RuntimeException("Trying to reset delegatedEvent for " + toString());
			}
			this.delegatedEvent = delegatedEvent;
		}
		return;
	}

	public synchronized void setThreadEvent(EventInstance threadEvent) {
		if (threadEvent != null) {
			if (this.threadEvent != null) {
				throw new RuntimeException("Trying to reset threadEvent for " + toString());
			}
			// A threadEvent is refused while a delegated event is still unclaimed.
			if (delegatedEvent != null) {
				throw new RuntimeException("Trying to reset threadEvent for " + toString());
			}
			this.threadEvent = threadEvent;
		}
		return;
	}

	public synchronized EventInstance getThreadEvent() {
		return threadEvent;
	}


	public synchronized EventInstance getDelegatedEvent() {
		EventInstance rc = delegatedEvent;
		// Consuming read: a second call returns null, and clearing it lets setThreadEvent succeed
		// afterwards.
		delegatedEvent = null;
		return rc;
	}

	protected synchronized void endThreadEvent(Execution context, boolean calledFromForeignThread) {
		// Events carrying INSTANCE_EVENT's code are never ended here.
		if (shouldEndEvent(threadEvent)) {
			EventInstance eventInstance = threadEvent;
			threadEvent = null;
			// The owning thread ends the event fully; a foreign caller only marks it ended.
			if (!calledFromForeignThread) {
				context.eventManager().end(eventInstance);
			}
			else {
				context.eventManager().markEnded(eventInstance);
			}
			context.log().rundown();
		}
		return;
	}

	protected static boolean shouldEndEvent(EventInstance eventInstance) {
		return eventInstance != null && ! eventInstance.getCode().equals(InfraLogEvents.INSTANCE_EVENT.getCode());
	}
	
	public void finalize() throws Throwable {
		if (TRACE_THREAD_INFO) {
			System.err.println("threadInfo " + getThreadHierarchy() + " was finalized");
		}
		// A leftover event is ended as from a foreign thread. Without a context, the reference is
		// just dropped.
		if (shouldEndEvent(threadEvent)) {
			Execution context = Execution.context();
			if (context != null) {
				endThreadEvent(context, true);
			}
			else {
				EventInstance eventInstance = threadEvent;
				threadEvent = null;
			}
		}
		super.finalize();
	}
	
	public static ThreadInfo threadInfo() {
		// On a thread with no inherited entry, the first call creates a root entry via
		// initialValue.
		return (ThreadInfo)threadInfo.get();
	}

}

/*
 * Builds the scheduler service from its configuration section and gives callers a dynamic proxy
 * that sends most calls to one daemon worker thread, so the implementation runs them one at a
 * time. newInstance creates the implementation once, starts the worker and blocks until the
 * worker's first pass signals the queue. The proxy handler runs Object methods on itself and
 * asynchronous-interface methods on the caller's thread. It queues every other call as a request
 * array and waits on it, and the worker stores the result or throwable back in that array. When
 * the worker's loop ends, every request still queued fails.
 */
package com.renrevia.scheduler;

import com.renrevia.config.Config;
import com.renrevia.config.ConfigException;
import com.renrevia.config.ConfigUtils;
import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;
import com.renrevia.infra.Application;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.Instance;
import com.renrevia.infra.trnsp.ContextService;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.revision.AbstractServiceManager;
import com.renrevia.util.IReadWriteLock;
import com.renrevia.util.mail.EmailGroup;
import com.renrevia.util.reflect.ReflectUtils;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SchedulerServiceManager extends AbstractServiceManager
{
    static { new String("$Id: SchedulerServiceManager.java 42649 2012-06-18 16:26:55Z builder@vcs.example $"); }

    static private final String DIRECTORY     = "directory";
    static private final String TIME_TO_DIE   = "time-to-die";
    static private final String EMAIL_GROUP   = "notify-group";
    static private final String TEST_COUNT    = "test-mode-count";
    static private final String SUB_BY_COUNT  = "subcoll-by-count";
    static private final String SUB_BY_SIZE   = "subcoll-by-size";

    /**
     * Set computed once for AsynchronousSchedulerService; a proxied method whose declaring class
     * is in it bypasses the worker.
     */
    protected static Set asynchClasses = ReflectUtils.getImplementingInterfaces(AsynchronousSchedulerService.class);

    /**
     * Created once under this manager's monitor, then shared by the proxy handler and the worker
     * thread.
     */
    protected SchedulerServiceImpl impl   = null;
    protected SchedulerService     proxy  = null;
    /**
     * FIFO of pending five-slot request arrays; its monitor also guards the start-up handshake
     * between newInstance and the worker.
     */
    protected ArrayList            queue  = new ArrayList();
    protected Thread               worker = null;
    protected Object               shutdownLock = new Object();
    /**
     * Read and written only under shutdownLock; set when worker initialization fails and checked
     * before each request is queued.
     */
    protected boolean              isShutdown = false;

    /**
     * Always refuses, so the scheduler can only be obtained through newInstance.
     */
    protected Object newSynchInstance(ContextService service, Application app) throws TransportException
    {
        throw new TransportException("The scheduler is not a synchronizable service.");
    }
    
    /**
     * Reads the configuration section for the Scheduler Service,
     * instantiates the Scheduler Service Object and sets up the
     * worker thread. 
     * 
     * @return Proxy object associated with the Scheduler Service.
     */
    protected Object newInstance(ContextService service, Application app, ExecutionMode mode) throws TransportException
    {
        // The manager's monitor keeps concurrent first calls from building two implementations or
        // starting two workers.
        synchronized (this)
        {
            // do not recreate if already created
            if (impl == null)
            {
                Config config = app.config();

                Map m = null;
                try
                {
                    // The section is read as a Map of the keys above; a ConfigException becomes a
                    // TransportException carrying only the error code.
                    m = (Map) config.get(service.key);
                }
                catch (ConfigException ex)
                {
                    throw new TransportException("SCHEDULER_CONFIG_ERROR");
                }

                String directoryName = ConfigUtils.returnString(Execution.context().getDataPath((String)m.get(DIRECTORY)));
                File directory = new File(directoryName);
                // Fails if the directory exists but is not writable, or is missing and cannot be
                // created.
                if ((directory.exists() && !directory.canWrite()) || (!directory.exists() && !directory.mkdirs()))
                {
                    throw new SchedulerRuntimeException("SCHEDULER_PERSIST_DIRECTORY_INVALID");
                }

                long timeToDie  = ConfigUtils.returnLong((Long)(m.get(TIME_TO_DIE)));
                EmailGroup notifyGroup  = (EmailGroup)(m.get(EMAIL_GROUP));
                int testModeCount = ConfigUtils.returnInt((Integer)(m.get(TEST_COUNT)));
                int subcollCount = ConfigUtils.returnInt((Integer)(m.get(SUB_BY_COUNT)));
                int subcollSize = ConfigUtils.returnInt((Integer)(m.get(SUB_BY_SIZE)));

                impl = new SchedulerServiceImpl(directory, notifyGroup, timeToDie, testModeCount, subcollCount, subcollSize,
                                                 this);
                // impl must already be assigned, because the SchedulerProxy constructor reads
                // impl.toString().
                proxy = (SchedulerService)Proxy.newProxyInstance(impl.getClass().getClassLoader(),
                                                                      new Class[] {SchedulerService.class},
                                                                      new SchedulerProxy());

                // The queue lock is held before the worker starts, so the worker cannot reach its
                // own synchronized(queue) and notify until wait has released the lock; the signal
                // cannot be missed.
                synchronized (queue)
                {
                    worker = new SchedulerWorker();
                    worker.start();
                    try
                    {
                        queue.wait();
                    }
                    catch (InterruptedException ex)
                    {
                        // An interrupt while waiting for the worker is turned into a ThreadDeath
                        // with the interrupt as its cause.
                        ThreadDeath td = new ThreadDeath();
                        td.initCause(ex);
                        throw td;
                    }
                }
            }
        }
        // Later calls skip construction and return the same proxy.
        return proxy;
    }

    protected void shutdown()
    {
        synchronized (shutdownLock)
        {
            isShutdown=true;
        }
    }
    
    protected boolean isShutdown()
    {
        boolean isShutdown;
        synchronized (shutdownLock)
        {
            isShutdown=this.isShutdown;
        }
        return isShutdown;
    }

    /**
     * This class is associated with the proxy object and handles
     * all operations, i.e. passes data to the worker thread.
     *  
     */
    class SchedulerProxy implements InvocationHandler
    {
        protected String toString;
        SchedulerProxy()
        {
            // The string is built once from the handler's default toString plus impl's in
            // parentheses.
            StringBuffer buf = new StringBuffer(super.toString());
            buf.append("(").append(impl.toString()).append(")");
            toString = buf.toString();
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            Object rc = null;

            Class declaringClass = method.getDeclaringClass();
            
            // toString, equals and hashCode run on this handler, so the proxy's toString returns
            // the string built above.
            if (declaringClass.equals(Object.class))
            {
                // invoke method locally
                rc = method.invoke(this, args);
            }
            else if (asynchClasses.contains(declaringClass))
            {
                // allow asynchronous methods thru without worker thread and use default application
                try
                {
                    rc = method.invoke(impl, args);
                }
                catch (InvocationTargetException ex)
                {
                    // Unwraps reflection so the caller sees the implementation's own exception.
                    throw (ex.getCause() != null) ? ex.getCause() : ex;
                }
            }
            else
            {
                // pass to worker thread and wait for response
                ArchExecution context = ArchExecution.context();

                // Slots: method, arguments, application raw name, application lock, and slot 4 for
                // the worker's result.
                Object[] request = new Object[]
                {
                    method,
                    args,
                    context.getRawName(),
                    context.assureAppLock(),
                    null
                };

                // The caller holds the request's monitor from queuing until wait releases it, so
                // the worker's notify on the request cannot come before the wait.
                synchronized (request)
                {
                    synchronized (queue)
                    {
                        // Checked under the queue lock, so after shutdown() no new request enters
                        // the queue.
                        if (isShutdown())
                        {
                            throw new SchedulerShutdownException();
                        }        
                        queue.add(request);
                        queue.notify();                        
                    }

                    try
                    {
                        request.wait();
                    }
                    catch (InterruptedException ex)
                    {
                        // The request stays in the queue; the worker may still run it later.
                        throw new SchedulerShutdownException();
                    }

                    // A Throwable result (what the scheduler method threw) is rethrown to the caller.
                    Object o = request[4];
                    if (o instanceof Throwable)
                    {
                        throw ((Throwable)o);
                    }
                    rc = o;
                }
            }
            return rc;
        }

        public String toString()
        {
            return toString;
        }
    }

    /**
     * This class is the worker thread that simulates a real
     * threaded implementation, but executes requests serially.
     * 
     */
    class SchedulerWorker extends Thread
    {
        SchedulerWorker()
        {
            super("Scheduler");
            setDaemon(true);
        }

        public void run()
        {
            // The current event is captured once at start-up and passed to every request's
            // execution context.
            EventManager _eventManager = Execution.context().eventManager();
            EventInstance currentEvent = _eventManager.getCurrentEvent();
            // preserve event, but not application, repository, or user
            SchedulerLogEvents.recordSchedulerStart();
            try
            {
                // Suspended events are remapped by the event manager before the worker serves any
                // request.
                impl.initialize();
                List suspendedEvents = impl.getSuspendedEvents();
                if(suspendedEvents != null && suspendedEvents.size() > 0)
                {
                	Map mappings = _eventManager.remapSuspendedEvents(suspendedEvents);
                	impl.setSuspendedEventMap(mappings);
                }
            }
            catch (RuntimeException ex)
            {
                // mark the service shut down and wake newInstance so nothing waits on a dead worker
                synchronized (queue)
                {
                    shutdown();
                    queue.notify();
                }
                // Rethrowing ends the worker thread; later queued calls are refused by the
                // shutdown check in the proxy.
                throw ex;
            }
            
            // Clears the context used during initialization; each request then sets its own.
            ArchExecution.resetContext();
            try
            {
                Object[] request;
                for (;;)
                {
                    request = null;
                    if (impl.isShutdown())
                        break;
                    if (isInterrupted())
                        break;

                    synchronized (queue)
                    {
                        // On the first pass this wakes newInstance; later it wakes any other
                        // thread waiting on the queue monitor.
                        queue.notify();
                        if (queue.size() > 0)
                        {
                            request = (Object[])queue.remove(0);
                        }
                        else
                        {
                            try
                            {
                                // The 60-second limit makes the loop recheck impl.isShutdown()
                                // even when no request arrives.
                                queue.wait(60*1000);
                            }
                            catch (InterruptedException ex)
                            {
                                continue;
                            }
                        }
                    }

                    // Null when the wait ended without a request queued.
                    if (request != null)
                    {
                        Method m = (Method)request[0];
                        Object[] args = (Object[])request[1];
                        String rawName = (String)request[2];
                        IReadWriteLock appLock = (IReadWriteLock)request[3];
                        // The slots are cleared once they have been read, so the array keeps only
                        // the result placed in slot 4.
                        Arrays.fill(request, null);

                        try
                        {
                        	// by setting the execution context here, each call will automatically
                        	// acquire the application's read lock.
                        	
                            Application app = Instance.getInstance().getApplicationByRawName(rawName);
                            appLock.getReadLock();
                            // Built from the request's application and its lock, so the call runs
                            // as if on the caller's application.
                            ArchExecution context = app.createExecutionContext(currentEvent, appLock);
                            ArchExecution.setContext(context);
                            try
                            {
                                request[4] = m.invoke(impl, args);
                            }
                            finally
                            {
                            	// no need to check for null
                            	// right-side will throw NPE if null
                                appLock.releaseReadLock();
                            }
                        }
                        catch (Throwable t)
                        {
                            // Failures go to standard output; the throwable still reaches the
                            // caller through slot 4.
                            System.out.println("unable to process scheduler request: " + m);
                            // the caller gets what the scheduler threw, not the reflection wrapper
                            request[4] = (t instanceof InvocationTargetException && t.getCause() != null) ? t.getCause() : t;
                        }
                        finally
                        {
                            ArchExecution.resetContext();
                        }

                        // The caller is blocked in request.wait() by now, as it held this monitor
                        // until waiting.
                        synchronized (request)
                        {
                            request.notify();
                        }
                    }
                }
                // Requests left after the loop ends get a TransportException in slot 4, which the
                // waiting caller rethrows.
                synchronized (queue)
                {
                    while (queue.size() > 0)
                    {
                        request = (Object[])queue.remove(0);
                        Arrays.fill(request, null);
                        request[4] = new TransportException("Scheduler has been shutdown!");
                        synchronized (request)
                        {
                            request.notify();
                        }
                    }
                }
            }
            finally
            {
            	_eventManager = null;
                ArchExecution.resetContext();
            }
        }
    }

    /**
     * for testing only
     * @param args - command line parameters
     * @throws Exception 
     */
    public static void main(String[] args) throws Exception
    {
        // Manual check through the proxy; synchTest goes through the worker thread.
        SchedulerService s = ArchExecution.context().scheduler();
        s.asynchTest();
        s.synchTest();
        s.isShutdown();
    }
}

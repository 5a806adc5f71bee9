package com.renrevia.content.im;

import com.renrevia.content.ContentLogEvents;
import com.renrevia.content.Document;
import com.renrevia.scheduler.job.TaskStatus;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * A producer/consumer queue: the crawler adds documents, and a fixed number of download threads
 * take them. The queue list is the monitor for its contents, for complete and for the counters;
 * "this" guards the consumers array and the thread group.
 */
public class DownloadQueue implements IIMLogConstants {

    static {
        new String("$Id: DownloadQueue.java 57767 2014-01-28 10:05:57Z dev2@mail.example $"); //$NON-NLS-1$
    }
    
    /**
     * Operation codes for addDocument. Any other value makes it throw IllegalArgumentException.
     */
    final static int OP_NEW = 0;
    final static int OP_MODIFIED = 1;
    final static int OP_DELETED = 2;
    final static int OP_IGNORE = -1;
    
    protected IMChannelCrawlerConfig conf;
    protected IMCrawler crawler;
    
    protected Map Languag2ReplacementTokens;
    protected PoolingHttpClientConnectionManager manager;
    protected CloseableHttpClient client;
    /**
     * queue is a list of documents up for processing. All operations
     * adding to the queue or removing from the queue are synchronized
     * on it.
     */
    
    protected ArrayList queue;
    
    /**
     * complete indicates that no more documents will be added to
     * the queue
     */
    
    protected boolean complete;
    
    /**
     * threadGroup is the only group of threads that this object owns
     */
    
    protected ThreadGroup threadGroup;
    
    /**
     * consumers is the list of threads that process documents as they
     * are added onto the queue..
     */
    
    protected Thread[] consumers;
    
    /**
     * consumerIndex is the number used in the name of the next
     * consumer thread
     */
    
    protected int consumerIndex;
    
    /**
     * threadPriorityDelta is the number of levels away from the default
     * priority to set each thread that is created. 
     */
    
    protected int threadPriorityDelta;
    
    /**
     * shouldExit is a flag that is set when waiting for the download
     * threads to complete is interrupted
     */
    
    protected boolean shouldExit;
    
    
    /**
     * errors contains a list of documents on which errors occurred while
     * processing
     */
    
    protected ArrayList errors;
    
    /**
     * maxErrorCount indicates the maximum number of errors allowed
     * for a collection
     */
    
    protected int maxErrorCount = Integer.MAX_VALUE;
    
    /**
     * requiresPreprocessing will be set to true if one or more of
     * the download threads requires preprocessing with the IQ preprocessor
     */
    protected boolean requiresPreprocessing;
    
    /**
     * totalCount stores the total count of objects to process.
     */
    
    protected int totalCount;
    
    /**
     * newCount indicates the number of new documents that have been 
     * added to the queue.
     */
    protected int newCount;

    /**
     * deletedCount indicates the number of deleted documents that have been 
     * added to the queue.
     */
    protected int deletedCount;
    
    /**
     * modifiedCount indicates the number of modified documents.
     */
    protected int modifiedCount;
    
    
    /**
     * taskStatus is the status of the task running this queue
     */
    protected TaskStatus taskStatus;
    
    /**
     * isTestMode indicates if this is running in test mode.
     */
    protected boolean isTestMode;
    
    /**
     * testModeRemaining indicates the maximum number of documents remaining to be processed
     * in test mode. 
     */
    protected int testModeRemaining;
    
    protected RequestConfig.Builder requestBuilder;
    protected RequestConfig requestConfig;

    /**
     * Constructor for DownloadQueue
     * 
     * @param conf          the configuration for this Content Collection
     * @param crawler       the crawler that calls this queue
     * 
     */
    public DownloadQueue(IMChannelCrawlerConfig conf, IMCrawler crawler) {
        super();
        this.conf = conf;
        this.crawler = crawler;
        this.Languag2ReplacementTokens = crawler.getLanguag2ReplacementTokens();
        this.threadPriorityDelta = conf.getThreadPriorityDelta();
        this.consumers = new Thread[conf.getConsumerSize()];
        queue = new ArrayList();
        errors = new ArrayList();
        manager = new PoolingHttpClientConnectionManager();
        requestBuilder = RequestConfig.custom();
        // Per-route and total connections both equal the number of consumers, so every download
        // thread can hold one connection without waiting on the pool.
        manager.setDefaultMaxPerRoute(consumers.length);
        manager.setMaxTotal(consumers.length);
        requestBuilder = requestBuilder.setConnectTimeout(conf.getSocketConnectionTimeout());
        requestBuilder = requestBuilder.setSocketTimeout(conf.getSocketOperationTimeout());
        requestConfig = requestBuilder.build();
        HttpClientBuilder clientBuilder = HttpClientBuilder.create();
        clientBuilder.setConnectionManager(manager);
        clientBuilder.setDefaultRequestConfig(requestConfig);
        client = clientBuilder.build();
    }

    /**
     * The following is a method to start the information manager 
     * processing.
     */
    public void start() {

        // we create our own thread group which our children threads
        // belong to
        synchronized (this) {
            // The null check makes start idempotent: a second call creates no further threads.
            if (threadGroup == null) {
                threadGroup = new ThreadGroup(conf.getCollectionName());

                for (int i = 0; i < consumers.length; i++) {
                    consumers[i] = createConsumer();
                }
            }
        }
    }

    /**
     * The following is a method to add a document for processing.
     * In test mode, documents beyond the test mode limit are not added.
     * 
     * @param document the document to add
     * @param op the operation code of the document
     * @return true if the queue has been marked complete
     */
    public boolean addDocument(Document document, int op) {
        synchronized (queue) {
            // Once the test-mode budget reaches zero, documents are dropped. The count keeps
            // falling below zero, so the first dropped document logs that the limit was reached,
            // and later ones log by how much it was exceeded.
            if (isTestMode && testModeRemaining <= 0) {
                if (testModeRemaining == 0)
                    IMLogEvents.logImReachedTestModeLimit(
                            document.getFetchURL(), taskStatus.getTestModeCount());
                else
                    IMLogEvents.logImExceededTestModeLimit(
                            document.getFetchURL(),
                            taskStatus.getTestModeCount() - testModeRemaining,
                            taskStatus.getTestModeCount());                   
                // The number of documents over the limit is getTestModeCount() minus
                // testModeRemaining. For example, with a limit of 5 and testModeRemaining at -2,
                // that gives 7, logged against the limit of 5.
                testModeRemaining--;
            }
            else {
                queue.add(document);
    
                // if we have a thread group then we must have been
                // started
    
                if (threadGroup != null) {
                    // Before start() no consumer waits on the queue, so a notify would have
                    // nothing to wake.
                    queue.notifyAll();
                }              
                
                if (op == OP_NEW) {
                    newCount++;
                    // Only new documents use up the test-mode budget; deleted and modified ones
                    // are still queued without reducing it.
                    if (isTestMode)
                        testModeRemaining--;
                }
                else if (op == OP_DELETED) {
                    deletedCount++;
                }
                else if (op == OP_MODIFIED) {
                    modifiedCount++;
                }
                else if (op == OP_IGNORE) {
                    // don't increment any counters
                }
                else {
                    throw new IllegalArgumentException("Bad Operation code " + op + "!"); //$NON-NLS-1$
                }
            }
        }
        // complete is read outside the lock, so the caller may see the flag a little late.
        return complete; 
    }

    /**
     * The following is a method to get the name of the collection
     */
    public String getName() {
        return conf.getCollectionName();
    }

    /**
     * toString describes this queue along with its name
     * 
     * @return the description of this queue
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString()).append('(').append(" name =\"").append(
                getName()).append("\" )"); //$NON-NLS-1$
        //$NON-NLS-2$
        return sb.toString();
    }

    /**
     * The following is a method to get the count of items in the 
     * queue. The result is a snapshot which tells the number of items at 
     * the time the queue length was requested. It does not follow
     * that this result indicates the number of items in the queue 
     * is immediately followed by a synchronized operation on the queue.
     * 
     * @return the length of the queue at the time the queue length
     * was requested.
     */

    public int queueLength() {
        int rc;
        synchronized (queue) {
            rc = queue.size();
        }
        return rc;
    }

    /**
     * The following is a method to mark the queue as complete.
     */
    public void markComplete() {
        synchronized (queue) {
            complete = true;
            // notify the queue waiters their time may have come
            queue.notifyAll();
            // The total recorded is newCount plus deletedCount plus modifiedCount. taskStatus must
            // be set before this point or the call throws a
            // NullPointerException.
            taskStatus.setTotalDocCount(newCount + deletedCount + modifiedCount);
        }
    }

    /**
     * The following is a method to terminate the queue.
     * It removes all objects in the queue, and marks the queue as 
     * complete. This should only be called if the task has 
     * been interrupted.
     */
    public void terminate() {
        IMLogEvents.logImQueueTerminated();
        synchronized (queue) {
            // Documents still waiting are discarded rather than downloaded, and markComplete then
            // wakes consumers so they see an empty, complete queue and stop.
            queue.clear();

            markComplete();
        }
    }

    /***************************************************************
     * 
     * THREAD COORDINATION methods
     * 
     **************************************************************/

    /**
     * The following is a method which will get a document from the
     * queue. If there is no document a null is returned, and the
     * calling thread must assume that the calling thread should
     * stop processing
     * 
     * @return the next document in the queue, or a null if no
     * more documents are available.
     */

    public IMDocument getDocument() throws InterruptedException {
        IMDocument rc = null;
        // The loop rechecks after each wake-up, because another consumer may have taken the
        // document, or the wake-up may be spurious.
        while (rc == null) {
            synchronized (queue) {
                if (queue.size() > 0) {
                    // there are items in the queue
                    rc = (IMDocument) queue.remove(0);
                }
                else {
                    // no more documents in the queue... however
                    // if the IM is still running we wait

                    if (complete) {
                        // no more documents will be added, so
                        // we don't block
                        IMLogEvents.logImCrawlerQueueNoMoreDocuments();
                        // notify anyone who is waiting on the lock
                        // that they should just finish up
                        queue.notifyAll();
                        rc = null;
                        break;
                    }
                    
                    try {
                        queue.wait();
                    }
                    catch (InterruptedException ex) {
                        // we don't log this as an error, but pass
                        // the exception back to the caller
                        throw ex;
                    }
                }
            }
        }

        return rc;
    }

    /***************************************************************
     * 
     * ERROR methods
     * 
     **************************************************************/

    /**
     * The following is a method to add a document to the list of
     * documents that failed.
     * 
     * @param document contains information about the failure
     */

    public void addError(IMDocument document) {
        synchronized (errors) {
            errors.add(document);

            // Errors stop the whole collection only once their count is above maxErrorCount, not
            // when it is equal. Because the default is Integer.MAX_VALUE, this never happens in
            // practice unless the limit is lowered.
            if (errors.size() > maxErrorCount) {
                // tell the world that we are done with this collection
                // if we exceed our maximum error count
                IMLogEvents.logImCrawlerTooManyErrors(
                        errors.size());
                // errors is locked while markComplete locks queue. No path shown here takes them
                // in the opposite order.
                markComplete();
            }
        }
    }

    /***************************************************************
     * 
     * CONSUMER methods
     * 
     **************************************************************/
    /**
     * The following is a method to create a consumer thread.
     * 
     * @return a new thread running as a consumer of the main
     * queue.
     */
    private synchronized Thread createConsumer() {
        DownloadThread rc =
                new DownloadThread(threadGroup, "Downloader-" + consumerIndex++, //$NON-NLS-1$
                        this, client, requestConfig);
        // The priority is the thread's inherited priority shifted by the delta, then kept between
        // MIN_PRIORITY and the group's maximum. For example, 5 + (-7) gives 1.
        int priority = rc.getPriority() + threadPriorityDelta;
        if (priority < Thread.MIN_PRIORITY) {
            priority = Thread.MIN_PRIORITY;
        }
        else if (priority > threadGroup.getMaxPriority()) {
            priority = threadGroup.getMaxPriority();
        }
        rc.setPriority(priority);
        rc.start();
        return rc;
    }

    public IMChannelCrawlerConfig getCrawlerConfig() {
        return conf;
    }

    public IMCrawler getCrawler() {
        return crawler;
    }
    /**
     * The following is a method to tell if the thread should exit.
     * 
     * @return true if the thread should exit.
     */
    protected boolean shouldExit() {
        return shouldExit;
    }

    /**
     * The following is a method to indicate that a fatal error occurred 
     * 
     * @param thread is the thread in which the fatal error occurred.
     * @param t is the information on why the fatal error occurred.
     */
    public void fatalError(DownloadThread thread, Throwable t) {
        // log an event for this kind of error
        IMLogEvents.logImCrawlerFatalError(thread.getName());
        completedThread(thread);
    }
    /**
     * The following is a method to indicate that a thread has completed.
     * 
     * @param thread is the thread that has already completed
     */
    public void completedThread(DownloadThread thread) {
        // One thread needing preprocessing is enough to make the whole queue need it; the flag is
        // never reset.
        if (thread.requiresPreprocessing()) {
            requiresPreprocessing = true;
        }
        synchronized (this) {
            for (int i = 0; i < consumers.length; i++) {
                // Clearing the slot is what waitToComplete watches for. A thread that never
                // reports here keeps the wait going forever.
                if (consumers[i] != null && consumers[i] == thread) {
                    IMLogEvents.logImCrawlerDownloadThreadCompleted(consumers[i].getName());
                    consumers[i] = null;
                    break;
                }
            }
        }
    }
    /**
     * The following is a method to check to see if this download queue
     * requires preprocessing with the IQ preprocessor
     * 
     * @return true if this download queue requires preprocessing
     */
    public boolean requiresPreprocessing() {
        return requiresPreprocessing;
    }

    /**
     * The following is a method to wait for the completion of the
     * download threads. If the task is interrupted, the queue is
     * terminated and an exception is thrown.
     */
    public void waitToComplete() {
        synchronized (this) {
            try {
                boolean terminatedQueue = false;
                while (true) {
                    boolean running = false;
                    for (int i = 0; i < consumers.length; i++) {
                        if (consumers[i] != null) {
                            running = true;
                            IMLogEvents.logImCrawlerDownloadThreadAlive(consumers[i].getName());
                            break;
                        }
                    }
                    // On interruption the queue is terminated only once, and the loop then
                    // rechecks at once rather than waiting.
                    if (taskStatus.isInterrupted() && !terminatedQueue){
                        terminate();
                        terminatedQueue = true;
                        continue;
                    }
                    if (!running)
                        break;
                    // The wait is bounded to 30 s, so thread liveness and interruption are polled
                    // even when no notify arrives; completedThread itself sends none.
                    wait(30000);
                }
            }
            catch (InterruptedException ex) {
                // tell the download threads to exit
                shouldExit = true;

                // Being interrupted while waiting sets shouldExit for the consumers and unwinds
                // the caller with ThreadDeath instead of returning normally.
                throw new ThreadDeath();
            }           
        }
        if (taskStatus.isInterrupted())
            throw ContentLogEvents.recordContentTaskInterrupted();
        
        // shutdown connection manager
        manager.shutdown();

        // The queue reports IQ XML output only when no thread needed preprocessing.
        conf.generatesIQXML(!requiresPreprocessing);
    }

    /**
     * The following is a method that gets the new counts.
     * 
     * @return the number of newly added documents.
     */
    public int getNewCount() {
        int rc;
        synchronized (queue) {
            rc = newCount;
        }
        return rc;
    }

    /**
     * The following is a method that gets the modified count.
     * 
     * @return the number of modified documents.
     */
    public int getModifiedCount() {
        int rc;
        synchronized (queue) {
            rc = modifiedCount;
        }
        return rc;
    }

    /**
     * The following is a method that gets the deleted count.
     * 
     * @return the number of deleted documents.
     */
    public int getDeletedCount() {
        int rc;
        synchronized (queue) {
            rc = deletedCount;
        }
        return rc;
    }
    
    void setTaskStatus(TaskStatus taskStatus) {
        this.taskStatus = taskStatus;
        // Test mode is switched on only here, and must come before documents are added; a null
        // status leaves test mode off.
        if (taskStatus != null && taskStatus.isTestMode()) {
            isTestMode = true;
            testModeRemaining = taskStatus.getTestModeCount();
        }
    }

    public TaskStatus getTaskStatus() {
        return taskStatus;
    }


    public boolean isTestMode() {
        return isTestMode;
    }


    public void addTestModeDetail(String startPoint, String fetchURL, int docSizeK) {
        taskStatus.addTestModeDetail(startPoint, fetchURL, docSizeK);
    }

    public Map getLanguag2ReplacementTokens() {
        return Languag2ReplacementTokens;
    }

    public void dump() {
        // This locks "this" and not queue, so a concurrent add or remove can change the list while
        // it is being printed.
        synchronized (this) {
            System.out.println("Queue Dump " + getName() + ":");
            for (int i = 0; i < queue.size(); i++) {
                System.out.println("document[" + i + "]: " + queue.get(i));
            }
        }
       
    }
}

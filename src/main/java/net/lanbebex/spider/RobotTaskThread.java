/*
 * Worker thread that repeatedly takes download tasks from a shared list and fetches each one
 * through its own HttpTool, retrying a failed fetch a bounded number of times. The list and the
 * two MutableBoolean flags are shared with other threads, and every access here is synchronized on
 * the object itself. Because the thread waits on the list and on the pause flag, whoever adds work
 * or clears the pause must notify that object to wake it. Each task's cookie manager is installed
 * on the tool before fetching, the result is stored on the task, and the task is marked complete
 * whether or not a document was obtained.
 */
package net.lanbebex.spider;

import com.renrevia.content.javahttp.HttpLogEvents;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.log.ILogConstants;
import com.renrevia.util.MutableBoolean;
import com.renrevia.util.perf.MemoryUtil;

import java.util.ArrayList;

import net.lanbebex.http.HttpException;
import net.lanbebex.http.HttpNoRetryException;
import net.lanbebex.http.HttpRetryException;
import net.lanbebex.http.HttpTimeoutException;
import net.lanbebex.http.HttpTool;

public class RobotTaskThread extends Thread implements ILogConstants {

    /**
     * Attempts per task, not retries after the first: with 3, a task is fetched at most three
     * times.
     */
    static int MAX_RETRIES = 3;

    static long count = 0;

    String threadName;

    RobotTask task = null;

    HttpTool httpTool = null;

    ArrayList toDownloadList;

    MutableBoolean shouldContinue;

    MutableBoolean downloadShouldPause;

    /**
     * Set when a task is taken from the list, cleared while waiting for work and after each task;
     * isBusy reads it without synchronization.
     */
    private boolean busy = false;

    /**
     * Set only when an OutOfMemoryError stops the thread.
     */
    private boolean fail = false;

    BlockedThreads blockedThreads;

    /**
     * Method indicates if the Download crashed due to a fatal error
     * 
     * @return true if the thread stopped because of a fatal error
     */
    public boolean getFailStatus() {
        return fail;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setTask( RobotTask task ) {
        this.task = task;
    }

    /**
     * Construct a new RobotTaskThread
     */
    public RobotTaskThread( ArrayList toDownloadList, MutableBoolean shouldContinue, MutableBoolean downloadShouldPause, HttpTool masterTool,
                            String collectionName, int count, BlockedThreads blockedThreads ) {
        this.toDownloadList = toDownloadList;
        this.shouldContinue = shouldContinue;
        this.downloadShouldPause = downloadShouldPause;
        // A separate tool is built from the master for each thread, and run installs each task's
        // cookie manager on this one.
        this.httpTool = new HttpTool( masterTool );
        // Uses the constructor argument count, not the static field; for example 2 and "news" give
        // RobotTaskThread_2_news.
        this.threadName = "RobotTaskThread_" + count + "_" + collectionName;
        this.httpTool.setBlockedThreads( blockedThreads );
    }

    /**
     * Loops until the shared continue flag is false or memory runs out; each pass checks the
     * flags, takes at most one task and fetches it.
     */
    @Override
    public void run() {
        boolean doWork = true;
        setName( threadName );
        try {
            while( doWork ) {

                // The flag is read once per pass, so clearing it still lets the current pass take
                // and finish a task before the loop ends.
                synchronized( shouldContinue ) {
                    doWork = shouldContinue.value();
                }

                synchronized( downloadShouldPause ) {
                    if( downloadShouldPause.value() ) {
                        HttpLogEvents.logDownloadThreadPause();
                        // Blocks with no timeout until another thread notifies the pause flag;
                        // wait releases the flag's monitor meanwhile.
                        downloadShouldPause.wait();
                    }
                }

                // Cleared so that the outer finally only re-queues a task that was taken but not
                // yet finished.
                task = null;
                synchronized( toDownloadList ) {
                    // wait for new task if none available
                    if( toDownloadList.size() <= 0 ) {
                        try {
                            busy = false; // not actually busy when waiting
                            HttpLogEvents.logDownloadThreadWaitNotify();
                            // Releases the list's lock while waiting; after a notify or the
                            // timeout, continue returns to the top to re-check the flags before
                            // looking at the list again.
                            toDownloadList.wait( 10000 ); // wait at most 10 seconds, then check for
                            // pause and continue states again
                            synchronized( shouldContinue ) {
                                doWork = shouldContinue.value();
                            }
                            HttpLogEvents.logDownloadThreadWakeForWork();
                        } catch( InterruptedException e ) {
                            System.out.println( "InterruptedException: " + e );
                        }
                        continue;
                    } else {
                        // get next task from the download list
                        task = (RobotTask)toDownloadList.remove( 0 );
                        busy = true;
                    }
                }

                // perform task -- grab the given document
                httpTool.setCookieManager( task.getCookieManager() );

                boolean done = false;
                int triesRemaining = MAX_RETRIES; // configurable ?
                // With MAX_RETRIES 3, tries run with 3, 2 and 1 remaining; after each of the first
                // two failures the thread sleeps 3 seconds, and a third failure logs that all
                // retries failed and resets the tool.
                while( triesRemaining > 0 && !done ) {
                    try {
                        HttpLogEvents.logDownloadThreadDownloadingDoc( task.toString() );

                        task.doc = httpTool.retrieveDocument( task, task.getUrl(), task.getMethod(), task.getParamString() );
                        HttpLogEvents.logDownloadThreadDownloadingDocDone( task.toString() );
                        // A resolvable error code leaves done false, so it counts as a failed try
                        // just like an exception.
                        if( task.doc != null && task.doc.isResolvableError() ) {
                            HttpLogEvents.logDownloadThreadErrorRetry( task.doc.getHttpCode() );
                            // got a resolvable error, try again
                        } else
                            // either got document or unresolvable error
                            done = true;
                    } catch( HttpNoRetryException nrte ) {
                        HttpLogEvents.logDownloadThreadUnrecoverableError( task.toString() );
                        done = true;
                        // The finally still runs, but it skips the retry handling because done is
                        // true.
                        break; // dont try again
                    } catch( HttpRetryException rte ) {
                        // recoverable error, counted as a try so that one that lasts ends the
                        // retries
                        HttpLogEvents.logDownloadThreadRecoverableRetry( triesRemaining, MAX_RETRIES, task.toString() );
                    } catch( HttpTimeoutException te ) {
                        HttpLogEvents.logDownloadThreadTimeout( triesRemaining, task.toString() );
                        // try again...
                        // can we assume timeout is recoverable ??
                    } catch( HttpException e ) {
                        HttpLogEvents.logHttpExceptionForDoc( task.toString(), e );
                        HttpLogEvents.logTriesRemaining( triesRemaining, task.toString() );
                        // unclear error, try again
                    } catch( OutOfMemoryError e ) {
                        HttpLogEvents.recordHttpCrawlerMemoryUsage( MemoryUtil.memoryString() );
                        HttpLogEvents.recordHttpCrawlerOomError( e );
                        done = true;
                        // Stops the outer loop once this task has been marked complete, and fail
                        // records the cause for getFailStatus.
                        doWork = false;
                        fail = true;
                    } finally {
                        if( !done ) {
                            if( triesRemaining == 1 ) {
                                // last try still not worked -->
                                // document is not readable
                                HttpLogEvents.logAllRetriesFailed( task.toString() );
                                httpTool.resetDownloadThread();
                            } else {
                                try {
                                    Thread.sleep( 3000 );
                                } catch( Exception t ) {
                                    t.printStackTrace();
                                }
                            }
                        }
                    } // end finally
                    // Decremented after the finally, so the check there sees the count for the try
                    // just made.
                    triesRemaining--;
                } // while retries remaining and not done

                // Reached even when every try failed or was unrecoverable, so task.doc may be null
                // or an error document.
                if( task != null ) {
                    task.setDownloadComplete( true );
                    task = null;
                }

                busy = false;

            } // while infinite / done
        } catch( Throwable unhandled ) {
            HttpLogEvents.logHttpCrawlerUnhandledThrowable( unhandled );
            // Any throwable that escapes is logged and rethrown wrapped, which ends the thread
            // after the finally below runs.
            throw new RenreviaRuntimeException( unhandled );
        } finally {
            // Non-null only if the throwable came after a task was taken, so that task goes back
            // on the list for another thread.
            if( task != null ) {
                synchronized( toDownloadList ) {
                    // push the task back on the pool		
                    toDownloadList.add( task );
                }
            }
            HttpLogEvents.recordHttpCrawlerTaskThreadExiting( Thread.currentThread().getName() );
            // Runs on every exit path, normal or thrown.
            httpTool.shutdownThreads();
        }
    }
}

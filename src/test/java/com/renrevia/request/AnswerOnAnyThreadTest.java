package com.renrevia.request;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrevia.infra.Execution;
import com.renrevia.infra.requestprocessor.Processor;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Questions answered on different request threads, as the web UI's threads do: the rules parsed
 * for the first question (and cached for all threads) must match on every thread. The instance
 * boots here: java.io.tmpdir must be a folder of the test's own (the build sets it).
 */
public class AnswerOnAnyThreadTest
{
    @BeforeClass
    public static void exampleInstallation() {
        // Set only when unset, so a value the build passes is kept.
        String example = new File("example").getAbsolutePath();
        if (System.getProperty("com.renrevia.infra.installDirectory") == null)
            System.setProperty("com.renrevia.infra.installDirectory", example);
        if (System.getProperty("com.renrevia.infra.baseDirectory") == null)
            System.setProperty("com.renrevia.infra.baseDirectory", example);
    }

    /** Answers the question on a new thread, with a session of its own. */
    private static String askOnNewThread(final String question, final int transactionId) throws Exception {
        // run() can neither return nor throw a checked exception, so the answer or the failure is
        // handed back through this slot.
        final Object[] result = new Object[1];
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    // Each thread sets a session of its own, named by its transaction id.
                    SessionAccess.set(new Session("t" + transactionId));
                    Request rq = new Request("AnswerQuestion");
                    rq.put("Question", question);
                    rq.put("TransactionId", "" + transactionId);
                    result[0] = new Processor().process(rq).toString();
                } catch (Throwable e) {
                    // Catching Throwable also carries assertion errors and other errors back to
                    // the test thread; otherwise they would only end this thread.
                    result[0] = e;
                }
            }
        });
        t.start();
        // join() also makes the thread's write to result visible here.
        t.join();
        if (result[0] instanceof Throwable)
            throw new AssertionError((Throwable) result[0]);
        return (String) result[0];
    }

    @Test
    public void eachThreadGetsTheAnswerOfItsIntent() throws Exception {
        // boots the instance; each request thread gets a child of this thread's context
        Execution.context();
        String reset = askOnNewThread("How do I reset my password?", 0);
        assertTrue(reset, reset.contains("click Reset password"));
        String hours = askOnNewThread("When are you open?", 1);
        assertTrue(hours, hours.contains("help desk is open"));
        assertFalse(hours, hours.contains("click Reset password"));
        // The first intent is asked again after another intent was answered on another thread, so
        // the rules cached from the first question must still give its answer.
        String resetAgain = askOnNewThread("How do I reset my password?", 2);
        assertTrue(resetAgain, resetAgain.contains("click Reset password"));
    }
}

package com.renrevia.request;

import static org.junit.Assert.assertTrue;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.requestprocessor.Processor;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A question asked as the Workbench's Test Drive asks it: in TEST_DRIVE mode and in the base
 * language "en" (its default), where the web UI asks in the application's locale (en-US). The
 * intent answer's text must come back in both. The instance boots here: java.io.tmpdir must be a
 * folder of the test's own (the build sets it).
 */
public class TestDriveAnswerTest
{
    @BeforeClass
    public static void exampleInstallation() {
        String example = new File("example").getAbsolutePath();
        // Each property is set only when unset, so directories a build passes in are kept and the
        // example folder is only the fallback.
        if (System.getProperty("com.renrevia.infra.installDirectory") == null)
            System.setProperty("com.renrevia.infra.installDirectory", example);
        if (System.getProperty("com.renrevia.infra.baseDirectory") == null)
            System.setProperty("com.renrevia.infra.baseDirectory", example);
    }

    private static String ask(String language, int transactionId) throws Exception {
        Request rq = new Request("AnswerQuestion");
        rq.put("Question", "how do I reset my password");
        rq.put("TransactionId", "" + transactionId);
        rq.put("PriorTransactionId", "" + transactionId);
        rq.setLanguage(language);
        return new Processor().process(rq).toString();
    }

    @Test
    public void testDriveInTheBaseLanguageGetsTheAnswerText() throws Exception {
        ArchExecution context = ArchExecution.context();
        // Both questions are asked in this one session.
        SessionAccess.set(new Session("td"));
        // setExecutionMode returns the mode it replaces, and the finally block puts that mode back
        // so later tests in the same JVM do not run in TEST_DRIVE.
        ExecutionMode prior = context.setExecutionMode(ExecutionMode.TEST_DRIVE);
        try {
            String base = ask("en", 0);
            assertTrue(base, base.contains("click Reset password"));
            // Transaction 1 makes the second question a new transaction of the same session.
            String locale = ask("en-US", 1);
            assertTrue(locale, locale.contains("click Reset password"));
        } finally {
            context.setExecutionMode(prior);
        }
    }
}

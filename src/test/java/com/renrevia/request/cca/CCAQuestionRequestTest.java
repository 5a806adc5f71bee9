package com.renrevia.request.cca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.crmondemand.standin.CRMODStandInServer;
import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.RenreviaException;
import com.renrevia.infra.requestprocessor.Processor;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.request.Request;
import com.renrevia.request.RequestProcessorException;
import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;

/**
 * CCA questions the way the html Agent's CCA modes hand them to the request processor: a question
 * for a case (CCASRKey) is answered with the answers CRM On Demand (stand-in on 8283) has linked
 * to the case; CCARefresh asks the session's most recent question again; a question without a
 * case key is refused by the linked-answers handler.
 */
public class CCAQuestionRequestTest {

    private static String send(String type, int transactionId, String question, String srKey) throws Exception {
        Request rq = new Request(type);
        rq.put("TransactionId", "" + transactionId);
        rq.put("ui_mode", question != null ? "question" : "refresh");
        if (question != null) rq.put("Question", question);
        if (srKey != null) rq.put("CCASRKey", srKey);
        if (transactionId > 0) rq.put("PriorTransactionId", "" + (transactionId - 1));
        return new Processor().process(rq).toString();
    }

    @Test
    public void questionRefreshAndMissingCaseKey() throws Exception {
        File example = ExampleInstallation.use();
        HttpServer crmod = CRMODStandInServer.start(8283, new File(example.getParentFile(), "stubs/com/crmondemand/standin/crmod.xml"));
        try {
            SessionAccess.set(new Session("cca"));
            String answered = send("CCAAnswerQuestion", 0, "How do I reset my password?", "1-1001");
            assertTrue(answered, answered.contains("click Reset password"));
            assertTrue(answered, answered.contains("<SRNumber>1-1001</SRNumber>"));
            assertTrue(answered, answered.contains("<DocumentId>N1114</DocumentId>"));

            String refreshed = send("CCARefresh", 1, null, "1-1001");
            assertTrue(refreshed, refreshed.contains("<original>How do I reset my password?</original>"));
            assertTrue(refreshed, refreshed.contains("click Reset password"));
            assertTrue(refreshed, refreshed.contains("<DocumentId>N1114</DocumentId>"));

            try {
                send("CCAAnswerQuestion", 2, "How do I reset my password?", null);
                fail("answered a CCA question without a case key");
            } catch (RequestProcessorException ex) {
                Throwable cause = ex;
                while (cause.getCause() != null) cause = cause.getCause();
                assertEquals(CCACRMODHandler.CRMOD_INTERNAL_ERROR, ((RenreviaException) cause).getID());
            }
        } finally {
            crmod.stop(0);
        }
    }
}

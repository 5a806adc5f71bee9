package com.renrevia.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.renrevia.infra.RenreviaException;
import com.renrevia.infra.requestprocessor.Processor;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Requests through the handler chains the config gives their types (requestprocessor.requests[]),
 * against the example installation. The instance boots here: java.io.tmpdir must be a folder of
 * the test's own (the build sets it).
 */
public class RequestProcessingTest
{
    @BeforeClass
    public static void exampleInstallation() {
        String example = new File("example").getAbsolutePath();
        if (System.getProperty("com.renrevia.infra.installDirectory") == null)
            System.setProperty("com.renrevia.infra.installDirectory", example);
        if (System.getProperty("com.renrevia.infra.baseDirectory") == null)
            System.setProperty("com.renrevia.infra.baseDirectory", example);
    }

    @Test
    public void rateQuestionGoesThroughTheFeedbackHandler() throws Exception {
        SessionAccess.set(new Session("0"));
        Request rq = new Request("RateQuestion");
        rq.put("TransactionId", "1");
        rq.put("PriorTransactionId", "0");
        rq.put("UserRating", "4");
        rq.put("UserFeedback", "helpful");
        Response rp = new Processor().process(rq);
        assertEquals("response", rp.getType());
        assertEquals("RateQuestion", rp.get("type"));
        assertEquals("4", rp.get("UserRating"));
        assertEquals("helpful", rp.get("UserFeedback"));
    }

    @Test
    public void aTypeWithoutHandlerChainIsRefused() throws Exception {
        SessionAccess.set(new Session("0"));
        Request rq = new Request("NoSuchRequest");
        rq.put("TransactionId", "2");
        try {
            new Processor().process(rq);
            fail("processed a request type that has no handlers");
        } catch (RequestProcessorException ex) {
            assertEquals("UNKOWN_REQUEST", ((RenreviaException) ex.getCause()).getID());
        }
    }
}

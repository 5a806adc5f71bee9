package com.renrevia.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.requestprocessor.Processor;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.util.xml.Node;

import org.junit.Test;

/**
 * Contact deflection the way the html Agent's contact modes hand it to the request processor:
 * AnswerContact answers the question under the contact subject map (contact.startHandler),
 * RespondContact handles the user's response to those answers (contact.responseHandler): solved,
 * or escalated to the escalation page.
 */
public class ContactDeflectionTest {

    private static Response send(String type, int transactionId, String name, String value) throws Exception {
        Request rq = new Request(type);
        rq.put("TransactionId", "" + transactionId);
        rq.put(name, value);
        // The responses refer back to transaction 0, the AnswerContact below.
        if (!type.equals("AnswerContact")) rq.put("PriorTransactionId", "0");
        return new Processor().process(rq);
    }

    @Test
    public void answerThenSolvedOrEscalated() throws Exception {
        ExampleInstallation.use();
        // One session for all three requests, so the responses find the answer they respond to.
        SessionAccess.set(new Session("contact"));
        Response answer = send("AnswerContact", 0, "Question", "How do I reset my password?");
        assertTrue(answer.toString(), answer.toString().contains("click Reset password"));
        assertEquals("Customerhelp", answer.child("query").child("question").getAttribute("type"));

        // "false" leads to a redirect to the escalation page, carrying prior transaction 0 and
        // USER_UNSATISFIED.
        Response unsolved = send("RespondContact", 1, "response", "false");
        Node redirect = unsolved.child("Redirect");
        assertNotNull(unsolved.toString(), redirect);
        assertEquals("contact.jsp?prior_transaction_id=0&reason=USER_UNSATISFIED", redirect.getText());

        // "true" ends with a satisfied node and no redirect.
        Response solved = send("RespondContact", 2, "response", "true");
        assertNotNull(solved.toString(), solved.child("satisfied"));
    }
}

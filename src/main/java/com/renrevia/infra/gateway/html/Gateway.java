/*
 * Answers one question in-process and writes the result as HTML. doWork makes sure a Session is
 * bound to the thread, sends an AnswerQuestion request with TransactionId "0" to a local
 * Processor, passes the response to HTMLOutput, and always unbinds the session at the end. main
 * runs each command-line argument as a question to standard output.
 */
package com.renrevia.infra.gateway.html;

import com.renrevia.infra.Execution;
import com.renrevia.infra.gateway.GatewayException;
import com.renrevia.infra.requestprocessor.Processor;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.request.Request;
import com.renrevia.request.Response;

import java.io.PrintWriter;

public class Gateway {
    static {
        String version = "$Id: Gateway.java 42649 2012-06-18 16:26:55Z builder@vendor.example $";
    }

    public static void doWork(String question, PrintWriter out) throws GatewayException {
        doWork(question, out, false);
    }
    
    public static void doWork(String question, PrintWriter out, boolean debug) throws GatewayException {
        Response rp = null;
        Request rq = null;
        
        try {
            // A missing session, or a lookup that throws, gets a freshly created session bound
            // instead.
            try {
                Session s = SessionAccess.get();
                
                if (s == null) {
                    SessionAccess.set(Session.createSession());
                }
            } catch (RuntimeException E) {
                SessionAccess.set(Session.createSession());
            }

            // A null or blank question skips processing, so HTMLOutput receives a null response.
            if ((question != null) && (question = question.trim()).length() > 0) {
                rq = new Request("AnswerQuestion");
                rq.put("Question", question);
                rq.put("TransactionId", "0");
                
                Processor p = new Processor();
                rp = p.process(rq);
            }
            
            HTMLOutput.transfrom(rp, out);
            
            if (debug) {
                out.println("<P><H4>Request</H4><BR><XMP>" + ((rq != null) ? rq.toString() : "null") + "</XMP></P>");
                out.println("<P><H4>Response</H4><BR><XMP>" + ((rp != null) ? rp.toString() : "null") + "</XMP></P>");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            
            throw new GatewayException(ex);
        } finally {
            // Unbinding in finally keeps the session from outliving the call on this thread,
            // including when processing fails.
            SessionAccess.remove();
        }
    }
    
    public static void main(String[] args) throws Exception {
        Execution.context();
        PrintWriter pw = new PrintWriter(System.out);
        
        for (int i = 0; i < args.length; i++) {
            doWork(args[i], pw);
            pw.flush();
        }
    }
}

package com.renrevia.test.runtime;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.infra.client.transport.Client;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.request.Request;
import com.renrevia.request.Response;
import com.renrevia.util.io.FileUtils;
import com.renrevia.util.security.SimplePrincipal;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodeProcessor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

/**
 * Contains static trace utilities used to both save traced requests and responses to disk, and to later
 * read them back and re-run the requests.
 */
public class Trace {
    public final static String TRACE_FILE = "traceFile";
    public static final boolean REQUEST = true, RESPONSE = false;
    public static final String REQUEST_SUFFIX = "-rq.xml";
    public static final String RESPONSE_SUFFIX = "-rs.xml"; 

    /**
     * Trace files are read and written under this folder, for both recording and replay.
     */
    public static String base = FileUtils.ensureFullPath("trace");
    private static boolean trace = false;
    private static PrintWriter requestWriter = null;
    private static PrintWriter resultWriter = null;
    static {
        String traceFileName;
        try {
            traceFileName = (String) Execution.context().config().get(new Key(TRACE_FILE));
            // Tracing is on only when the config names a nonempty trace file; any config or IO
            // error leaves it off.
            if(traceFileName != null && !traceFileName.equals("")) {
                String rq = getRequestTrace(traceFileName);
                String rs = getResponseTrace(traceFileName);
                // Files open in append mode, so repeated runs add to one trace rather than
                // overwriting it. The trace folder is made when missing; tracing is on once both
                // files are open.
                new java.io.File(base).mkdirs();
                requestWriter  = new PrintWriter(new BufferedWriter(new FileWriter(rq, true)));
                resultWriter = new PrintWriter(new BufferedWriter(new FileWriter(rs, true)));
                trace = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ConfigException e2) {
            e2.printStackTrace();
        }        
    }
    
    /**
     * Calculate the request trace file name for this trace name 
     */
    public static String getRequestTrace(String name) {
        return base + "/" + name + REQUEST_SUFFIX;  
    }

    /**
     * Calculate the response trace file name for this trace name 
     */
    public static String getResponseTrace(String name) {
        return base + "/" + name + RESPONSE_SUFFIX; 
    }

    /**
     * Trace the client request and associated response to disk if tracing is enabled
     * for the runtime.
     */
    public static void trace(Object request, Object response) {
        if(trace) {
            // Each message goes on its own line, and the two files are kept in step so the nth
            // request pairs with the nth response.
            requestWriter.println(request);
            resultWriter.println(response);
            // Flushed on every call so the traces are complete on disk even if the process ends
            // abruptly.
            requestWriter.flush();
            resultWriter.flush();
        }
    }
    
    /**
     * Read the trace back from disk
     */
    public static List getMessages(String name, boolean request) throws Exception {
        String file = request ? getRequestTrace(name) : getResponseTrace(name); 
        NodeProcessor np = request ? Request.instantiator : Response.instantiator;
        NodeBuilder nb = new NodeBuilder(np);
        BufferedReader r = new BufferedReader(new FileReader(file));
        StringBuffer sb = new StringBuffer();
        String line = null;
        ArrayList msgs = new ArrayList();
        while((line = r.readLine()) != null) {
            // Request.toString() ends with the sequence, "(n)", on a line of its own after the
            // closing tag: text between messages is skipped.
            if(sb.length() > 0 || line.startsWith("<message")) sb.append(line);
            // Lines are joined until a line that starts with a closing message tag, which ends one
            // message.
            if(line.startsWith("</message")) {
                Node node = (Node) nb.process(new StringReader(sb.toString()));
                msgs.add(node);
                // The buffer is cleared so the next message parses alone; text after the last
                // closing tag is dropped.
                sb.delete(0, sb.length());
            }
        }
        return msgs;
    }
    
    /**
     * Re-run the traced requests with the given name and return the new responses
     */
    public static List replay(String name) throws Exception {
        // Replay runs under a fixed session and the current OS user as the principal, not the ones
        // recorded.
        SessionAccess.set(new Session("0"));
        ArrayList responses = new ArrayList();
        Principal principal = new SimplePrincipal(System.getProperty("user.name"));
        Client client = new Client();
        List msgs = getMessages(name, REQUEST);

        client.connect();
        for(int i = 0; i < msgs.size(); i++) {
            Request rq = (Request) msgs.get(i);
            rq.setPrincipal(principal);
            // Requests run in recorded order so later steps see the state the earlier ones left.
            // The new response is kept in the form the trace file gives the old one (its text read
            // back line by line, as getMessages does), so Test compares like with like.
            BufferedReader lines = new BufferedReader(new StringReader(client.process(rq).toString()));
            StringBuffer sb = new StringBuffer();
            for(String line = lines.readLine(); line != null; line = lines.readLine()) sb.append(line);
            responses.add(new NodeBuilder(Response.instantiator).process(new StringReader(sb.toString())));
        }
        return responses;
    }
    
    public static void main(String args[]) throws Exception {
        replay(args[0]);
    }
}

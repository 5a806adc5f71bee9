/*
 * Accepts requests as XML text or as Request objects, checks whether maintenance or shutdown
 * blocks them, and hands accepted ones to the request queue manager, turning failures into error
 * or info responses. process(String) cuts the session element out by plain text search, parses the
 * request, switches the execution context to the named application, calls process(Request,
 * String), serialises the response and can append raw request and response text to per-instance
 * log files. processToHTML runs a similar path but renders the result through XSL templates chosen
 * by response type, or returns pass-through text as is. The maintenance and initialization flags
 * are guarded by the queue manager's monitor, which canContinue, suspendProcessing,
 * resumeProcessing and setInitialized all lock, while shutdown and isShutdown lock the gateway
 * itself. Maintenance entry and exit, startup and shutdown go through the pluggable control
 * object, which is handed the gateway so it can act on it.
 */
package com.renrevia.infra.gateway;

import com.renrevia.infra.Application;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.BootstrapApplication;
import com.renrevia.infra.Context;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.infra.Instance;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.infra.trnsp.ServiceLifecycle;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.request.ConstraintNode;
import com.renrevia.request.ErrorResponse;
import com.renrevia.request.INameConstants;
import com.renrevia.request.InfoResponse;
import com.renrevia.request.Request;
import com.renrevia.request.Response;
import com.renrevia.request.SessionNode;
import com.renrevia.test.runtime.Trace;
import com.renrevia.util.xml.BinaryNode;
import com.renrevia.util.xml.Node;
import com.renrevia.util.xml.NodeBuilder;
import com.renrevia.util.xml.NodeBuilderException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class Gateway extends AbstractAgent implements IGateway, ServiceLifecycle,
        ILogConstants, IConfigConstants, INameConstants
{
    static
    {
        new String("$Id: Gateway.java 43648 2012-07-31 00:00:42Z dev.one@vendor.example $");
    }
    
    // Gateway class contants
    
    private static final String SESSION_START_TAG1 = "<session ";

    /**
     * Either start-tag form is accepted: the attribute form is searched first and the bare form
     * only when the first is absent.
     */
    private static final String SESSION_START_TAG2 = "<session>";
    
    /**
     * Only the first closing tag is searched for, so with two session elements everything from the
     * first start tag to the first end tag is taken as the session.
     */
    private static final String SESSION_END_TAG = "</session>";
    
    /**
     * Located by addXMLSessionToResponse to copy the id attribute value, which runs up to the next
     * double quote.
     */
    private static final String SESSION_ID_MARKER = "id=\"";

    // Constants returned by canContinue().
    private static final int PROCEED = 0;
    /**
     * Statuses below REJECT let process(Request, String) run the request; PROCEED_INITIALIZED
     * shares the value 0 with PROCEED.
     */
    private static final int PROCEED_INITIALIZED = 0;
    /**
     * When process(Request, String) sees this status it calls setInitialized after the request
     * finishes, whether execution succeeded or threw.
     */
    private static final int PROCEED_FIRST_TIME = 1;
    
    /**
     * Any status at or above 256 is a rejection; process(Request, String) tests status >= REJECT
     * and then picks the info response by exact value, so a new reason needs a value from 256 up
     * and its own switch case, or it gets ServerUnavailable.
     */
    private static final int REJECT = 256;
    private static final int REJECT_INITIALIZING = 256;
    private static final int REJECT_MAINTENANCE = 257;
    private static final int REJECT_SHUTDOWN = 258;
    
    // Instance variables.
    private boolean inInitialization = false;
    /**
     * Set only by setInitialized, under the queue manager's lock, together with clearing
     * inInitialization.
     */
    private boolean isInitialized = false;
    /**
     * True while new requests are rejected; written under the queue manager's lock by
     * suspendProcessing and resumeProcessing and read by canContinue under the same lock.
     */
    private boolean inMaintenance = false;
    /**
     * Set once by shutdown and never cleared in this class; from then on canContinue rejects every
     * request with ServerShutdown unless maintenance is also set.
     */
    private boolean isShutdown = false;
    private boolean usedByAdmin = false;
    /**
     * Only stored and reported by setEarlyMaintenanceMode and getEarlyMaintenanceMode.
     */
    private boolean earlyMaintenanceMode = false;

    /**
     * Executes accepted requests and also serves as the lock for the state flags; it must be
     * non-null because the constructor calls it at once.
     */
    private RequestQueueManager rqm = null;
    /**
     * Policy object for maintenance, startup and shutdown transitions; the constructor makes sure
     * it is never null.
     */
    private GatewayControl control = null;
    /**
     * Created here and given to the queue manager in the constructor, so getStatistics returns the
     * same object the queue manager was handed.
     */
    private GatewayStatistics stats = new GatewayStatistics();
    
    /**
     * Kept here and also forwarded to the queue manager by setRequestQueueMonitor.
     */
    private RequestQueueMonitor requestQueueMonitor = null;
    
    // For request/response logging.
    private static PrintWriter pwRequest = null;
    /**
     * Both log writers are static, so every Gateway in the JVM shares them and a later constructor
     * with logging on assigns a new writer; process(String) serialises writes by locking the
     * writer itself.
     */
    private static PrintWriter pwResponse = null;
    
    private static final String SHORT_GC_THRESHOLD_PROPERTY = "gateway.forceGCThreshold";
    
    private static final String GC_THRESHOLD_PROPERTY = "com.renrevia.infra.gateway.forceGCThreshold";

    /**
     * Example: with a threshold of 3, process(Request, String) forces a GC after the 3rd, 6th, 9th
     * accepted request, and so on.
     */
    private int forceGCThreshold = 0;    // NOTE: 0 means no GCs will be forced
    
    /**
     * Accepted requests counted since the last forced GC; changed only inside synchronized(this)
     * in process(Request, String).
     */
    private int forceGCCounter = 0;
    
    /**
     * Wires the queue manager to this gateway's statistics, picks the maintenance policy, opens
     * the optional log files and reads the forced-GC threshold; a failure opening either log
     * aborts construction with a RenreviaRuntimeException.
     */
    public Gateway(RequestQueueManager rqm, GatewayControl control, boolean logRequests, boolean logResponses)
    {
        // Init instance variables.
        this.rqm = rqm;
        // A null queue manager fails here with a NullPointerException, before any logging is set
        // up.
        this.rqm.setStatistics(stats);
        // Without a supplied control, GatewayControlSuspend is used, so maintenance, startup and
        // shutdown calls always have a policy to delegate to.
        if(control != null)
            this.control = control;
        else
            this.control = new GatewayControlSuspend();
        ArchExecution context = ArchExecution.context();

        // Records which control class was chosen, whether supplied or the default.
        context.log().event(LOG_EVENT,
                "GATEWAY_MAINTENANCE_CONTROL",
                this.control.getClass().getName());
        
        // For request logging.
        try
        {
            File f = null;

            if(logRequests == true)
            {
                // The file is <data file for data/gateway_log>/<instance raw name>/requests.xml;
                // FileOutputStream without the append flag truncates a log left from an earlier
                // run.
                f = context.getDataFile("data/gateway_log");
                f = new File(f, context.getInstance().getRawName());
                f = new File(f, "requests.xml");
                // The directory is created only when missing; if mkdirs fails, the exception
                // thrown here is caught below and wrapped again with a generic message.
                if(f.getParentFile().exists() == false && !f.getParentFile().mkdirs())
                    throw new RenreviaRuntimeException("Unable to create log directory for " + f.getAbsolutePath());
                // UTF-8 and buffered; process(String) flushes after each entry, so lines do not
                // wait in the buffer.
                this.pwRequest = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF-8")));
            }
            
            if(logResponses == true)
            {
                f = context.getDataFile("data/gateway_log");
                f = new File(f, context.getInstance().getRawName());
                f = new File(f, "responses.xml");
                if(f.getParentFile().exists() == false && !f.getParentFile().mkdirs())
                    throw new RenreviaRuntimeException("Unable to create log directory for " + f.getAbsolutePath());
                // Same layout as the request log, with responses.xml next to requests.xml in the
                // same directory.
                this.pwResponse = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF-8")));
            }
        }
        catch(Exception ex)
        {
            // Any failure to open a log file, including the directory errors above, is rethrown
            // wrapped as an RenreviaRuntimeException.
            throw new RenreviaRuntimeException("Unable to create request log file!", ex);
        }
        
        // Runs last, so the threshold is known before the gateway serves any request.
        setGCThreshold();
    }
    
    // permit either short or long form property name to be used (full name takes precedence)
    private void setGCThreshold()
    {
        // Example: if the long name is set to "  " it trims to empty, so the short name is read;
        // if that holds " 500 " the threshold becomes 500.
        String tmp = System.getProperty(GC_THRESHOLD_PROPERTY);
        
        if(tmp == null || (tmp = tmp.trim()).length() == 0)
            tmp = System.getProperty(SHORT_GC_THRESHOLD_PROPERTY);
        
        if(tmp != null && (tmp = tmp.trim()).length() > 0)
        {
            try
            {
                int value = Integer.parseInt(tmp);
                
                // A negative value is ignored without a log entry, leaving 0, which disables
                // forcing; 0 itself is accepted and logged.
                if(value >= 0)
                {
                    forceGCThreshold = value;
                    Execution.context().log().event(4, "GATEWAY_FORCE_GC_THRESHOLD", new Integer(forceGCThreshold));
                }
            }
            catch(NumberFormatException ex)
            {
                // A non-numeric value is logged as an error and the threshold stays 0.
                Execution.context().log().event(LOG_ERROR, "GATEWAY_FORCE_GC_THRESHOLD_INVALID", tmp);
            }
        }
    }
    
    // Determines whether a request may be processed or must be rejected.
    private int canContinue()
    {
        // Locks the same monitor as suspendProcessing, resumeProcessing and setInitialized;
        // maintenance is checked before shutdown, so a gateway in both states answers
        // ServerMaintenance.
        synchronized(rqm)
        {
            if(inMaintenance)
                return REJECT_MAINTENANCE;
            else if(isShutdown)
                return REJECT_SHUTDOWN;
            else
                return PROCEED_INITIALIZED;
        }
    }

    private void setInitialized()
    {
        // Clears the initializing flag and sets the initialized flag together under the queue
        // manager's lock, then logs both values and runs down the log.
        synchronized(rqm)
        {
            inInitialization = false;
            this.isInitialized = true;
            Execution.context().log().event(
                    LOG_EVENT,
                    "GATEWAY_INIT_FIRST_THREAD_COMPLETED",
                    Boolean.valueOf(this.isInitialized),
                    Boolean.valueOf(inInitialization));
            Execution.context().log().rundown();
        }
    }
    // NOTE: Transport should not need to call this method!
    public void enterMaintenanceMode(Application app) throws GatewayException
    {
        // Waits up to Long.MAX_VALUE milliseconds, with force off.
        enterMaintenanceMode(app, Long.MAX_VALUE);
    }
    
    // NOTE: Transport should not need to call this method!
    public void enterMaintenanceMode(Application app, long maxWaitTimeMS) throws GatewayException
    {
        // Keeps the caller's wait limit and sets force to false.
        enterMaintenanceMode(app, maxWaitTimeMS, false);
    }
    
    // NOTE: Transport should not need to call this method!
    public void enterMaintenanceMode(Application app, long maxWaitTimeMS, boolean force) throws GatewayException
    {
        // The control object decides whether and how maintenance starts; it receives this gateway,
        // and the flag itself changes only in suspendProcessing and resumeProcessing.
        this.control.enterMaintenanceMode(this, app, maxWaitTimeMS, force);
    }
    
    /**
     * Sets the maintenance flag first, so canContinue rejects new requests, then waits up to
     * maxWaitTimeMS for the queue manager's queues to empty, all while holding the queue manager's
     * lock.
     */
    public void suspendProcessing(Application app, long maxWaitTimeMS, boolean force) throws GatewayException
    {
        synchronized(this.rqm)
        {
            try
            {
                // NOTE: Don't permit new requests to begin...
                this.inMaintenance = true;
                
                // NOTE: Wait for existing requests to finish...
                Execution.context().log().event(LOG_EVENT, "GATEWAY_ENTER_MAINTENANCE_MODE");
                Execution.context().log().rundown();
                
                // False means the wait ran out; with force the gateway stays in maintenance even
                // though requests may still be queued or running.
                if(this.rqm.waitForEmptyQueues(maxWaitTimeMS))
                    Execution.context().log().event(LOG_EVENT, "GATEWAY_QUEUES_EMPTY");
                else
                {
                    Execution.context().log().event(
                        LOG_EVENT,
                        "GATEWAY_QUEUES_EMPTY_TIMEOUT",
                        new Long(maxWaitTimeMS),
                        new Boolean(force));
                    
                    // Without force the flag is restored before throwing, so the gateway keeps
                    // accepting requests and the caller gets a GatewayTimeoutException.
                    if(!force)
                    {
                        // NOTE: If force == false, then we should
                        // reset the inMaintenance flag to false.
                        // Since we are not actually entering
                        // maintenance mode.
                        this.inMaintenance = false;
                        throw new GatewayTimeoutException("GATEWAY_QUEUES_EMPTY_TIMEOUT");
                    }
                }
            }
            finally
            {
                // Runs on every exit, including the timeout exception, so the maintenance log
                // entries are run down.
                Execution.context().log().rundown();
            }
        }
    }
    
    public void leaveMaintenanceMode(Application app) throws GatewayException
    {
        // Delegates to the control object, which receives this gateway; only resumeProcessing
        // clears the flag here.
        this.control.leaveMaintenanceMode(this, app);
    }
    
    /**
     * Clears only the maintenance flag, under the queue manager's lock; a shut-down gateway keeps
     * rejecting requests.
     */
    public void resumeProcessing(Application app)
    {
        synchronized(this.rqm)
        {
            this.inMaintenance = false;
            Execution.context().log().event(LOG_EVENT, "GATEWAY_LEFT_MAINTENANCE_MODE");
            Execution.context().log().rundown();
        }
    }
    
    /**
     * Parse errors, processing failures and serialisation failures all become ServerError
     * responses, carrying the request's constraint node when a request was built and the whole
     * session element when one was found.
     */
    @Override
    public final String process(String xmlRequest)
    {
        // Vars.
        String xmlResponse = null;
        // Request text with the session element cut out, used only when logging a parse error;
        // "<r><session>abc</session><q/></r>" becomes "<r><q/></r>".
        String processedRequest = null;
        
        Request request = null;
        Response response = null;
        ArchExecution currentContext = null;
        String xmlSession = null;
        String xmlSessionElement = null;
        int start = 0,
            end = 0;
        
        // IF enabled > log the request...
        if(pwRequest != null)
        {
            // Locks the shared writer so that lines from concurrent requests are not interleaved.
            synchronized(pwRequest)
            {
                pwRequest.println(xmlRequest);
                pwRequest.flush();
            }
        }

        // Timing starts after request logging, so the logged duration excludes that write.
        long t1 = System.currentTimeMillis();
        
        // Process it.
        try
        {
            // NOTE: Extract XML session up front since we may
            // get an error that prevents us from building the
            // request object and will need to return the XML
            // session back to the user.
            start = xmlRequest.indexOf(SESSION_START_TAG1);
            if (start == -1) {
            	start = xmlRequest.indexOf(SESSION_START_TAG2);
            }
            end = xmlRequest.indexOf(SESSION_END_TAG);
            
            processedRequest = xmlRequest;
            // Both tags must be found; with only one, the session strings stay null and the full
            // text is both parsed and logged.
            if(start > -1 && end > -1)
            {
            	processedRequest = xmlRequest.substring(0, start)
                        + xmlRequest.substring(end+SESSION_END_TAG.length());
                // For "<session id=\"7\">abc</session>", idx is the '>' that closes the start tag,
                // so xmlSession becomes "abc", the text the request queue decodes; the error
                // responses below get xmlSessionElement, the whole element with its id.
                int idx = xmlRequest.indexOf(">",start);
                xmlSession = xmlRequest.substring(idx + 1,end);
                xmlSessionElement = xmlRequest.substring(start, end + SESSION_END_TAG.length());
            }
            
            // Process it.
            NodeBuilder parser = new NodeBuilder(Request.instantiator);
            
            // The full text, session element included, is what gets parsed; the extracted session
            // strings are only carried alongside.
            request = (Request)parser.process(new StringReader(xmlRequest));

            // Switch the execution context to the requested application.

            String appName = request.getApplication();

            // A missing or blank application name leaves the current execution context in place.
            if(appName != null && (appName = appName.trim()).length() > 0)
            {
                Instance instance = Instance.getInstance();
            
                currentContext = ArchExecution.context();

                // Synch point we were at when we processed this request.
            
                int synchPoint = request.getSynchPoint();
                
                // Get latest application.
            
                Application app = instance.getApplicationByRawName(appName,
                        synchPoint);
                
                // If cached application has changed since
                // this request was issued, then we can't
                // use cached context.  Create new context.

                if(! currentContext.getApplication().equals(app))
                    ArchExecution.setContext(app.createExecutionContext());
                else
                {
                    // Otherwise, make sure cached context is
                    // up to date with application.
                    ArchExecution.setContext(currentContext.synchronizeApplication());
                    currentContext = null;
                }
            }
            
            // Process it.

            response = process(request, xmlSession);
            
            // Reached only when processing returned normally; failures are handled by the catches
            // below.
            Trace.trace(request, response);
        }
        catch(NodeBuilderException e)
        {
            // Parse failure: the constraint is copied only if a request object exists, and the
            // whole session element, id included, is attached.
            response = new ErrorResponse("ServerError",
                    "Unable to parse request.", e);
        
            if(request != null)
            {
                ConstraintNode cn = request.getConstraint();
                
                if(cn != null)
                    response.setChild(cn);
            }

            addXMLSessionToResponse(response,xmlSessionElement);
            // The logged text has the session element removed; the exception is logged with it.
            Execution.context().log().event(
                    "GATEWAY_ERROR_WITH_REQUEST",
                    processedRequest,
                    e);
        }
        catch(Throwable e)
        {
            // Any other failure, including a GatewayException from process(Request, String), gets
            // the same constraint and session handling as a parse failure.
            response = new ErrorResponse("ServerError",
                    "Unable to process request.", e);
            
            if(request != null)
            {
                ConstraintNode cn = request.getConstraint();
                
                if(cn != null)
                    response.setChild(cn);
            }
            
            addXMLSessionToResponse(response,xmlSessionElement);

            Execution.context().log().event("GATEWAY_ERROR", e);
        }
        
        // Convert the response to a string so that it is fully built and look for the error here
        try{
        	// Serialising here catches errors raised while the response is rendered to text, and
        	// replaces the response with an error that carries the same constraint and session.
        	xmlResponse = response.toString();
        } catch (Throwable t) {
        	t.printStackTrace();
        	response = new ErrorResponse("ServerError", "Unable to XMLify response.", t);
        	if(request != null)
            {
                ConstraintNode cn = request.getConstraint();
                
                if(cn != null)
                    response.setChild(cn);
            }
        	addXMLSessionToResponse(response,xmlSessionElement);
        	xmlResponse = response.toString();
        }
       
        long t8 = System.currentTimeMillis();
        
        // Logs the sequence number, or null when no request was built, and the elapsed
        // milliseconds from parsing to serialisation.
        Execution.context().log().event(LOG_EVENT,
                "GATEWAY_REQUEST_COMPLETION",
                request != null ? new Integer(request.getSequence()) : null,
                new Long(t8 - t1));

        // flush the log file for this request...
        try
        {
            // Runs down whichever context is current now, which after a switch above is the
            // application's; a TransportException is only printed, so the response is still
            // returned.
            Execution context = Execution.context();
            context.log().rundown();
            context.rundown();
        }
        catch(TransportException ex)
        {
            ex.printStackTrace();
        }
        
        // IF enabled, > log the response...
        if(pwResponse != null)
        {
            // Same locking as the request log, on the response writer.
            synchronized(pwResponse)
            {
                pwResponse.println(xmlResponse);
                pwResponse.flush();
            }
        }
        
        return xmlResponse;
    }
    
    /**
     * Entry for callers that already hold a Request; no XML session is passed, and the current
     * context's log and context are run down in finally, after normal returns and exceptions
     * alike.
     */
    @Override
    public final Response process(Request request) throws GatewayException
    {
        try {
            return process(request, null);
        } finally {
            try {
                Execution context = Execution.context();
            
                context.log().rundown();
                context.rundown();
            } catch(TransportException ex) {
                ex.printStackTrace();
            }
        }

    }
    
    /**
     * Rejections are returned as info responses rather than thrown; accepted requests go to the
     * queue manager, with QueueFullException turned into a ServerBusy response and any other
     * failure thrown as a GatewayException.
     */
    public final Response process(Request request, String xmlSession) throws GatewayException
    {
        // NOTE: Make sure that we exit this method via
        // a single return statement so that the 'init'
        // flag will be properly set.
        Response response = null;
        
        // Status is read once; a request already past this check keeps running if maintenance
        // starts meanwhile.
        int status = canContinue();
        if(status >= REJECT)
        {
            switch (status)
            {
                // REJECT_INITIALIZING shares 256 with REJECT, so this is the case that base value
                // reaches.
                case REJECT_INITIALIZING:
                    response = new InfoResponse("ServerInitializing", "Server is initializing.  Please try again in a few minutes.");
                    break;

                case REJECT_MAINTENANCE:
                    response = new InfoResponse("ServerMaintenance",
                            "Server is performing maintenance operation.  Please try again in a few minutes.");
                    Execution.context().log().event(
                            LOG_EVENT,
                            "Server is performing maintenance operation.  Please try again in a few minutes.");
                    break;

                case REJECT_SHUTDOWN:
                    response = new InfoResponse("ServerShutdown",
                            "Server is being restarted.  Please try again in a few minutes.");
                    break;

                default:
                    response = new InfoResponse("ServerUnavailable", "Server is currenty unavailable.  Please try again in a few minutes.");
                    break;
            }
            
            // As on every error path, the request's constraint node, if present, is copied onto
            // the response.
            if(request != null)
            {
                ConstraintNode cn = request.getConstraint();
                
                if(cn != null)
                    response.setChild(cn);
            }

            // Given inner session text such as "abc" from process(String), indexOf(">") is -1, so
            // start is 0 and no '<' follows it, and nothing is attached.
            addXMLSessionToResponse(response,xmlSession);

            // NOTE: Just use default 'response' created above.
        }
        else
        {
          try
          {   
              try
              {
                // Handle session setting.
                Session session = request.getSession();
                // The request's session goes into the thread-local before execution, so code run
                // by the queue manager can reach it.
                if (session != null)
                {
                    // Place session in thread local for access throughout session.
                    SessionAccess.set(session);
                }

                // A request from another instance comes in the bootstrap application's context (the
                // gateway is a bootstrap service); it is answered by this instance's application,
                // and the caller's context (whose event manager holds the transport's received
                // event) is put back afterwards.
                ArchExecution callerContext = ArchExecution.context();
                if (callerContext.getApplication() instanceof BootstrapApplication)
                    ArchExecution.setContext(Instance.getInstance().getApplication().createExecutionContext());
                else
                    callerContext = null;

                // Actual processing.
                try {
                    response = rqm.execute(request, xmlSession);
                } finally {
                    // Only a context swapped in above is run down and replaced by the caller's;
                    // otherwise the current context is left alone.
                    if (callerContext != null) {
                        ArchExecution.context().log().rundown();
                        ArchExecution.context().rundown();
                        ArchExecution.setContext(callerContext);
                    }
                }

                Trace.trace(request, response);

                // When the caller did send a session, the request's session stays in the
                // thread-local.
                if ((xmlSession == null) || xmlSession.trim().equals(""))
                {
                    // No XML session was sent: use the session returned with the response.

                    session = response.getSession();
                    if (session != null)
                    {
                        SessionAccess.set(session);
                    }
                }
              }
              catch(QueueFullException ex)
              {
                  // Return busy info response to client.
                  response = new InfoResponse("ServerBusy", "Server is currently busy.  Please try again in a few minutes.");              
                  // The busy response carries the session as passed and the constraint, and the
                  // queue-full event is logged at fatal level with the request's sequence number.
                  addXMLSessionToResponse(response,xmlSession);	
                  if(request != null)
                  {
                      ConstraintNode cn = request.getConstraint();

                      if(cn != null)
                          response.setChild(cn);
                  }

                  Execution.context().log().event(
                      LOG_FATAL,
                      "ServerBusy",
                      new Integer(request.getSequence()),
                      ex);

                  // NOTE: Just use default 'response' created above.
              }
              catch(Throwable e)
              {
                  // Wrapped so that callers see a GatewayException; the outer catch then handles
                  // this wrapper.
                  throw new GatewayException(e);
              }
            }
            catch(Throwable e)
            {
                // This bookkeeping is repeated here and after the try so it runs once for each
                // accepted request, success or failure; rejected requests skip it and do not count
                // toward a forced GC.
                if(status == PROCEED_FIRST_TIME)
                    setInitialized();
                
                if(forceGCThreshold != 0)
                    synchronized(this)
                    {
                        forceGCCounter++;
                        // With a threshold of 2, the 1st accepted request makes the counter 1, and
                        // the 2nd makes it 2, forces a GC and resets it to 0.
                        if(forceGCCounter >= forceGCThreshold)
                        {
                            System.out.println("##############################################################################");
                            System.out.println("Gateway performing GC at " + new Date() + " after " + forceGCCounter + " requests");
                            System.out.println("##############################################################################");
                            System.gc();
                            forceGCCounter = 0;
                        }
                    }

                // Rethrows the caught exception unchanged, after the initialization and GC
                // bookkeeping.
                throw e;  
            }
            
            if(status == PROCEED_FIRST_TIME)
                setInitialized();
            
            // The counter is guarded by this gateway's monitor so concurrent requests do not lose
            // increments; it resets to 0 after each forced GC.
            if(forceGCThreshold != 0)
                synchronized(this)
                {
                    forceGCCounter++;
                    if(forceGCCounter >= forceGCThreshold)
                    {
                        System.out.println("##############################################################################");
                        System.out.println("Gateway performing GC at " + new Date() + " after " + forceGCCounter + " requests");
                        System.out.println("##############################################################################");
                        System.gc();
                        forceGCCounter = 0;
                    }
                }
        }
        
        return response;
    }

    // Note, that this method does not use the process(String) method above as this
    // method needs access to the Request object. These methods have been
    // duplicated so that one type of call will not affect the other.
    // Thus, if changes are made the the process to convert to HTML,it may be necessary
    // to make similar modifications in the following transform method.
    
    @Override
    public final FormattedResponse processToHTML(String xmlRequest)
    {
        // When clinit fails with a TransformerException, a fatal event is logged and null is
        // returned without processing the request.
        try
        {
            clinit();
        }
        catch(TransformerException ex)
        {
            Execution.context().log().event(
                    LOG_FATAL,
                    "GATEWAY_INIT_EXCEPTION",
                    ex);
            return null;
        }

        FormattedResponse formattedResponse = null;

        Response response = null;

        // Create formatted output 
        
        StringWriter sw = new StringWriter();
        // All HTML goes through this writer into sw, whose text becomes the FormattedResponse.
        PrintWriter pw = new PrintWriter(new BufferedWriter(sw));

        Node xmlSessionNode = null;
        Node xmlCookiesNode = null;
        String processedRequest = null;
        String xmlSession = null;
        Request request = null;
            
        // Process it.
        try
        {
            // Extract XML session up front since we may
            // get an error that prevents us from building the
            // request object and will need to return the XML
            // session back to the user.
            int start = xmlRequest.indexOf(SESSION_START_TAG1);
            if (start == -1) {
            	start = xmlRequest.indexOf(SESSION_START_TAG2);
            }
            int end = xmlRequest.indexOf(SESSION_END_TAG);
            processedRequest = xmlRequest;

            // Unlike process(String), only the inner session text is kept, and the error responses
            // built here get no session element attached.
            if(start > -1 && end > -1)
            {
            	processedRequest = xmlRequest.substring(0, start)  
            		+ xmlRequest.substring(end + SESSION_END_TAG.length());
            	int idx = xmlRequest.indexOf(">",start);
            	xmlSession = xmlRequest.substring(idx + 1,end);
            }
                 
            // Process it.
            NodeBuilder parser = new NodeBuilder(Request.instantiator);
            
            request = (Request)parser.process(new StringReader(xmlRequest));
            // Calls process(Request, String) directly, so this path does no request or response
            // logging, no switch of context by application name and no rundown.
            response = process(request,xmlSession);

            if(response != null)
            {
                // The session and cookies children are copied onto the result at the end; they
                // stay null when processing failed.
                xmlSessionNode = response.child("session");
                xmlCookiesNode = response.child("cookies");
            }
        }
        catch(Throwable t)
        {
            // Any failure becomes a ServerError whose message is the throwable's toString.
            response = new ErrorResponse("ServerError", t.toString(), t);
            
            if(request != null)
            {
                ConstraintNode cn = request.getConstraint();
                
                if(cn != null)
                    response.setChild(cn);
            }
        }
        
        try
        {
            // A pass-through child replaces stylesheet rendering for this response.
            Node passThroughNode = response.child("HttpPassThrough");
            
            // Binary pass-through responses cannot be returned here.
            
            if(passThroughNode != null)
            {
                // Text pass-through is returned as is, with its ContentType attribute, and no
                // template is applied.
                if(passThroughNode instanceof BinaryNode == false)
                {
                    String contentType = passThroughNode.getAttribute("ContentType");
                    pw.print(passThroughNode.getText());
                    formattedResponse = new FormattedResponse(passThroughNode.getText(), contentType);
                }
                else
                {
                    // Binary content is replaced by an error response, which is rendered like any
                    // other.
                    response = new ErrorResponse("BinaryContentNotSupported",
                            "Binary responses not supported in this interface.");
                    
                    if(request != null)
                    {
                        ConstraintNode cn = request.getConstraint();

                        if(cn != null)
                            response.setChild(cn);
                    }
                    
                    try
                    {
                        transform(pw,response);
                        pw.flush();
                        formattedResponse = new FormattedResponse(sw.toString());
                    }
                    catch(Exception ex)
                    {
                        // If rendering that error fails, a fixed HTML page is appended after
                        // anything already written to sw.
                        pw.println("<HTML><HEAD><TITLE>Error</TITLE></HEAD><BODY><H3>Binary responses not supported in this interface.</H3></BODY></HTML>");
                        pw.flush();
                        formattedResponse = new FormattedResponse(sw.toString());                
                    }
                }
            }
            else
            {
                transform(pw, response);
                pw.flush();
                formattedResponse = new FormattedResponse(sw.toString());
            }
        }

        catch(TransformerException te)
        {
            // A failure rendering an error response falls back to a fixed page; any other type is
            // retried once as a ServerError, and a second failure also gets the fixed page.
            if(response.getType().equals("error"))
            {
                pw.println("<HTML><HEAD><TITLE>Error</TITLE></HEAD><BODY><H3>Unable to perform transformation to HTML.</H3></BODY></HTML>");
                te.printStackTrace();
                pw.flush();
                formattedResponse = new FormattedResponse(sw.toString());
            }
            else
            {
            	response = new ErrorResponse("ServerError",
            			"Processing Error", te);

            	if(request != null)
            	{
            		ConstraintNode cn = request.getConstraint();

            		if(cn != null)
            			response.setChild(cn);
            	}

            	try
            	{
            		transform(pw, response);
            		pw.flush();
            		formattedResponse = new FormattedResponse(sw.toString());
            	}
            	catch(TransformerException te2)
            	{
            		pw.println("<HTML><HEAD><TITLE>Error</TITLE></HEAD><BODY><H3>Unable to perform transformation to HTML.</H3></BODY></HTML>");
            		te2.printStackTrace();
            		pw.flush();
            		formattedResponse = new FormattedResponse(sw.toString());
            	}
            }
        }

        // Session and cookie children are attached as serialised XML strings.
        if(formattedResponse != null)
        {
            if(xmlSessionNode != null)
                formattedResponse.setXMLSession(xmlSessionNode.toString());

            if(xmlCookiesNode != null)
                formattedResponse.setXMLCookies(xmlCookiesNode.toString());
        }
        
        return formattedResponse;
    }
    
    /**
     * Picks the template by response type, error, info or response; any other type gets an HTML
     * error page written directly and no transformation.
     */
    protected void transform(PrintWriter pw, Response response) throws TransformerException
    {
        Transformer transformerStyleSheet = null;
        
        if(response.getType().equals("error"))
            transformerStyleSheet = errorStyleTemplate.newTransformer();
        else
        { 
            if(response.getType().equals("info"))
                transformerStyleSheet = infoStyleTemplate.newTransformer();
            else
            {
                if(response.getType().equals("response"))
                    transformerStyleSheet = questionAnswerStyleTemplate.newTransformer();
                else
                    pw.println("<HTML><HEAD><TITLE>Error</TITLE></HEAD><BODY><H3>Unknown response type " + response.getType() + " found.</H3></BODY></HTML>");
            }
        }
        
        if(transformerStyleSheet != null)
        {
            // The response is rendered to text and read back as the XSLT source, with output going
            // to the caller's writer.
            StreamSource xslIn = new StreamSource(new StringReader(response.toString()));
            StreamResult xslOut = new StreamResult(pw);
            transformerStyleSheet.transform(xslIn, xslOut);
        }
    }
    
    /**
     * Example: "<session id=\"7\">abc</session>" gives start 16, just past the first '>', and end
     * 19 at the next '<', so the text is "abc"; the id marker at 9 gives id "7"; an existing
     * session child is then swapped for the new node.
     */
    protected void addXMLSessionToResponse(Response response, String xmlSession)
    {
    	if(response != null && xmlSession != null && xmlSession.length() > 0)
        {
            int start = xmlSession.indexOf(">") + 1;

            if(start < xmlSession.length())
            {
                int end = xmlSession.indexOf("<",start);

                if (end > 0)
                {
                    // Create session node to capture session fragment.

                    String tmp = xmlSession.substring(start, end);
                    Node sessionNode = new SessionNode();
                    sessionNode.setText(tmp);

                    int idx = xmlSession.indexOf(SESSION_ID_MARKER);
                    // idx > 0 skips a marker at position 0; the id value ends at the next double
                    // quote after the marker.
                    if (idx > 0)
                    {
                    	int idx2 = xmlSession.indexOf("\"", idx+SESSION_ID_MARKER.length());
                        sessionNode.putAttribute("id", xmlSession.substring(idx+SESSION_ID_MARKER.length(), idx2));
                    }

                    // If a previous session node existed, remove it.

                    List children = response.getChildren();

                    // Every child for which is("session") holds is removed through the iterator
                    // before the new node is added.
                    if(children != null)
                    {
                        Iterator it = children.iterator();

                        while (it.hasNext())
                        {
                            Object o = it.next();

                            if(o instanceof Node)
                            {
                               Node n = (Node)o;

                               if(n.is("session"))
                                  it.remove();
                            }
                        }
                    }

                    // Add the xml session node to the response.

                    response.addChild(sessionNode);
                }
            }
        }
    }
    
    /**
     * Stores the flag and logs the change; the value is read back through getEarlyMaintenanceMode.
     */
    void setEarlyMaintenanceMode(boolean flag)
    {
    	this.earlyMaintenanceMode = flag;
    	
    	Execution.context().log().event(LOG_INFORMATION, "GATEWAY_EARLY_MAINTENANCE_MODE", new Boolean(flag));
    }

    public boolean getEarlyMaintenanceMode()
    {
    	return this.earlyMaintenanceMode;
    }
    
    /**
     * Locks this gateway, the same monitor shutdown uses.
     */
    @Override
    public synchronized boolean isShutdown()
    {
        return this.isShutdown;
    }

    @Override
    public synchronized void shutdown(Context context) throws TransportException
    {
        // Later calls do nothing, so the control's shutdown runs only once.
        if(this.isShutdown == false)
        {
            // Set before the control is called, so canContinue rejects requests even if the
            // control's shutdown then fails.
            this.isShutdown = true;

            try
            {
                Execution.context().log().event(LOG_EVENT, "GATEWAY_SHUTDOWN");
                Execution.context().log().rundown();
                // The context must be an Application, or the cast fails; a GatewayException from
                // the control is rethrown as a TransportException.
                this.control.shutdown(this, (Application)context);
            }
            catch(GatewayException ex)
            {
                throw new TransportException("GATEWAY_SHUTDOWN_ERROR", ex);
            }
        }
    }

    /**
     * A control failure is rethrown as a TransportException; the startup event is logged in
     * finally, so it appears even when startup failed.
     */
    public synchronized void startup(Application app) throws TransportException
    {
        try
        {
            this.control.startup(this, app);
        }
        catch(GatewayException ex)
        {
            throw new TransportException("GATEWAY_STARTUP_ERROR", ex);
        }
        finally
        {
            Execution.context().log().event(LOG_EVENT, "GATEWAY_STARTUP");
            Execution.context().log().rundown();
        }
    }

    @Override
    public GatewayStatistics getStatistics()	{
    	// Returns the same object that was handed to the queue manager in the constructor.
    	return stats;
    }

    @Override
    public List getQueueNames()	{
    	// Delegates to the queue manager.
    	return rqm.getQueueNames();
    }

    @Override
    public RequestQueueInfo getRequestQueueInfo(String queueName, boolean getActiveRequests,
    		boolean getQueuedRequests, String[] requestAttributes)	{
    	// Delegates to the queue manager with all arguments unchanged.
    	return rqm.getRequestQueueInfo(queueName, getActiveRequests, getQueuedRequests, requestAttributes);
    }
    
    /**
     * Stores the monitor here and also hands it to the queue manager.
     */
    public void setRequestQueueMonitor(RequestQueueMonitor requestQueueMonitor) {
    	this.requestQueueMonitor = requestQueueMonitor;
    	rqm.setRequestQueueMonitor(requestQueueMonitor);
    }
}

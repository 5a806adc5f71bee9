package com.renrevia.infra.trnsp.soap;

import com.renrevia.event.EventInstance;
import com.renrevia.event.EventLogEvents;
import com.renrevia.infra.Application;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.Instance;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.infra.trnsp.RemoteTransportBase;
import com.renrevia.util.xml.NodeBuilder;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Provide the soap end points.
 *
 */
public class ServiceEndPoint {
  static {
    String sccsid = "$Id: ServiceEndPoint.java 42649 2012-06-18 16:26:55Z dev@vcs.example $";
  }
  
  /**
   * Locate a service provider application from the registry and return the service map for use by
   * a remote service consumer application. This is the soap end point.
   * 
   * @param xmlRequest XML representation of the service locator request to select the application
   *        from the registry
   * @return XML representation of the locate response
   */
  public static String getServiceMap (String xmlRequest) {
    // Only ThreadDeath escapes this method. Any other failure is encoded as a ServiceResponse, so
    // the SOAP caller can rethrow it on its side.
    ServiceResponse svcResponse = null;
    ArchExecution currentContext = null;
    ArchExecution context = null;
    EventInstance receivedEvent = null;

    try {
      Instance instance = Instance.getInstance();
      
      // get the current context
      currentContext = ArchExecution.assureContext();
      
      NodeBuilder parser = new NodeBuilder(ServiceLocateRequest.instantiator);
      ServiceLocateRequest svcLocateRequest = (ServiceLocateRequest)
          parser.process(new StringReader(xmlRequest));
      
      // select the transport
      String transportName = svcLocateRequest.getTransportName();
      SOAPTransport transport = (SOAPTransport)
          instance.getTransport(SOAPTransport.class, transportName);
      
      // select the application exposing the requested service
      String appName = svcLocateRequest.getApplicationName();
      int revision = svcLocateRequest.getRevision();
      Application app = instance
          .getTransportApplication(appName, revision);
      
      // create an appropriate execution context
      if (!currentContext.getApplication().equals(app)) {
        // When the requested application differs from the one bound to this thread, a fresh
        // context for it is installed. Otherwise the current context is synchronized and reused.
        ArchExecution.setContext(app.createExecutionContext());
      } else {
        ArchExecution.setContext(currentContext.synchronizeApplication());
        currentContext = null;  // no need to reset the context
      }
      context = ArchExecution.context();
      
      // get the original delegation event
      String delegationEventId = svcLocateRequest.getDelegationEventId();

      // create the locate request received event
      receivedEvent = context.eventManager().receive(
          EventLogEvents.LOCATE_REMOTE.createInstance(app.getRawName(),
          app.getInstance().getJvmId().toString(),
          context.eventManager().getCurrentEvent(), new Object[] {
          "SOAP client", "SOAP server", delegationEventId, appName, transportName}));

      // convert the target name to the detailed service map
      SOAPServiceFactory serviceFactory = (SOAPServiceFactory) transport.getServiceFactory();
      // The received event's external id goes to the factory, which ties the map lookup to this
      // request's event.
      HashMap serviceMap = serviceFactory.getServiceMap(receivedEvent.getExternalId(), app);
        
      // wrap up the returned information
      svcResponse = new ServiceLocateResponse(serviceMap);
    } catch (ThreadDeath td) {
      // Rethrown rather than encoded, so thread termination is not turned into a reply. The
      // finally block still runs.
      throw td;
    } catch (Throwable t) {
      try {
        svcResponse = new ServiceResponse(t);
      } catch (Throwable printError) {
        printError.printStackTrace();
      }
    } finally {
      // end the received event
      if (receivedEvent != null)
        ArchExecution.context().eventManager().end(receivedEvent);
      
      // clean up, create a new context
      Execution.context().log().rundown();
      // Runs on every path, so the context installed above never stays on this thread after the
      // call.
      ArchExecution.resetContext();
    } 

    return svcResponse.toString();
  }  
  
  /**
   * Invoke a remote service. This is the soap end point.
   * 
   * @param xmlRequest Service request
   * @return Service response
   */
  public static String invoke (String xmlRequest) {
    // Same contract as getServiceMap: only ThreadDeath escapes, and any other failure is returned
    // as an encoded ServiceResponse.
    ServiceResponse svcResponse = null;
    ArchExecution currentContext = null;
    ArchExecution context = null;
    EventInstance receivedEvent = null;
    // Declared outside the try so the failure log entry can cite it. It is still null if parsing
    // failed before it was read.
    String delegationEventId = null;

    try {
      Instance instance = Instance.getInstance();

      // get the current context
      currentContext = ArchExecution.assureContext();
      
      // get the service request
      NodeBuilder parser = new NodeBuilder(ServiceRequest.instantiator);
      ServiceRequest svcRequest = (ServiceRequest) parser.process(new StringReader(xmlRequest));
      
      // select the target transport
      String transportName = svcRequest.getTransportName();
      SOAPTransport transport = (SOAPTransport)
          instance.getTransport(SOAPTransport.class, transportName);

      // select the application exposing the requested service
      String locatingAppName = svcRequest.getLocatingApplicationName();
      int locatingRevision = svcRequest.getLocatingRevision();
      String appName = svcRequest.getApplicationName();
      int revision = svcRequest.getRevision();
      Application app = instance
          .getTransportApplication(appName, revision);
      // The locating application is the caller's context application. The method index is resolved
      // against it, not against the target application.
      Application locatingApp = instance.getTransportApplication(locatingAppName, locatingRevision);
      
      // prepare for local execution
      if (!currentContext.getApplication().equals(app)) {
        ArchExecution.setContext(app.createExecutionContext());
      } else {
        ArchExecution.setContext(currentContext.synchronizeApplication());
        currentContext = null;  // no need to reset the context
      }
      context = ArchExecution.context();
      
      // get the original delegation event
      delegationEventId = svcRequest.getDelegationEventId();
      SOAPServiceFactory serviceFactory = (SOAPServiceFactory) transport.getServiceFactory();
      int idx = svcRequest.getMethodId();

      // extract the session, name, and arguments for local execution
      Session session = svcRequest.getSession();
      String name = svcRequest.getServiceName();
      Object[] args = svcRequest.getArguments();
      
      // log reentry into JVM
      context.log().event(4, "TRANSACTION_ENTERED_JVM", delegationEventId);
      // Flushes the entry event before the service runs.
      context.log().rundown();

      // execute method
      SessionAccess.set(session);  // to frame portion of method invocation
      // A negative index is sent for hashCode, toString and equals, and it leaves m null. The
      // factory then works from the name alone.
      Method m = null;
      if (idx >= 0)  // use local perception of method signature
        m = transport.getMethod(locatingApp, name, idx, serviceFactory);
      receivedEvent = context.eventManager().receive(
          EventLogEvents.INVOKE_REMOTE.createInstance(app.getRawName(),
          app.getInstance().getJvmId().toString(),
          context.eventManager().getCurrentEvent(), new Object[] {
          "SOAP client", "SOAP server", delegationEventId, name, transportName, 
          appName, RemoteTransportBase.getMethodPrototype(m, idx)}));
      // Element 0 holds the session after execution and element 1 holds the return value.
      Object[] results = (Object[]) serviceFactory.invoke(locatingApp, app, idx, m, name, session, args);

      // prepare the response
      svcResponse = new ServiceResponse((Session) results[0], results[1]);
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      // Uses Execution.context() because the local context variable may not have been set when the
      // failure happened.
      Execution.context().log().event(0, "TRANSACTION_FAILED_JVM",
          new Object[] {delegationEventId, t});
      try {
        svcResponse = new ServiceResponse(t);
      } catch (Throwable printError) {
        printError.printStackTrace();
      }
    } finally {
      // end the received event
      if (receivedEvent != null)
        ArchExecution.context().eventManager().end(receivedEvent);
      
      // clean up, create a new context
      SessionAccess.remove();
      // The session binding is removed above before the context reset, so no session stays on this
      // thread after the call.
      Execution.context().log().rundown();
      ArchExecution.resetContext();
    }

    return svcResponse.toString();
  }  // invoke
  
  /**
   * Used to check connectivity to the SOAP server. 
   */
  public static void ping () {
  }
}  // ServiceEndPoint

package com.renrevia.infra.trnsp.soap;

import com.renrevia.event.EventInstance;
import com.renrevia.infra.Application;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.infra.session.SessionResidentData;
import com.renrevia.infra.trnsp.Transport;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.log.Log;
import com.renrevia.util.xml.NodeBuilder;

import java.io.Serializable;
import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.soap.Fault;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;

/**
 * Implement most of a service interface for SOAP rpc.
 *
 */
class ServiceImplementation implements InvocationHandler, Serializable {
  private final static long serialVersionUID = 8100L;
  /**
   * Maps a method signature string to its index in the constructor's methods array. That index is
   * the method id sent to the remote side.
   */
  private Map signatures = new HashMap();
  private SOAPConfiguration conf;
  private String name;
  private String transportName;
  private String appName;
  private int revision;
  private String contextAppName;
  private int contextRevision;
  private int rsm;
  private boolean useContextApp;
  
  /**
   * Create the implementation instance.
   * 
   * @param transport Transport providing communications support
   * @param app Application exposing the service
   * @param conf Configuration information
   * @param name Service name
   * @param methods Interface methods
   * @param rsm Session compaction RSM
   * @param useContextApp Send synchronized context application to service app instead of client app
   */
  ServiceImplementation (Transport transport, Application app, SOAPConfiguration conf,
      String name, Method[] methods, int rsm, boolean useContextApp) {
    transportName = transport.getName();
    appName = app.getName();
    revision = app.getRevision();
    this.conf = conf;
    this.name = name;
    this.rsm = rsm;
    this.useContextApp = useContextApp;
    // The client's context application is captured at construction. invoke sends it unless
    // useContextApp is set, in which case the application current at call time is sent.
    Application contextApp = ArchExecution.context().getApplication();
    contextAppName = contextApp.getName();
    contextRevision = contextApp.getRevision();
    
    // Ids follow the order of the methods array, so an id only identifies a method against that
    // same ordering.
    for (int i = 0; i < methods.length; ++i)
      signatures.put(signature(methods[i]), new Integer(i));
  }

  /**
   * Edit the unique string signature from the method signature.
   * 
   * @param m Method
   * @return String signature
   */
  private String signature (Method m) {
    // For example, equals(Object) gives "equals:java.lang.Object", and a method with no parameters
    // gives just its name. The return type is not included.
    StringBuffer sb = new StringBuffer();
    sb.append(m.getName());
    Class[] params = m.getParameterTypes();
    for (int i = 0; i < params.length; ++i) {
      sb.append(":");
      sb.append(params[i].getName());
    }
    
    return sb.toString();
  }
  
  /**
   * Invoke the service based upon the parameters of the method
   * invocation.
   * 
   * @param proxy Service proxy
   * @param method Invoked method
   * @param args Method arguments
   * @return Method return value
   * @exception Throwable Unspecified exception
   */
  public Object invoke (Object proxy, Method method, Object[] args) throws Throwable {
    // Null for any method outside the interface, such as those inherited from Object.
    Integer id = (Integer) signatures.get(signature(method));  // create method identifier
    Session session = SessionAccess.assure();
    Execution context = Execution.context();
    Log log = context.log();
    ServiceRequest svcRequest = null;
    Object rc = null;
    
    // could be Object class method
    if (id == null) {
      if (method.getDeclaringClass().equals(Object.class)) {
        // Object methods get negative ids, -1 hashCode, -2 toString and -3 equals, which can never
        // clash with array indices. Any other unmatched method keeps a null id and is still sent.
        if (method.getName().equals("hashCode"))
          id = new Integer(-1);  // fake an id
        else if (method.getName().equals("toString"))
          id = new Integer(-2);  // fake an id
        else if (method.getName().equals("equals"))
          id = new Integer(-3);  // fake an id
        else
          // FIXME:  Wrap in diagnostic and internationalize
          System.out.println("not sure what to do with method " + method.getName());
      } else
        // FIXME:  Wrap in diagnostic and internationalize
        System.out.println("not sure what to do " + method.getDeclaringClass().getName());
    }
        
    // invoke the method in the remote jvm
    EventInstance delegationEvent = null;
    String delegationEventId = null;
    try {
      // make sure we have a session
      if (session == null) {
        // The new session is bound to the thread so that the compaction below and the later
        // combine act on it.
        session = Session.createSession();
        SessionAccess.set(session);
      }
      
      // compact the session and hold on to the difference
      SessionResidentData srd = session.compact(rsm);
      
      // determine which application (client or service provider) is used to create context
      String cname = contextAppName;
      int crevision = contextRevision;
      if (useContextApp) {
        Application app = ArchExecution.context().getApplication();
        cname = app.getName();
        crevision = app.getRevision();
      }

      // create the delegation event to temporarily exit the JVM
      delegationEvent = context.eventManager().delegateInvokeRemote(
          "SOAP client", "SOAP servier", transportName, name, appName, method.toString());
      // Captured before the remote call so the failure log entry can cite it.
      delegationEventId = delegationEvent.getExternalId();
      
      // create the request
      svcRequest = new ServiceRequest(context.getUUID().toString(),
          transportName, appName, revision, cname, crevision, id, session, name, args);
      
      // Create the call, always targeting the configured service id.
      Call call = new Call();
      call.setTargetObjectURI(conf.getServiceID()); 
      call.setMethodName("invoke");
      call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");

      // Figure out how long we should wait for a response
      Integer timeout = conf.getTimeout();
      // With no configured timeout, the call keeps the library's default.
      if (timeout != null)
        call.setTimeout(timeout.intValue());

      // Prepare the arguments to the call.
      Vector params = new Vector();
      Parameter p =
          new Parameter("xmlServiceRequest", String.class, svcRequest.toString(), null);
      params.addElement(p);
      call.setParams(params);
      Response response = call.invoke(conf.getURL(), "");

      // extract any returned values
      if (response.generatedFault()) {
        Fault fault = response.getFault();
        // Wrap in diagnostic and internationalize
        String msg = "Fault Code = " + fault.getFaultCode() + " Message = "
            + fault.getFaultString();
        // Skipped when the proxy is itself a Log, so a failing log call is not logged through that
        // same log.
        if (!(proxy instanceof Log) )
          log.event(2, "TRANSACTION_RETURNED_IN_ERROR_JVM", msg);
        throw new TransportException(msg);
      }
      
      // get the return value
      Parameter result = response.getReturnValue();
      String xmlResult = result.getValue().toString();
      
      // get the service response
      NodeBuilder parser = new NodeBuilder(ServiceResponse.instantiator);
      ServiceResponse svcResponse = (ServiceResponse)
          parser.process(new StringReader(xmlResult));
      Throwable failure = svcResponse.getFailure();
      if (failure != null)
        throw failure;

      // combine the returned session and postexit
      Session newSession = svcResponse.getSession();
      // The part compacted away before the call is merged back into the returned session, which
      // then replaces the thread's session.
      newSession.combine(srd);
      SessionAccess.set(newSession);
      
      rc = svcResponse.getValue();
      if (!(proxy instanceof Log)) log.event(4, "TRANSACTION_RETURNED_JVM",
          delegationEventId);
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      if (!(proxy instanceof Log))
        log.event(2, "TRANSACTION_EXCEPTION_JVM", delegationEventId, t);
      // Every failure, including a TransportException from the fault branch, is wrapped once more
      // in a new TransportException.
      throw new TransportException(t);
    }

    return rc;
  }
}  // ServiceImplementation

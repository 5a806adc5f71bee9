/*
 * Server side of the same protocol, run once per accepted socket. It reads and checks the fixed
 * handshake under the server's connect timeout, answers it, then loops over operations. For each
 * request it reads the header, switches the thread's execution context to the requested
 * application, reads the parameters and the session, invokes the service and writes back the
 * result and the compacted session; file requests are served between requests, and close or end of
 * stream ends the loop. Failures go back to the client as the remote-exception operation carrying
 * the throwable. The finally block closes streams and socket, ends the received event and clears
 * the thread's session and execution context.
 */
package com.renrevia.infra.trnsp.socket2;

import com.renrevia.event.EventInstance;
import com.renrevia.event.EventLogEvents;
import com.renrevia.infra.Application;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.Instance;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.infra.trnsp.RemoteTransportBase;
import com.renrevia.infra.trnsp.TransportNoApplicationException;
import com.renrevia.infra.trnsp.TransportRemoteException;
import com.renrevia.infra.trnsp.TransportServiceNotFoundException;
import com.renrevia.log.Log;
import com.renrevia.util.io.TransferObjectInputStream;
import com.renrevia.util.io.TransferObjectOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;

public class ServiceResponseHandler 
  extends SocketHandler 
  implements Runnable 
{
  static {
    new String("$Id: ServiceResponseHandler.java 42649 2012-06-18 16:26:55Z developer@vendor.example $");
  }
  
  private SocketServer server = null;
  private Socket client = null;
  /**
   * m, id and serviceName describe the current call and label the messages written by
   * handleException.
   */
  private Method m = null;
  private int id = -1;
  private String serviceName = null;
  /**
   * Set by processRequest for each request and ended in the finally block of run.
   */
  private EventInstance receivedEvent = null;
  
  public ServiceResponseHandler(SocketServer server, Socket client)
  {
    this.server = server;
    this.client = client;
  }
  
  public void run() {
    InputStream is = null;
    OutputStream out = null;
    // get the initial execution context - we will replace it later in a method
    ArchExecution context = ArchExecution.context();
    Log log = context.log();
    try {
      client.setTcpNoDelay(true);
      client.setSoTimeout(server.getConnectTimeout());
      is = client.getInputStream();
      out = client.getOutputStream();
      
      log.event(4,
                "SOCKET_SERVER_ACCEPT",
                client.getRemoteSocketAddress());
      log.rundown();

      buf = new byte[8192];
      int readCount = 0;
      while (readCount < HANDSHAKE_REQUEST.length) {     // read the socket fully
        int count = is.read(buf, readCount, HANDSHAKE_REQUEST.length - readCount);
        if (count < 0) break;
        readCount += count;
      }
      // readCount stays 0 only when the client closes before sending anything; a real timeout
      // throws SocketTimeoutException and reaches the IOException catch instead.
      if (readCount == 0) {
        log.event(1,
                  "SOCKET_SERVER_CONNECT_TIMEOUT",
                  client.getRemoteSocketAddress(),
                  new Integer(server.getConnectTimeout()));
        log.rundown();
        return;
      } else {
        String handShake = new String(buf,0,readCount,"US-ASCII");
        // A wrong handshake gets no reply; the finally block closes the socket.
        if (!"__IQ_SOCKET_REQUEST__".equals(handShake)) {
          log.event(1,
                    "SOCKET_SERVER_ACCEPT_REJECTED",
                    client.getRemoteSocketAddress(),
                    handShake);
          log.rundown();
          return;
        }
      }
      // The client compares this reply with its expected string before sending any request.
      out.write(HANDSHAKE_RESPONSE, 0, HANDSHAKE_RESPONSE.length);
      out.flush();
      
      log.event(3,
                "SOCKET_SERVER_ACCEPT_COMPLETE",
                client.getRemoteSocketAddress());
      log.rundown();
      
      client.setSoTimeout(0);
      oos = new TransferObjectOutputStream(new BufferedOutputStream(out, 8192));
      ois = new TransferObjectInputStream(this, new BufferedInputStream(is, 8192));
      
      int op = -1;
      while (true) {
        op = readOperation();
        if (op == OP_REQUEST) {                  // request
          
          // The header is read first, so the requested application's context is installed before
          // parameters and session are deserialized.
          ServiceRequest request = ServiceRequest.readHeader(ois);
          context = setupExecutionContext(request);
          request.readParameters(ois);
          Session session = (Session)ois.readObject();
          Object response = processRequest(context, request, session);
          writeOperation(OP_RESPONSE);           // response
          oos.writeObject(response);                  // response will be null if the method is void
          // Compacted with the client's resident session mode; the client merges its retained data
          // back in.
          session.compact(request.getResidentSessionMode());
          oos.writeObject(session);                  // send back the extra fields from the session object
          oos.flush();
        } else if (op == OP_FILE_REQUEST) {      // file request
          handleFileRequest();
        } else if (op == OP_FILE_RESTART_REQUEST) { // file restart request
          handleFileRestartRequest();
        } else {
          break;
        }    
      }
      
      // -1 counts as end of stream and ends quietly like a close request.
      if ((op == OP_CLOSE) || (op == -1)) {    // close request or end of stream
        log.event(4,
                  "SOCKET_CLOSE_REQUEST",
                  new Integer(op));
        return;
      } else {
        throw new SocketException("BAD_OPERATION",
                                  new Object[] { Integer.toHexString(op) });
      }
    } catch (TransportRemoteException tre) {
      handleException(oos, tre);     
    } catch (SocketException sx) {
      handleException(oos, sx);     
    } catch (ClassNotFoundException  cnfe) {
      handleException(oos, cnfe);     
    } catch (java.io.IOException ioex) {
      handleException(oos, ioex);     
    } catch (java.lang.reflect.InvocationTargetException ite) {
      handleException(oos, ite);     
    } catch (IllegalAccessException iae) {
      handleException(oos, iae);     
    } catch (IllegalArgumentException iae) {
      handleException(oos, iae);
    } catch (ThreadDeath td) {
      throw(td);
    } catch (Throwable t) {
      handleException(oos, t);     
    }
    finally {
      if (ois != null) {
        try { ois.close(); } catch (IOException ex) {}
        ois = null;
        is = null;
      } else if (is != null) {
        try { is.close(); } catch (IOException ex) {}
        is = null;
      }
      if (oos != null) {
        try { oos.close(); } catch (IOException ex) {}
        oos = null;
        out = null;
      } else if (out != null) {
        try { out.close(); } catch (IOException ex) {}
        out = null;
      }
      try { client.close(); } catch (IOException ex) { }
      
      
      // because we may have be in the process of changing context and throwing exception,
      // we can't rely on the original context in the finally block.  Get the current thread's
      // execution context and clean up after ourselves.
      context = ArchExecution.context();
      log = context.log();
      if (receivedEvent!=null) 
        context.eventManager().end(receivedEvent);
      
      SessionAccess.remove();
      // A socket that was connected keeps returning its remote address after close, so this still
      // works.
      log.event(4, "SOCKET_RESPONSE_HANDLER_EXITS", client.getRemoteSocketAddress().toString() );
      context.endThreadEvent();
      
      log.rundown();
      ArchExecution.resetContext();
      super.clear();
      server = null;
      client = null;
      receivedEvent = null;
      context = null;
      log = null;
      // We may still be referencing these.
      m = null;
      serviceName = null;
    }
  }

  /**
   * Looks up the application by name and revision, reuses the thread's context synchronized if it
   * already runs that application, otherwise creates one, and installs the result on the thread.
   */
  protected ArchExecution setupExecutionContext(ServiceRequest request)
    throws TransportNoApplicationException
  {
    ArchExecution rc = ArchExecution.context();
    String appName = request.getApplicationName();
    int revision = request.getApplicationRevision();

    Instance instance = Instance.getInstance();
    Application app = instance.getTransportApplication(appName, revision);
    
    if ((rc != null) && (rc.getApplication().equals(app))) {
      rc = rc.synchronizeApplication();
    } else { 
      rc = app.createExecutionContext();
    }
    ArchExecution.setContext(rc);
    return rc;
  }

  /**
   * For id >= 0 it invokes that method on the located service; -1, -2 and -3 run hashCode,
   * toString and equals on it, and -4 returns the service map. Any other negative id, such as
   * Integer.MIN_VALUE, records the event and locates the service but returns null.
   */
  protected Object processRequest(ArchExecution context, ServiceRequest request, Session session)     
    throws InvocationTargetException, IllegalAccessException, 
           IllegalArgumentException, TransportRemoteException, Throwable
  {
    Object[] params = request.getParams();
    Object value = null;
    m = null;
    id = -1;
    serviceName = request.getServiceName();
    Instance instance = Instance.getInstance();
    Application app = context.getApplication();
    String locatingAppName = request.getLocatingApplicationName();
    int locatingRevision = request.getLocatingApplicationRevision();
    // Method table and service lookup use the locating application from the request, while the
    // event reports the context application.
    Application locatingApp = instance.getTransportApplication(locatingAppName, locatingRevision);
    SocketTransport transport = server.getTransport();
    String delegationEventId = request.getDelegationEventId();
    SessionAccess.set(session);
    id = request.getMethodId();
    if (id != -4) {
      if (id >= 0) {
        // Looked up before the event so its method prototype can name the method.
        m = server.getMethod(locatingApp, serviceName, id);
      }
      receivedEvent = 
        context.eventManager().
          receive(
                  EventLogEvents.INVOKE_REMOTE.
                    createInstance(
                                   app.getRawName(),
                                   app.getInstance().getJvmId().toString(),  
                                   context.eventManager().getCurrentEvent(),         
                                   new Object[] {
                                     client.getRemoteSocketAddress().toString(), 
                                     client.getLocalSocketAddress().toString(), 
                                     delegationEventId,
                                     serviceName, 
                                     transport.getName(), 
                                     app.getRawName(), 
                                     RemoteTransportBase.getMethodPrototype(m, id)
                                   })
                  );
      service = transport.locateInternal(locatingApp, serviceName, ExecutionMode.DEFAULT);
      // A missing service raises TransportServiceNotFoundException, which run sends back to the
      // client.
      if (service == null) {
        throw new TransportServiceNotFoundException(new Object[] { app.toString(), serviceName});
      }
      if (id >= 0) {
        m = server.getMethod(locatingApp, serviceName, id);     
        try {
          value = m.invoke(service, params);
        }
        catch (Throwable t) {
          // Method.invoke wraps what the service throws in InvocationTargetException; if the cause
          // fits a declared type, for example FileNotFoundException under a declared IOException,
          // it goes back wrapped in TransportRemoteException so the client rethrows the cause.
          Class[] declaredExceptions = m.getExceptionTypes();
          if (declaredExceptions != null) {
            Throwable cause = t.getCause();
            if (cause != null) {
              Class tClass = cause.getClass();
              for (int k = 0; k < declaredExceptions.length; k++) {
                if (declaredExceptions[k].isAssignableFrom(tClass)) {
                  throw new TransportRemoteException(cause);
                }
              }
            }
          }
          // Log exceptions that we don't expect.
          ArrayList errorArgTypes = null;
          ArrayList errorArgs = null;
          // Builds parallel lists of each parameter's toString and class name, keeping null for
          // null parameters.
          if (params != null) {
            errorArgs = new ArrayList(params.length);
            errorArgTypes = new ArrayList(params.length);
            for (int i = 0; i < params.length; i++) {
              Object o = params[i];
              if (o != null) {
                errorArgs.add(o.toString());
                errorArgTypes.add(o.getClass().getName());
              } else {
                errorArgs.add(o);
                errorArgTypes.add(o);
              }
            }
          }
          context.log().
            event(0,
                  "SOCKET_REQUEST_UNEXPECTED_EXCEPTION",
                  new Object[] {
                    m != null ? m.toString() : null,
                    new Integer(id),
                    t.toString(),
                    errorArgTypes,
                    errorArgs
                  });
          // An argument mismatch also logs the server's method table for this service.
          if (t instanceof IllegalArgumentException) {
            server.logMethods(0, locatingApp, serviceName);
          }
          // Rethrown to run, which sends it back; the client then wraps it as an undeclared remote
          // exception.
          throw t;
        }
      } else if (id == -1) {
        value = new Integer(service.hashCode());
      } else if (id == -2) {
        // The string gets "@" and the instance name appended.
        value = service.toString() + "@" + instance.getName() ;
      } else if (id == -3) {
        // The boolean result is autoboxed, and the comparison uses only the first parameter.
        value = service.equals(params[0]);
      }
    } else {
      // This is a call to locate.  Provide different 
      // log information.
      receivedEvent = 
        context.eventManager().
          receive(
            EventLogEvents.LOCATE_REMOTE.
              createInstance(
                app.getRawName(), 
                app.getInstance().getJvmId().toString(), 
                context.eventManager().getCurrentEvent(),         
                new Object[] {
                  client.getRemoteSocketAddress().toString(), 
                  client.getLocalSocketAddress().toString(), 
                  delegationEventId,
                  app.getRawName(), 
                  transport.getName()
                }));
      // Locate returns the server's service map for the context application.
      value = server.getServiceMap(app);
    }
    return value;
  }
  
  /**
   * The label is m, or "serviceName:id", which is "null:-1" before any request; the error is sent
   * when a stream exists, and otherwise or on a failed write it is only logged.
   */
  private void handleException(ObjectOutputStream oos, Throwable t) { 
    if (oos != null) {
      try {
        writeOperation(2017455119);              // remote exception
        oos.writeObject(t);
        oos.flush();
        Execution.context().log().
          event(1,
                "SOCKET_TRANSPORT_EXCEPTION",
                new Object[] {
                  m != null ? m.toString() : serviceName + ":" + id,
                  t
                });
      }
      catch (IOException ex) {
        Execution.context().log().
          event(0, 
                "SOCKET_EXCEPTION_SEND_FAILED", 
                new Object[] {
                  m != null ? m.toString() : serviceName + ":" + id,
                  t
                });
      }
    } else {
      Execution.context().log().
        event(0, 
              "SOCKET_EXCEPTION_NOT_SENT", 
              new Object[] {
                m != null ? m.toString() : serviceName + ":" + id,
                t
              });
    }    
  }
}

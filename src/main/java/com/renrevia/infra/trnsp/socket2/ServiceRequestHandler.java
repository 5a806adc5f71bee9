/*
 * Client side of a socket remote-call protocol: an invocation handler that turns each proxied
 * method call into a request over a new TCP connection. Each call runs on a shallow clone, so the
 * per-call buffer and object streams inherited from SocketHandler are not shared between threads.
 * A call maps the method to a numeric id through the signature table built in the constructor,
 * connects, records a delegation event and exchanges a fixed handshake. It then writes the request
 * header, the parameters and the session, and serves file requests until a response or an
 * exception arrives. A response session is merged with locally retained resident data and
 * installed for the thread; failures become transport exceptions or a rethrown remote cause.
 */
package com.renrevia.infra.trnsp.socket2;

import com.renrevia.event.EventInstance;
import com.renrevia.infra.Application;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.infra.session.SessionResidentData;
import com.renrevia.infra.trnsp.RemoteTransportBase;
import com.renrevia.infra.trnsp.TransportConnectException;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.infra.trnsp.TransportRemoteException;
import com.renrevia.log.Log;
import com.renrevia.util.io.TransferObjectInputStream;
import com.renrevia.util.io.TransferObjectOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fields hold the connection target and the identification copied at construction, while buf,
 * oos and ois, used during a call, are inherited and belong to the clone that runs that call.
 */
public class ServiceRequestHandler 
  extends SocketHandler 
  implements InvocationHandler, Serializable, Cloneable
{
  static {
    new String("$Id: ServiceRequestHandler.java 42649 2012-06-18 16:26:55Z developer@vendor.example $");
  }
  
  private static final long serialVersionUID = 8100L;
  
  private String transportName;
  private String appName;
  private int appRevision;
  private String contextAppName;
  private int contextRevision;
  private String serviceName;
  private String hostname;
  private int port;
  /**
   * Maps each method signature string to the method's index in the constructor's array; that index
   * is the id sent to the server, which uses it to pick the method it invokes.
   */
  private Map signatures;
  /**
   * Passed to session.compact before the call and sent in the request, and the server compacts the
   * returned session with the same value.
   */
  private int rsm;
  private boolean useContextApp;
  /**
   * In milliseconds, as Socket.connect expects; it bounds both the connect and the handshake
   * reads, and setOptions may replace it.
   */
  private int connectTimeout = 30000;
  /**
   * Chooses between writeAllFilesWithRestartToDisk and writeAllFilesToDisk once a response has
   * arrived.
   */
  private boolean transferRestart = true;
  
  public ServiceRequestHandler(String           transportName,
                               Application      app,
                               Application      contextApp,
                               String           hostname,
                               int              port,
                               String           serviceName,
                               Method[]         methods,
                               int              rsm,
                               boolean          useContextApp) {
    this.transportName = transportName;
    this.appName = app.getName();
    this.appRevision = app.getRevision();
    this.serviceName = serviceName;
    this.hostname = hostname;
    this.port = port;
    this.rsm = rsm;
    this.useContextApp = useContextApp;
    this.contextAppName = contextApp.getName();
    this.contextRevision = contextApp.getRevision();
    // With no methods every lookup misses, so calls resolve only to the Object-method ids or to
    // the locate id -4.
    if (methods != null) {
      // a little extra capacity beyond the method count
      signatures = new LinkedHashMap(methods.length + 5);
      for (int i = 0; i < methods.length; i++)
        signatures.put(getSignature(methods[i]), new Integer(i));
    } else {
      signatures = Collections.EMPTY_MAP;
    }
  }
  
  /**
   * Clones copy these values when invoke runs, so a change affects later calls only.
   */
  void setOptions(SocketConfiguration conf) {
    connectTimeout = conf.clientConnectTimeout;
    transferRestart = conf.fileTransferRestart;
  }
  
  public Object invoke(Object proxy, Method method, Object[] args)
    throws Throwable
  {
    // We change instance state here.  _clone() only clones the
    // instance state.  So, we need to free instance state from
    // sharing among threads.
    return _clone()._invoke(proxy, method, args);
  }
  
  private Object _invoke(Object proxy, Method method, Object[] args)
    throws Throwable
  {
    Object rc = null;
    Session session = SessionAccess.assure();
    ArchExecution context = ArchExecution.context();
    Log log = context.log();
    Integer methodId = null;
    if (method != null) {
      // Ids come from getSignature, so overloads with different signatures get different ids.
      methodId = (Integer)signatures.get(getSignature(method));
    }
    // Stays Integer.MIN_VALUE only for an Object method other than hashCode, toString or equals,
    // and the request is still sent with that id.
    int id = Integer.MIN_VALUE;
    // Negative ids: -1 hashCode, -2 toString, -3 equals, and -4 for a null proxy, a null method or
    // any method missing from the table; the server answers -4 with its service map.
    if (methodId == null) {
      if ( (proxy != null) && 
           (method != null) && 
           (method.getDeclaringClass().equals(Object.class)) ) {
        if (method.getName().equals("hashCode")) {
          id = -1;
        } else if (method.getName().equals("toString")) {
          id = -2;
        } else if (method.getName().equals( "equals")) {
          id = -3;
        } else {
          System.out.println("not sure what to do with method " + method.getName());
        }
      } else {
        // This is a call to locate.
        id = -4;
      }
    } else {
      id = methodId.intValue();
    }

    Socket client = null;
    InputStream in = null;
    OutputStream out = null;
    // These default to the context application captured at construction; with useContextApp the
    // current execution's application replaces them.
    String cname = contextAppName; 
    int crevision = contextRevision;
    EventInstance delegationEvent = null;
    String delegationEventId = null;
    try {
      client = new Socket();
     
      // A refused connection raises ConnectException, caught below and rethrown with host and
      // port; a connect timeout takes the SocketTimeoutException path.
      client.connect(new InetSocketAddress(hostname, port), connectTimeout);
      if (!(proxy instanceof Log)) {
        log.event(3,
                  "SOCKET_REQUEST_ADDRESS",
                  transportName,
                  client.getLocalSocketAddress(),
                  client.getRemoteSocketAddress());
      }
      client.setSoTimeout(connectTimeout);
      client.setTcpNoDelay(true);
      in = client.getInputStream();
      out = client.getOutputStream();

      if (id == -4) {
        // Utility method.  We need to report differently.
        delegationEvent =
          context.eventManager().
            delegateLocateRemote(client.getLocalSocketAddress().toString(),
                                 client.getRemoteSocketAddress().toString(),
                                 transportName,
                                 appName);
      } else {
        delegationEvent =
          context.eventManager().
            delegateInvokeRemote(client.getLocalSocketAddress().toString(),
                                 client.getRemoteSocketAddress().toString(),
                                 transportName,
                                 serviceName,
                                 appName,
                                 RemoteTransportBase.getMethodPrototype(method, id));
      }
      // The event id travels in the request and labels exception logs; if the call fails before
      // this line those logs carry null.
      delegationEventId = delegationEvent.getExternalId();
      // Compact runs before the session is serialized; srd keeps the resident data that is merged
      // back into the session the server returns.
      SessionResidentData srd = session.compact(rsm);
      
      if (useContextApp) {
        Application app = context.getApplication();
        cname = app.getName();
        crevision = app.getRevision();
      }
      ServiceRequest request =
        new ServiceRequest(
          delegationEventId,
          appName,
          appRevision,
          cname,
          crevision,
          rsm,
          serviceName,
          id,
          args);
      
      out.write(HANDSHAKE_REQUEST, 0, HANDSHAKE_REQUEST.length);
      out.flush();
      buf = new byte[8192];
      int readCount = 0;
      // A read may return fewer bytes than asked, so the loop retries until the full handshake
      // length is read or the stream ends (count < 0).
      while (readCount < HANDSHAKE_RESPONSE.length) {        // read the socket fully
        int count = in.read(buf, readCount, HANDSHAKE_RESPONSE.length - readCount);
        if (count < 0) break;
        readCount += count;
      }
      // Zero bytes means the peer closed before replying, reported as a connect timeout; a partial
      // or different reply gives INVALID_HANDSHAKE with the bytes read.
      if (readCount == 0) {
        throw new SocketException("SOCKET_CLIENT_CONNECT_TIMEOUT",
                                  new Object[] {transportName, new Integer(connectTimeout)});
      } else {
        String handShake = new String(buf, 0, readCount, "US-ASCII");
        if (!"__IQ_SOCKET_RESPONSE__".equals(handShake)) {
          throw new SocketException("INVALID_HANDSHAKE",
                                    new Object[] {transportName, new Integer(readCount), handShake});
        }
      }
      // Zero means no read timeout, so a long remote call does not hit the handshake timeout.
      client.setSoTimeout(0);
      oos = new TransferObjectOutputStream(new BufferedOutputStream(out, 8192));
      ois = new TransferObjectInputStream(this, new BufferedInputStream(in, 8192));
      // This order, operation, header, parameters, session, matches what the server reads.
      writeOperation(OP_REQUEST);                // request
      request.writeHeader(oos);
      request.writeParameters(oos);
      oos.writeObject(session);
      oos.flush();

      int op = -1;
      // File requests from the server are handled inline; any other operation leaves the loop.
      while (true) {
        op = readOperation();
        if (op == OP_RESPONSE) {                 // response
          rc = ois.readObject();
          // A null session leaves the thread's session unchanged; otherwise srd is merged back
          // before the session is installed.
          session = (Session)ois.readObject(); // side-effect - update thread state from remote server
          if (session != null) {
            session.combine(srd);
            SessionAccess.set(session);
          }
          // Transferred files are written to disk before the result is returned.
          if (transferRestart) {
            ois.writeAllFilesWithRestartToDisk();
          } else {
            ois.writeAllFilesToDisk();
          }
          return rc;
        } else if (op == OP_FILE_REQUEST) {      // file request
          handleFileRequest();
        } else if (op == OP_FILE_RESTART_REQUEST) { // file restart request
          handleFileRestartRequest();
        } else {
          break;
        }
      }
      // The throwable thrown here is caught by the Throwable clause below, so only a
      // TransportRemoteException reaches the caller as its cause, and anything else is wrapped.
      if (op == 2017455119) {                    // remote exception
        Throwable remoteThrowable = (Throwable)ois.readObject();
        throw remoteThrowable;
      } else {
        throw new SocketException("BAD_OPERATION",
                                  new Object[] { Integer.toHexString(op) });
      }
    } catch (ConnectException cfe) {
      throw new TransportConnectException(transportName + " " + hostname + ":" + port, cfe);
    } catch (SocketTimeoutException ste) {
      // getSoTimeout reports the connect timeout during the handshake and 0 after it.
      throw new TransportConnectException("SOCKET_READ_TIMEOUT",
                                          new Object[] { transportName, new Integer(client.getSoTimeout()) },
                                          ste);
    } catch (Throwable t) {
      // Everything thrown in the try except ConnectException and SocketTimeoutException lands
      // here, including local SocketExceptions and the remote throwable.
      if (t instanceof TransportRemoteException) {
        Throwable cause = t.getCause();
        if (cause != null) {
          // if there is a cause, force the cause type of class C to the same class C in this JVM to avoid
          // NoClassDefFoundError later on somewhere else.  Leave the stack trace in place, just change the class.
          Class causeClass = cause.getClass();
          Constructor c = null;
          try {
            // Rebuilds the cause as a new instance of the same class through its String
            // constructor, chaining the received cause to it.
            c = causeClass.getConstructor(new Class[] { Class.forName("java.lang.String") });
            cause = (Throwable) c.newInstance(new Object[] { "REMOTE_DECLARED_EXCEPTION" });
            // we did build a cause of the correct class, so establish an association to
            // the original exception
            cause.initCause(t.getCause());
          } catch (NoSuchMethodException noStringCtorEx) {        // if cause class doesn't have String ctor,
            try {
              // Falls back to a no-argument constructor when the class has no String constructor.
              c = causeClass.getConstructor(new Class[] { });
              cause = (Throwable) c.newInstance(new Object[] {});
              // we did build a cause of the correct class, so establish an association to
              // the original exception
              cause.initCause(t.getCause());
            } catch (NoSuchMethodException noDefaultCtorEx) {        // then rethrow t
              if (c!=null) System.err.println("remote exception class: " + c.getName());
              noDefaultCtorEx.printStackTrace();
              cause=null;                                          // set cause to null
            } 
          } catch (Exception ctorEx) {                                // any other exception, fall back on default behavior
            if (c!=null) System.err.println("remote exception class: " + c.getName());
            ctorEx.printStackTrace();
            cause = null;
          }
          // The fallback keeps the received cause and appends the local stack to its trace: 5
          // remote frames plus 20 local give 25, remote first.
          if (cause == null) {                                    // we were unsuccessful building the exact exception on the client,
            // cause will have been set to null. Put the original cause back
            cause = t.getCause();
            Throwable here = new Throwable();         // generate a stack trace for the client call
            StackTraceElement[] hereTrace = here.getStackTrace();
            StackTraceElement[] causeTrace = cause.getStackTrace();
            StackTraceElement[] finalTrace = new StackTraceElement[hereTrace.length + causeTrace.length];
            System.arraycopy(causeTrace, 0, finalTrace, 0, causeTrace.length);
            System.arraycopy(hereTrace, 0, finalTrace, causeTrace.length, hereTrace.length);
            cause.setStackTrace(finalTrace);
          }
        } else {
          // A TransportRemoteException without a cause is thrown as it is.
          cause = t;
        }
        if (! (proxy instanceof Log)) {
          log.event(2,
                    "TRANSACTION_EXCEPTION_JVM",
                    delegationEventId,
                    cause);
        }
        throw cause;
      } else {
        TransportException ex =
          new TransportException("UNDECLARED_REMOTE_EXCEPTION",
                                 new Object[] {transportName},
                                 t);
        if (!(proxy instanceof Log)) {
          log.event(2,
                    "TRANSACTION_EXCEPTION_JVM",
                    delegationEventId,
                    ex);
          // The signature table is still set here, since finally runs only after this block; it is
          // logged as "name(revision)".
          if (t instanceof IllegalArgumentException) {
            logSignatures(cname + "(" + crevision + ")");
          }
        }
        throw ex;
      }
    }
    finally {
      // OP_CLOSE is sent only once the object stream exists, that is, after a successful
      // handshake.
      if ((client != null) && client.isBound() && client.isConnected()) {
        try {
          if (oos != null) {
            writeOperation(OP_CLOSE);          // close
            oos.flush();
          }
          client.close();
        } catch (Exception ex) {
          // Ignore
        }
      }
      client = null;
      // Clears only the clone's reference; the original handler keeps its map.
      signatures = null;
      // The raw stream is closed directly only when no object stream wraps it.
      if (ois != null) {
        try { ois.close(); } catch (IOException ex) {}
        ois = null;
        in = null;
      } else if (in != null) {
        try { in.close(); } catch (IOException ex) {}
        in = null;
      }
      if (oos != null) {
        try { oos.close(); } catch (IOException ex) {}
        oos = null;
        out = null;
      } else if (out != null) {
        try { out.close(); } catch (IOException ex) {}
        out = null;
      }
      super.clear();
    }
  }
  
  
  /**
   * Later calls connect to the tunnel host and port instead of the service address.
   */
  void setTunnel(SocketConfiguration conf) {
    hostname = conf.tunnelHost;
    port = conf.tunnelPort;
  }
  
  // clone() is an already existing method of Object - public so we can just override it.
  public Object clone() {
    return _clone();
  }
  
  /**
   * Object.clone makes a shallow copy, so the clone shares the signature map with the original; a
   * clone failure returns null.
   */
  protected ServiceRequestHandler _clone() {
    try {
      return (ServiceRequestHandler)super.clone();      // return a clone of this object.
    }
    catch (ClassCastException ex)
    {
      ex.printStackTrace();
    }
    catch (CloneNotSupportedException ex)
    {
      ex.printStackTrace();
    }
    return null;     //  something went wrong in the clone operation - shouldn't happen
  }
  
  /**
   * Logs the entry count, then each signature with its id in insertion order; an empty map logs a
   * count of 0 and no entries.
   */
  protected void logSignatures(String appString) {
    if (signatures != null) {
      Execution.context().log().event(0,
                                      "TRANSPORT_METHOD_LIST",
                                      appString,
                                      serviceName,
                                      new Integer(signatures.size()));
      Iterator it = signatures.keySet().iterator();
      while (it.hasNext()) {
        String key = (String)it.next();
        Integer index = (Integer)signatures.get(key);
        Execution.context().log().event(0,
                                        "TRANSPORT_METHOD_LIST_ENTRY",
                                        index,
                                        key);
      }
    } else {
      Execution.context().log().event(0,
                                      "TRANSPORT_METHOD_LIST_NULL", 
                                      appString,
                                      serviceName);
    }
    
  }
  
  
}

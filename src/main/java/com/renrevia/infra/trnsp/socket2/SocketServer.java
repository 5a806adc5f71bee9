/*
 * Listening end of the socket transport, meant to run on its own thread. run binds the configured
 * address, retrying with a growing delay while the port is unavailable, then loops forever
 * accepting connections. Each accepted peer that passes the allowed-hosts check gets a
 * ServiceResponseHandler on a new thread in a shared thread group. Service and method lookups are
 * forwarded to the owning SocketTransport.
 */
package com.renrevia.infra.trnsp.socket2;

import com.renrevia.infra.Application;
import com.renrevia.infra.RenreviaException;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.infra.Instance;
import com.renrevia.log.Log;
import com.renrevia.util.io.FileTransferWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Set;

public class SocketServer extends SocketHandler
  implements Runnable, ISocketLogConstants
{
  static final private String RCSID = "$Id: SocketServer.java 42649 2012-06-18 16:26:55Z dev.user@company.example $";
  /**
   * Cap on the retry delay, which starts at INITIAL_SLEEP_INTERVAL and doubles after each failed
   * bind while it is below this value.
   */
  private static final long MAX_SLEEP_INTERVAL = 3600000L;
  private static final long INITIAL_SLEEP_INTERVAL = 30000L;
  private String hostname;
  private int port;
  private SocketTransport transport;
  /**
   * Null when no allowed hosts were configured, which lets every peer connect.
   */
  private Set allowList;
  private int connectTimeout;
  private ThreadGroup threadGroup;

  public SocketServer(SocketTransport transport, String hostname, int port)
  {
    this.hostname = hostname;
    this.port = port;
    this.transport = transport;

    SocketConfiguration conf = (SocketConfiguration)transport.getConfiguration();

    this.allowList = conf.getAllowedHosts();
    this.connectTimeout = conf.serverConnectTimeout;

    // Gathers all handler threads of this transport under one named group.
    this.threadGroup = new ThreadGroup("SocketTransport: " + transport.getName());
  }
  HashMap getServiceMap(Application app) throws SocketException {
    return this.transport.getServiceMap(app);
  }
  Method getMethod(Application app, String serviceName, int idx) throws SocketException {
    return this.transport.getMethod(app, serviceName, idx);
  }
  void logMethods(int severity, Application app, String serviceName) {
    this.transport.logMethods(severity, app, serviceName);
  }

  public void run()
  {
    ServerSocket server = null;
    InetSocketAddress addr = null;
    Instance instance = null;
    Log log = null;
    
    // Without a running Instance there is no log to write to, so the failure goes to standard
    // error and the thread ends without binding.
    try
    {
    	instance = Instance.getInstance();
    }
    catch (Throwable t)
    {
      System.err.println("##############################################################################");
      System.err.println("##########                        E R R O R                         ##########");
      System.err.println("##############################################################################");
      System.err.println("Instance did not start properly!!!.");
      System.err.println("Cause: " + RenreviaException.printLogString(t));
      System.err.println("##############################################################################");
      return;
    }

    log = instance.log();

    long sleepInterval = 0L;
    try
    {
      server = new ServerSocket();
      addr = new InetSocketAddress(this.hostname, this.port);
      sleepInterval = 30000L;
    }
    catch (IOException e)
    {
      throw new RenreviaRuntimeException(e);
    }

    while (true)
    {
      try
      {
        log.event(LOG_INFORMATION, "SOCKET_SERVER_ATTEMPTING_BIND", this.hostname, new Integer(this.port));
        log.rundown();

        server.bind(addr);
      }
      catch (IOException ioe)
      {
        log.event(LOG_FATAL, "SERVER_SOCKET_PORT_UNAVAILABLE", this.hostname, new Integer(this.port), ioe);
        log.event(LOG_EVENT, "SOCKET_SERVER_SLEEPING_BEFORE_BIND_ATTEMPT", new Long(sleepInterval));
        log.rundown();
        try
        {
          Thread.sleep(sleepInterval);
          // The check comes before doubling, so the delay passes the cap once: 30 s doubles up to
          // 32 min, then to 64 min, and stays there.
          if (sleepInterval < 3600000L)
          {
            sleepInterval *= 2L;
          }

        }
        catch (InterruptedException ex)
        {
        }
        // An interrupted sleep still leads straight to the next bind attempt.
        continue;
      }

      log.event(LOG_EVENT, "SOCKET_SERVER_BOUND", this.hostname, new Integer(this.port));
      log.rundown();

      while (true)
      {
        Socket client = null;

        try
        {
          client = server.accept();

          InetAddress remoteAddress = client.getInetAddress();

          // The peer's InetAddress is checked against the allowed set; a null set admits every
          // peer.
          if ((this.allowList != null) && (!this.allowList.contains(remoteAddress)))
          {
            log.event(LOG_EVENT, "SOCKET_SERVER_REJECTION_CONNECTION", remoteAddress);
            log.rundown();
            try
            {
              try
              {
                client.close();
                client = null;
              }
              catch (IOException ex)
              {
                client = null;
              }

            }
            finally
            {
              client = null;
            }

          }
          else
          {
            // Each connection is served on its own thread so the loop can return to accept at
            // once.
            ServiceResponseHandler srh = new ServiceResponseHandler(this, client);
            Thread t = new Thread(this.threadGroup, srh, "SocketResponseHandler " + client.getRemoteSocketAddress().toString());
            t.start();
            log.event(4, "SOCKET_RESPONSE_HANDLER_CREATED", client.getRemoteSocketAddress().toString());
            log.rundown();
          }
        }
        catch (Throwable t)
        {
          log.event(LOG_FATAL, "SOCKET_SERVER_EXCEPTION", t);
          log.rundown();
          if (client != null)
          {
            try
            {
              client.close();
            }
            catch (IOException ex)
            {
            }
          }
        }

      }

    }

  }

  /**
   * The server does not serve transfers by wrapper; this overload always throws.
   */
  public InputStream getFileTransferInputStream(FileTransferWrapper ftw) throws SocketException
  {
    throw new SocketException("Not a supported operation.");
  }

  public int getConnectTimeout() {
    return this.connectTimeout;
  }

  SocketTransport getTransport() {
    return this.transport;
  }
}

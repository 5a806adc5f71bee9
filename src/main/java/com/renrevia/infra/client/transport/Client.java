package com.renrevia.infra.client.transport;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.client.ClientConnectException;
import com.renrevia.infra.client.ClientException;
import com.renrevia.infra.client.ClientExecutionException;
import com.renrevia.infra.client.ClientHelper;
import com.renrevia.infra.client.IClient;
import com.renrevia.infra.gateway.FormattedResponse;
import com.renrevia.infra.gateway.GatewayException;
import com.renrevia.infra.gateway.IGateway;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.infra.session.SessionException;
import com.renrevia.request.Request;
import com.renrevia.request.Response;

import java.lang.reflect.Proxy;
import java.util.Properties;

/**
 * Implements IClient based on a transport gateway.
 */
public class Client implements IClient
  {
  static { new String("$Id: Client.java 42649 2012-06-18 16:26:55Z dev@vendor.example $"); }
  static { ClientHelper.assureJDK14(); }

  /**
   * Set only by connect(); null before, which every process method checks.
   */
  protected IGateway gw;

  public Response process(Request r) throws ClientException
    {
    Response resp= null;

    if (gw == null)
      throw new ClientException("Not yet connected to client!");

    try {
      // The gateway expects a session bound to the thread; a placeholder with ID "0" is bound when
      // none exists and is left bound afterwards.
      Session session= SessionAccess.get();
      if (session == null)
        SessionAccess.set(new Session("0"));

      // Use gateway.
      resp= gw.process(r);

      }
    catch (SessionException ex)
      { throw new ClientExecutionException(ex); }
    catch (GatewayException ex)
      { throw new ClientExecutionException(ex); }

    return resp;
    }

  /**
   * Unlike the Request overload, no session is ensured here.
   */
  public String process(String xmlRequest) throws ClientException
    {
    String resp= null;

    if (gw == null)
      throw new ClientException("Not yet connected to client!");

    // Use gateway.
    resp= gw.process(xmlRequest);

    return resp;
  }

  public FormattedResponse processToHTML(String xmlRequest) throws ClientException
    {
    FormattedResponse resp= null;

    if (gw == null)
      throw new ClientException("Not yet connected to client!");

    // Use gateway.
    resp= gw.processToHTML(xmlRequest);

    return resp;
    }

  public void connect() throws ClientException 
    {
    try {
      gw= ArchExecution.context().gateway();
      }
    catch (GatewayException ex)
      { throw new ClientConnectException(ex); }

    // A gateway lookup that returns null without throwing is still a connect failure.
    if (gw == null)
      throw new ClientConnectException();
    }

  public void disconnect() throws ClientException 
    {
    }

  public void setConnectionProperties(Properties props)
    {
    }

  /**
   * Allow implementation of getting the information about the processor if this is allowed.
   * For example, for Web-bases transport this could be e.g. url and query string. This is used to display
   * information in the context of diagnostics.
   * @return valid processor address if such is available. null, if processor address is not configured at all
   * or process address functionality is not supported.
   */
  public String getProcessorAddress(){
      // A dynamic proxy means the gateway is reached indirectly, so its address can't be told; a
      // plain object is in-process. Throws NullPointerException before connect().
      if(!Proxy.isProxyClass( gw.getClass() ))
        return "transport: local";
      else
        return "transport: unknown";
  }
}

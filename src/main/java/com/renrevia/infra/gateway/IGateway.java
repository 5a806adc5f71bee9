package com.renrevia.infra.gateway;

import com.renrevia.request.Request;
import com.renrevia.request.Response;

import java.util.List;

/**
 * The gateway through which requests are processed.
 */
public interface IGateway
{
  /**
    * Processes a request given as a string.
    */
   public String process(String request);

  /**
    * Processes a request object.
    */
  public Response process(Request request)
    throws GatewayException;

  /**
    * Processes a request given as a string and returns a formatted response.
    */
  public FormattedResponse processToHTML(String request);

  /**
    * Provides access to the gateway statistics. 
    */
  public GatewayStatistics getStatistics();

  /**
    * Provides access to the queue names.
    */
  public List getQueueNames();

  /**
    * Provides access to queue info 
    * for the request with the specified name
    */
  public RequestQueueInfo getRequestQueueInfo(
    String requestName, 
    boolean includeDetailsIfPossible, 
    boolean includeStatistics, 
    String [] interestList);
}

/*
 * Sends XML request strings to a SOAP service through Apache SOAP RPC, using a SOAPConfiguration
 * read from the execution context's configuration when the client is constructed. process and
 * processToHTML each build a fresh Call on the configured service ID with a single "xmlRequest"
 * string parameter and invoke it at the configured URL. Both turn a SOAP fault or a SOAPException
 * into a ClientExecutionException. connect, disconnect and setConnectionProperties do nothing, so
 * an instance can be used as soon as it is constructed. main is a command-line driver that sends
 * either a bundled sample request or one or more files and prints each result.
 */
package com.renrevia.infra.client.soap;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.infra.client.ClientException;
import com.renrevia.infra.client.ClientExecutionException;
import com.renrevia.infra.client.IClient;
import com.renrevia.infra.gateway.FormattedResponse;
import com.renrevia.infra.trnsp.soap.SOAPConfiguration;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

import org.apache.soap.Fault;
import org.apache.soap.SOAPException;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;

/**
 * Implements IClient for SOAP.
 */
public class Client implements IConfigConstants, IClient
  {
  static { new String("$Id: Client.java 42649 2012-06-18 16:26:55Z dev@vendor.example $"); }

  /**
   * Set only by the constructor and non-null once it returns; process, processToHTML and
   * getProcessorAddress read the service ID and URL from it on every call.
   */
  protected SOAPConfiguration conf;

  public Client() throws ClientException
    {
    try {
      // A ConfigException and a missing entry both end as ClientException("soap"), so callers
      // handle one failure type for any configuration problem.
      conf = (SOAPConfiguration)
                 Execution.context().config().get(new Key("gateway.soap[].config"));
      if (conf == null)
        throw new ClientException("soap");
      }
    catch (ConfigException ex)
      { throw new ClientException("soap", ex); }
  }

  public void setConnectionProperties(Properties props)
    {
  }

  public void connect() throws ClientException 
    {
  }

  public void disconnect() throws ClientException 
    {
  }

  public String process(String request) throws ClientException 
    {
    String rc= null;

    try
      {
      Call call= new Call();
      call.setTargetObjectURI(conf.getServiceID());
      call.setMethodName("process");
      call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");

      Vector params= new Vector();
      Parameter p= new Parameter("xmlRequest", String.class, request, null);
      params.addElement(p);

      call.setParams(params);

      // Passes an empty SOAPAction string; the target is chosen by the object URI and method name
      // set above.
      Response response = call.invoke(conf.getURL(), "");

      // Check the response.
      if (response.generatedFault())
        {
        // Get the Fault object from the response
        Fault fault= response.getFault();
        // The fault code and fault string are joined into one message, so no result is returned
        // when the service reports a fault.
        throw new ClientExecutionException("Fault Code = " +
                                           fault.getFaultCode() +
                                           " Message = " +
                                           fault.getFaultString()
                                          );
        }
      else 
        {
        // Get the return result from the response
        Parameter result= response.getReturnValue();

        // Get the return result value.
        rc= result.getValue().toString();
        }
      }
    catch (SOAPException ex)
      { 
      // Transport and encoding failures are wrapped in the same exception type that faults use.
      throw new ClientExecutionException(ex); 
      }

    // Holds the string form of the returned value; a null return value from the service makes
    // toString fail before this point.
    return rc;
  }

  public FormattedResponse processToHTML(String request) throws ClientException 
    {
    FormattedResponse rc= null;

    try 
      {
      Call call= new Call();
      call.setTargetObjectURI(conf.getServiceID());
      call.setMethodName("processToHTML");
      call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");

      Vector params= new Vector();
      Parameter p= new Parameter("xmlRequest", String.class, request, null);
      params.addElement(p);

      call.setParams(params);

      Response response = call.invoke(conf.getURL(), "");

      // Check the response.
      if (response.generatedFault()) 
        {
        // Get the Fault object from the response
        Fault fault = response.getFault();
        throw new ClientExecutionException("Fault Code = " + 
                                           fault.getFaultCode() + 
                                           " Message = " + 
                                           fault.getFaultString()
                                          );
        }
      else 
        {
        // Get the return result from the response
        Parameter result = response.getReturnValue();

        // Get the return result value.
        String[] tmp= (String[]) result.getValue();

        // A null array from the service gives a null FormattedResponse instead of an exception, so
        // callers must check for null.
        if(tmp != null)
          rc= new FormattedResponse(tmp);               
        }
      }
    catch (SOAPException ex)
      { 
      throw new ClientExecutionException(ex); 
      }

    return rc;
  }

   /**
   * Allow implementation of getting the information about the processor if this is allowed.
   * For example, for Web-bases transport this could be e.g. url and query string. This is used to display
   * information in the context of diagnostics.
   * @return valid processor address if such is available. null, if processor address is not configured at all
   * or process address functionality is not supported.
   */
  public String getProcessorAddress(){
      return "soap: " + conf.getServiceID() + "@" + conf.getURL();
  }

  public final static void main(String ar[]) throws IOException, 
                                                    MalformedURLException, 
                                                    ClientException
    {
    // usage() calls System.exit(1), so the ar[0] read below only runs when at least one argument
    // was given.
    if (ar.length < 1)
      usage();

    if (ar[0].equals("-test"))
      _test();
    else
      _process(ar);
    }

  private final static void _test() throws IOException, 
                                           MalformedURLException, 
                                           ClientException
    {
    // Load the request from a resource (non-filesystem) lookup.  But
    //  still treat it as a URL
    String resource= "/com/renrevia/infra/client/dummy.xml";
    // The leading "/" makes the lookup absolute from the classpath root instead of relative to
    // this class's package.
    URL resourceURL= Client.class.getResource(resource);
    if (resourceURL == null)
      throw new FileNotFoundException("res:" + resource);

    StringBuffer request= new StringBuffer();
    // Lines are appended without separators, so line breaks are dropped from the request; the XML
    // must not depend on them.
    BufferedReader br= new BufferedReader(new InputStreamReader(resourceURL.openStream(), "UTF-8"));
    String line= null;
    while ((line= br.readLine()) != null)
      request.append(line);
    br.close();

    _execute(request.toString());
    }

  private final static void _process(String ar[]) throws IOException, 
                                                         MalformedURLException, 
                                                         ClientException
    {
    StringBuffer sb= null;
    String xmlRequest= null;

    for (int r= 0;
             r < ar.length;
             r++)
      {
      // Each named file is read as UTF-8 and sent as a separate request, numbered from 1 in the
      // console output.
      Reader fr= new InputStreamReader(new FileInputStream(ar[r]), "UTF-8");
      BufferedReader br= new BufferedReader(fr);
      sb= new StringBuffer();
      String line= null;
      while ((line= br.readLine()) != null)
        sb.append(line);

      br.close();
      fr.close();

      xmlRequest= sb.toString(); 
      System.out.println("Processing request #" + (r+1) + " from file " + ar[r]);
      _execute(xmlRequest);
      }
    }

  private final static void _execute(String xmlRequest) throws IOException, 
                                                               MalformedURLException, 
                                                               ClientException
    {
    // A new Client is built for each request, so the configuration is looked up again every time;
    // no connect call is needed because connect does nothing.
    Client c= new Client();

    // Test the process method.
    System.out.println(c.process(xmlRequest));
    }

  public final static void usage()
    { 
    System.err.println("usage: java " + Client.class.getName() + " ( -test | { <filename> ...} )");
    System.exit(1); return;
  }
}

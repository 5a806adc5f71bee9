package com.renrevia.infra.trnsp.soap;

import com.renrevia.infra.Application;
import com.renrevia.infra.Execution;
import com.renrevia.infra.trnsp.RemoteTransportBase;
import com.renrevia.infra.trnsp.ServiceFactory;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.infra.trnsp.TransportNotAvailableException;
import com.renrevia.util.xml.NodeBuilder;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Vector;

import org.apache.soap.Fault;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;

/**
 * Implements a remote service transport via SOAP rpc.
 * 
 */
public class SOAPTransport extends RemoteTransportBase {
  static {
    String sccsid = "$Id: SOAPTransport.java 42649 2012-06-18 16:26:55Z dev@vcs.example $";
  }

  /**
   * Built on first use by getServiceFactory and then reused for the life of this transport; every
   * access happens under the instance lock.
   */
  private SOAPServiceFactory serviceFactory;

  /**
   * Create the SOAP transport.
   * 
   * @param name
   *          Transport instance name
   * @param conf
   *          Configuration
   * @exception TransportException
   */
  public SOAPTransport(String name, SOAPConfiguration conf)
      throws TransportException {
    super("SOAPTransport: " + name, conf);
  }

  /**
   * Create the service proxy factory used to invoke remote services.
   * 
   * @param t
   *          Service transport instance
   * @exception TransportException
   */
  @Override
  public synchronized ServiceFactory createServiceFactory(RemoteTransportBase t)
      throws TransportException {
    // Creating and fetching are the same operation here, so repeated calls return the one cached
    // factory rather than building another.
    return getServiceFactory(t);
  }

  @Override
  public synchronized ServiceFactory getServiceFactory(RemoteTransportBase t)
      throws TransportException {
    // The check and the assignment both run under the instance lock, so concurrent callers cannot
    // create two factories. The cast requires t to be a SOAPTransport.
    if (serviceFactory == null)
      serviceFactory = new SOAPServiceFactory((SOAPTransport) t);
    return serviceFactory;
  }

  /**
   * Deploy a service requester transport. At the moment, we don't deploy
   * anything so this is a no-op.
   * 
   * @exception TransportException
   */
  @Override
  public void deployTransport() throws TransportException {
  }

  /**
   * Undeploy a service requester transport for the application. At the moment,
   * we don't undo any deployments so this is a no-op.
   * 
   * @param app
   *          Remote application
   * @exception TransportException
   */
  @Override
  public void undeployTransportApplication(Application app)
      throws TransportException {
  }

  /**
   * Import a remote service provider transport application.
   * 
   * @param app
   *          Application whose services are located
   * @return Service definitions for import
   * @exception TransportException
   */
  @Override
  public HashMap importTransportApplication(Application app)
      throws TransportException {
    // Stays null only when the response carries a null value; every failure path throws instead of
    // returning.
    HashMap serviceMap = null;

    try {
      // create the service locate request
      ServiceLocateRequest svcRequest = new ServiceLocateRequest(Execution
          .context().getJvmId().toString(), this, app.getName(),
          app.getRevision());
      // Make the call
      SOAPConfiguration conf = (SOAPConfiguration) getConfiguration();
      Call call = new Call();
      call.setTargetObjectURI(conf.getServiceID());
      call.setMethodName("getServiceMap");
      call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");
      Vector params = new Vector();
      Parameter p = new Parameter("xmlServiceLocateRequest", String.class,
          svcRequest.toString(), null);
      params.addElement(p);
      call.setParams(params);
      Response response = call.invoke(conf.getURL(), "");
      // A SOAP fault means the remote end rejected the call. Its code and text are carried into
      // the TransportException.
      if (response.generatedFault()) {
        Fault fault = response.getFault();
        throw new TransportException("Fault Code = " + fault.getFaultCode()
            + " Message = " + fault.getFaultString());
      } else {
        Parameter result = response.getReturnValue();
        String xmlResult = result.getValue().toString();
        // get the service response
        NodeBuilder parser = new NodeBuilder(ServiceResponse.instantiator);
        ServiceResponse svcResponse = (ServiceResponse) parser
            .process(new StringReader(xmlResult));
        Throwable failure = svcResponse.getFailure();
        // A failure reported inside a well-formed response is rethrown here. Anything that is not
        // already a TransportException is wrapped by the catch below.
        if (failure != null)
          throw failure;
        // return the result
        serviceMap = (HashMap) svcResponse.getValue();
      }
    } catch (TransportException te) {
      // rethrow the service provider exception
      throw te;
    } catch (Throwable t) {
      // wrap and throw unexpected exceptions
      throw new TransportException(t);
    }

    return serviceMap;
  }

  /**
   * Assure that the remote service provider transport has been deployed so that
   * our requests will be handled. We always redeploy.
   * 
   * @exception TransportException
   */
  @Override
  protected synchronized void assureTransportDeployment()
      throws TransportException {
    // Undeploys first whenever the transport is deployed, so deploy always starts from an
    // undeployed state, even on repeated calls.
    SOAPConfiguration conf = (SOAPConfiguration) getConfiguration();
    // undeploy the transport
    if (conf.isDeployed())
      conf.undeploy();
    // deploy the transport
    conf.deploy();
  }

  /**
   * Check that the remote transport has been deployed.
   * 
   * @exception TransportException
   */
  @Override
  protected synchronized void checkTransportDeployment()
      throws TransportException {
    SOAPConfiguration conf = (SOAPConfiguration) getConfiguration();
    // Only checks the state. Unlike assureTransportDeployment, this never deploys.
    if (!conf.isDeployed())
      throw new TransportNotAvailableException(this);
  }
}// SOAPTransport
